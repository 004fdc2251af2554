// Stand-in for the speech engine SDK (not served by any registry): told when the engine is ready (0 = ready).
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
