// Stand-in for the ShareSDK sign-in and sharing service (not served by any registry): the answer
// of a platform action, delivered on the main thread.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> result);

	void onError(Platform platform, int action, Throwable error);

	void onCancel(Platform platform, int action);
}
