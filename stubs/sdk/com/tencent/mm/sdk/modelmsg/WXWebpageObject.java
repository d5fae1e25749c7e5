/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in and share service not rebuilt here; see README. */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
