/* Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which can't be had here; see README. */
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private final int mErrorCode;

	public SpeechError(int errorCode, String description) {
		super(description);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
