/*
 * Lets the user choose an avatar from a camera shot, a gallery image or a server-supplied list of
 * stock photos, shows it in the photo view, and posts it to the server as Base64. Startup shows
 * the image passed in the "imgdata" extra and then fetches the stock list. Camera and gallery
 * picks both go through a square crop written to a fixed file, and the crop result leads to
 * showImages and then uploadPhoto. Tapping a stock photo leads to the same two calls. On back, the
 * image currently shown is handed to the caller as Base64 under "imgdata".
 */
package com.gardefen.shop.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.CircleImageView;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PhotoUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import flexjson.JSONDeserializer;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 上传照片
 */
public class PhotoUploadActivity extends PhotoBaseActivity implements
		View.OnClickListener {
	
	/**
	 * Request codes that tell the three results apart in onActivityResult; the crop code is issued
	 * by both the gallery and the camera branches.
	 */
	private static final int CODE_GALLERY_REQUEST = 0xa0;    //相册
	private static final int CODE_CAMERA_REQUEST = 0xa1;     //相机
	private static final int CODE_RESULT_REQUEST = 0xa2;
	private ImageView photo;
	/**
	 * Fixed external-storage file the camera writes into; every capture reuses it, so each shot
	 * replaces the previous one.
	 */
	private File fileUri = new File(Environment.getExternalStorageDirectory()
			.getPath() + "/photo.jpg");
	/**
	 * Fixed crop output file; onActivityResult reads the cropped bitmap back from this path.
	 */
	private File fileCropUri = new File(Environment
			.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");
	private Uri imageUri;// 原图Uri
	private Uri cropImageUri;
	private String imgdata;
	/**
	 * Sent with both the photo-list request and the upload.
	 */
	private String memberID;
	/**
	 * The value "regist" turns uploadPhoto into a no-op.
	 */
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_upload);
		final Button takePhoto = (Button) findViewById(R.id.take_photo);
		Button takeGallery = (Button) findViewById(R.id.take_gallery);
		photo = (ImageView) findViewById(R.id.photo);
		takePhoto.setOnClickListener(this);
		takeGallery.setOnClickListener(this);

		LinearLayout LinearLayout_back = (LinearLayout) findViewById(R.id.LinearLayout_back);
		LinearLayout_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through the overridden onBackPressed so the back row also returns the shown
				// image to the caller.
				PhotoUploadActivity.this.onBackPressed();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		memberID = getIntent().getStringExtra("memberID");
		from = getIntent().getStringExtra("from");
		imgdata = getIntent().getStringExtra("imgdata");
		// A failure to decode the passed-in image is ignored, leaving the view as the layout sets
		// it.
		try {
			Bitmap tmp = PhotoUtils.stringToBitmap(imgdata);
			photo.setImageBitmap(tmp);
		} catch (Exception e) {

		}

		// Runs after memberID is read, because the list URL is built from it.
		loadSystemPhotos();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.take_gallery:
			String permission1 = Manifest.permission.READ_EXTERNAL_STORAGE;
			// The gallery needs only read access; on grant the picker opens with the gallery code,
			// and on denial only a toast is shown.
			requestPermissions(this, new String[]{permission1}, new RequestPermissionCallBack() {
				@Override
				public void granted() {
					PhotoUtils.openPic(PhotoUploadActivity.this, CODE_GALLERY_REQUEST);
				}

				@Override
				public void denied() {
					Toast.makeText(PhotoUploadActivity.this, "部分权限获取失败，正常功能受到影响", Toast.LENGTH_LONG).show();
				}
			});

			break;
		case R.id.take_photo:
			String permission2 = Manifest.permission.CAMERA;
			String permission3 = Manifest.permission.READ_EXTERNAL_STORAGE;
			requestPermissions(PhotoUploadActivity.this, new String[]{permission2, permission3}, new RequestPermissionCallBack() {
				@Override
				public void granted() {
					// The camera output file lives on external storage, so capture is refused when
					// it is not mounted.
					if (hasSdcard()) {
						if (Build.VERSION.SDK_INT >= 24) {
							imageUri = FileProvider.getUriForFile(PhotoUploadActivity.this, "com.gardefen.reader.fileprovider", fileUri);
						} else {
							imageUri = Uri.fromFile(fileUri);
						}
						PhotoUtils.takePicture(PhotoUploadActivity.this, imageUri, CODE_CAMERA_REQUEST);
					} else {
						Toast.makeText(PhotoUploadActivity.this, "设备没有SD卡！",
								Toast.LENGTH_SHORT).show();
						Log.e("asd", "设备没有SD卡");
					}
				}

				@Override
				public void denied() {
					Toast.makeText(PhotoUploadActivity.this, "部分权限获取失败，正常功能受到影响", Toast.LENGTH_LONG).show();
				}
			});
			break;
		}
	}
	
	/**
	 * 加载系统头像
	 */
	private void loadSystemPhotos(){
		// 判断网络连接
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		String url = "https://www.shop-host.example/app/user_getPhotoList.action?memberID=" + memberID;
		// The loading dialog is shown in onStart and dismissed on both success and failure.
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog dialog = new LoadDialog(PhotoUploadActivity.this);

			public void onStart() {
				super.onStart();
				dialog.show("加载中...");
				dialog.setCanceledOnTouchOutside(false);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(dialog != null){
					dialog.dismiss();
				}

				try {
					// "photoList" is read as a JSON array of path strings; any parse error is
					// printed and the list on screen is left unchanged.
					JSONDeserializer<List<String>> deserialize = new JSONDeserializer<List<String>>();
					List<String> photos = deserialize.deserialize(response.get(
							"photoList").toString());
					initSystemPhotos(photos);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable throwable, String arg1) {
				super.onFailure(throwable, arg1);
				if(dialog != null){
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * 上传用户头像
	 */
	private void uploadPhoto(){
		// When opened from registration, the picked image is only shown and returned through
		// onBackPressed, never posted.
		if("regist".equals(from)){
			return;
		}
		
		// 判断网络连接
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The cast works because every image set here comes through setImageBitmap, which wraps
		// the bitmap in a BitmapDrawable.
		String imgBase64 = PhotoUtils.bitmapToBase64(((BitmapDrawable)photo.getDrawable()).getBitmap());
		String url = "https://www.shop-host.example/app/user_uploadPhoto.action";
		RequestParams params = new RequestParams();
		params.put("imgdata", imgBase64);
		params.put("memberID", memberID);
		params.put("token", Constant.TOKEN);
		// Success only closes the dialog; the response content is not checked.
		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			private LoadDialog dialog = new LoadDialog(PhotoUploadActivity.this);

			public void onStart() {
				super.onStart();
				dialog.show("上传中...");
				dialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);

				if (dialog != null) {
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable throwable, String arg1) {
				super.onFailure(throwable, arg1);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// With no image, no result is set, so the caller receives the default RESULT_CANCELED.
		if(photo.getDrawable() != null){
			String imgBase64 = PhotoUtils.bitmapToBase64(((BitmapDrawable)photo.getDrawable()).getBitmap());
			Intent intent = new Intent();
			intent.putExtra("imgdata", imgBase64);
			setResult(RESULT_OK, intent);
		}
		PhotoUploadActivity.this.finish();
	}
	
	/**
	 * 显示系统头像
	 * @param photoUrls
	 */
	private void initSystemPhotos(List<String> photoUrls){
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.systemphoto_list);
		// Clearing first keeps a repeated load from adding duplicate rows.
		linearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = null;
		
		for(int i = 0; i < photoUrls.size(); i++){
			String imgSrc = photoUrls.get(i);
			//加载布局
			view = inflater.inflate(R.layout.activity_photo_item,linearLayout,false);
			CircleImageView phoneImg = (CircleImageView) view.findViewById(R.id.phoneImg);
			PicUtil.displayImage(this, "https://www.shop-host.example" + imgSrc, phoneImg);
			// The tag lets the shared click handler find the image view of the row that was
			// tapped.
			view.setTag(phoneImg);
			view.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bitmap imageBitmap = ((BitmapDrawable)((CircleImageView)v.getTag()).getDrawable()).getBitmap();
							showImages(imageBitmap);
							uploadPhoto();
						}
					}
			);
			
			linearLayout.addView(view);
		}
		
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled results are ignored for all three request codes.
		if(resultCode==Activity.RESULT_OK) {
			switch (requestCode) {
				case CODE_GALLERY_REQUEST:
					if (hasSdcard()) {
						cropImageUri = Uri.fromFile(fileCropUri);
						// The picked content URI is turned into a file path; on API 24+ it is
						// wrapped in a FileProvider URI so the crop app can read it.
						String newUri = PhotoUtils.getPath(this, intent.getData());
						Uri selectUri = Uri.parse(newUri);
						if (Build.VERSION.SDK_INT >= 24) {
							selectUri = FileProvider.getUriForFile(PhotoUploadActivity.this, "com.gardefen.reader.fileprovider", new File(selectUri.getPath()));
						}
						// The crop uses a 1:1 aspect ratio and 480x480 output, and its result
						// returns under CODE_RESULT_REQUEST.
						PhotoUtils.cropImageUri(this, selectUri, cropImageUri, 1, 1, 480, 480, CODE_RESULT_REQUEST);
					} else {
						Toast.makeText(PhotoUploadActivity.this, "设备没有SD卡!", Toast.LENGTH_SHORT).show();
					}
					break;
				case CODE_RESULT_REQUEST:
					// The URI is rebuilt from the fixed crop file, since cropImageUri is not kept
					// if the activity is recreated while the crop app is open.
					cropImageUri = Uri.fromFile(fileCropUri);
					Bitmap bitmap = PhotoUtils.getBitmapFromUri(cropImageUri, this);
					// A null bitmap leaves the current image in place and skips the upload.
					if (bitmap != null) {
						showImages(bitmap);
						uploadPhoto();
					}
					break;

				// 从相机获取图片
				case CODE_CAMERA_REQUEST:
					// Rebuilds the same URI the capture used, so the crop reads the file the
					// camera wrote.
					if (Build.VERSION.SDK_INT >= 24) {
						imageUri = FileProvider.getUriForFile(PhotoUploadActivity.this, "com.gardefen.reader.fileprovider", fileUri);
					} else {
						imageUri = Uri.fromFile(fileUri);
					}
					cropImageUri = Uri.fromFile(fileCropUri);
					PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, 480, 480, CODE_RESULT_REQUEST);
					break;
			}
		}
	}

	/**
	 * 在页面显示头像
	 * @param bitmap
	 */
	private void showImages(Bitmap bitmap) {
		photo.setImageBitmap(bitmap);
	}

	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and every other state return
		// false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}
