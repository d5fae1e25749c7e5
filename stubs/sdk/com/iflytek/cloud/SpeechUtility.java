/* Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which can't be had here; see README. */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
