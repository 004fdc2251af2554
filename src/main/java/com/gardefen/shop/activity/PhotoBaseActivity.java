package com.gardefen.shop.activity;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gardefen.shop.common.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 拍照/选图页面的基类：申请运行时权限，结果回调给调用者
 */
public class PhotoBaseActivity extends BaseActivity {
	private static final int CODE_PERMISSION_REQUEST = 0xb0;
	private RequestPermissionCallBack mCallBack;

	/**
	 * 权限申请结果回调
	 */
	public interface RequestPermissionCallBack {
		void granted();

		void denied();
	}

	/**
	 * 申请权限：都已授予时直接回调granted，否则向系统申请，在onRequestPermissionsResult中回调
	 */
	public void requestPermissions(Activity activity, String[] permissions, RequestPermissionCallBack callBack) {
		List<String> needed = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				needed.add(permission);
			}
		}
		if (needed.isEmpty()) {
			callBack.granted();
			return;
		}
		mCallBack = callBack;
		ActivityCompat.requestPermissions(activity, needed.toArray(new String[needed.size()]), CODE_PERMISSION_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != CODE_PERMISSION_REQUEST || mCallBack == null) {
			return;
		}
		RequestPermissionCallBack callBack = mCallBack;
		mCallBack = null;
		boolean allGranted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
			}
		}
		if (allGranted) {
			callBack.granted();
		} else {
			callBack.denied();
		}
	}
}
