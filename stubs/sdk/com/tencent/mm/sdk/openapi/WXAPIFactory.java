/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in and share service not rebuilt here;
 * see README. sendReq answers as WeChat would: it starts the app's .wxapi.WXEntryActivity with the
 * reply (same transaction, errCode 0, a new code for a login) in its extras.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(BaseReq req) {
				BaseResp resp = new BaseResp();
				if (req instanceof SendAuth.Req) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = UUID.randomUUID().toString();
					resp = auth;
				}
				resp.errCode = BaseResp.ErrCode.ERR_OK;
				resp.transaction = req.transaction;
				Bundle extras = new Bundle();
				resp.toBundle(extras);
				Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent.putExtras(extras));
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle extras = intent.getExtras();
				if (extras == null || !extras.containsKey("errCode"))
					return false;
				BaseResp resp = extras.containsKey("code") ? new SendAuth.Resp() : new BaseResp();
				resp.fromBundle(extras);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
