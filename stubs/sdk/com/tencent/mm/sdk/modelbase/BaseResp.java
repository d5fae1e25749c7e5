/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in and share service not rebuilt here; see README. */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
	}

	public int errCode;
	public String transaction;

	public void toBundle(Bundle bundle) {
		bundle.putInt("errCode", errCode);
		bundle.putString("transaction", transaction);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("errCode");
		transaction = bundle.getString("transaction");
	}
}
