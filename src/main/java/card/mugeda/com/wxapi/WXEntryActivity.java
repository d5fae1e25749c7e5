/*
 * Receives WeChat SDK callbacks and forwards their outcome to MainActivity. onCreate and
 * onNewIntent both pass the incoming intent to the IWXAPI, which calls back into onResp. onResp
 * classifies the response by its transaction prefix, chooses a result code, launches MainActivity
 * with both as extras, and finishes this activity.
 */
package card.mugeda.com.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import card.mugeda.com.MainActivity;
import card.mugeda.com.R;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private IWXAPI                          mWXAPI;

    private SharedPreferences               mSharedPreferences;
    private String                          share_title = null;
    private String                          share_desc = null;
    private String                          share_thumb = null;
    private byte[]                          share_thumbdata = null;
    private Button                          mWXLogin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wx);

        // The API is created here before any intent is handled; onNewIntent depends on this field
        // already being set.
        mWXAPI = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        mWXAPI.registerApp(WX_APP_ID);
        mWXAPI.handleIntent(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Responses that arrive while this activity already exists come through here rather than
        // onCreate, so they must also reach the SDK for onResp to run.
        mWXAPI.handleIntent(newIntent, this);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Bundle bundle = new Bundle();
        String wx_context = "";
        String wx_code = "0";

        // The transaction is matched by prefix (indexOf == 0), so "wxauth123" gives "wxauth"; a
        // null or unmatched transaction leaves the context empty.
        if (baseResp.transaction != null) {
            if (baseResp.transaction.indexOf("wxfriend") == 0)
                wx_context = "wxfriend";
            else if (baseResp.transaction.indexOf("wxtimeline") == 0)
                wx_context = "wxtimeline";
            else if (baseResp.transaction.indexOf("wxauth") == 0)
                wx_context = "wxauth";
        }

        // On success wx_code stays "0" except for login, where it becomes the authorization code;
        // any other errCode is sent as its number, e.g. -2 becomes "-2".
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (wx_context.equals("wxauth")) {
                    // The login code is only available on SendAuth.Resp, so the generic response
                    // is copied into a Bundle and rebuilt as that type.
                    baseResp.toBundle(bundle);
                    SendAuth.Resp authResp = new SendAuth.Resp(bundle);
                    wx_code = authResp.code;
                }
                break;
            default:
                wx_code = String.valueOf(baseResp.errCode);
                break;
        }


        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and delivers this
        // intent to its onNewIntent instead of creating a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("wechat_context", wx_context);
        // The auth code may be null or empty; then wechat_code is omitted and only the context is
        // sent.
        if (wx_code != null && wx_code.length() != 0)
            intent.putExtra("wechat_code", wx_code);
        startActivity(intent);
        finish();
    }
}
