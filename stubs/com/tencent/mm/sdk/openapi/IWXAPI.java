// Stand-in for the old WeChat SDK's API handle (not served by any registry).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
	/** Registers the app id with this handle; true when the id matches the one it was created for. */
	boolean registerApp(String appId);

	/** Hands a payment to the WeChat client. No client is installed here: nothing is paid, answers false. */
	boolean sendReq(PayReq req);
}
