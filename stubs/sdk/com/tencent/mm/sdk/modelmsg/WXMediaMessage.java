/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in and share service not rebuilt here; see README. */
package com.tencent.mm.sdk.modelmsg;

public final class WXMediaMessage {
	public String title;
	public String description;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject object) {
		mediaObject = object;
	}
}
