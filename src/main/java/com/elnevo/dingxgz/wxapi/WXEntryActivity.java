/*
 * Handles WeChat SDK callbacks for a login authorization. onCreate passes the launching intent to
 * the application's shared IWXAPI, which calls back into onResp. On success, the auth code and app
 * id are sent in a GET request to the server's weixin login endpoint, and the JSON reply is saved
 * before the activity closes. A denied authorization or a failed request closes the activity
 * without saving.
 */
package com.elnevo.dingxgz.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.elnevo.dingxgz.application.GzApplication;
import com.elnevo.dingxgz.utils.HttpClient;
import com.elnevo.dingxgz.utils.SharedPreferencesUtil;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        IWXAPI iwxapi = GzApplication.getInstance().iwxapi;
        iwxapi.handleIntent(getIntent(),this);
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// The cast assumes every response routed here is a SendAuth response.
		SendAuth.Resp authResp = (SendAuth.Resp)baseResp;
		if (authResp.errCode==BaseResp.ErrCode.ERR_OK){
            login(authResp.code);
		}else {
			finish();
		}
    }

	@Override
	public void onReq(BaseReq baseReq) {

	}
	
	  // Exchanges the WeChat auth code for the user on the server
	  public void login(String code){
	    	HttpClient httpClient = HttpClient.getInstance();
	    	String app_id = GzApplication.getInstance().WX_OPEN_APP_ID;
	    	String url = HttpClient.SERVER+"gzrest/weixin/login?app_id="+app_id+"&code="+code;
			try {
				httpClient.sendGet(url, new HttpClient.OnHttpRequestListener() {
					@Override
					public void onHttpRequest(JsonObject response) {
						success(response.toString());
					}

					@Override
					public void onHttpFailed() {
						finish();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	  
	  public void success(String user){
		  // The whole server reply is kept as JSON text under key "wx_user" in the "app"
		  // preferences.
		  SharedPreferencesUtil.putString("app", "wx_user", user);
		  this.finish();
	  }
}
