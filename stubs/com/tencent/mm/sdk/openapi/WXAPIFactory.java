// Stand-in for the old WeChat SDK's factory (not served by any registry). The WeChat client is
// never installed here, so every payment comes back unpaid: sendReq answers false and the
// payment screen stays on its unpaid order.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			private boolean registered;

			@Override
			public boolean registerApp(String id) {
				registered = appId == null || appId.equals(id);
				return registered;
			}

			@Override
			public boolean sendReq(PayReq req) {
				Log.w("WXAPI", "WeChat is not installed: payment " + (req == null ? null : req.prepayId)
						+ (registered ? "" : " (app not registered)") + " not made");
				return false;
			}
		};
	}
}
