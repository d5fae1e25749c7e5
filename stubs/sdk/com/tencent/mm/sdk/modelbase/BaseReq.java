/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in and share service not rebuilt here; see README. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
