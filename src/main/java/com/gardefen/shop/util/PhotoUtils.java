package com.gardefen.shop.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Picking, taking and cropping photos, and moving bitmaps to and from Base64 text. */
public class PhotoUtils {

	/** Opens the gallery to pick one image; the result comes to requestCode. */
	public static void openPic(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/** Opens the camera, which writes the photo to imageUri. */
	public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}

	/** Asks the system crop screen to cut orgUri to the given aspect and size, written to desUri. */
	public static void cropImageUri(Activity activity, Uri orgUri, Uri desUri, int aspectX, int aspectY,
			int width, int height, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(orgUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, desUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, requestCode);
	}

	/** Reads the image at uri, or null if it cannot be read. */
	public static Bitmap getBitmapFromUri(Uri uri, Context context) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The file path behind a file or media content URI; the URI's own path if it has no file column. */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA},
						null, null, null);
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
					return cursor.getString(0);
				}
			} catch (RuntimeException e) {
				// no file column for this provider
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	/** The bitmap as JPEG in Base64 text without line breaks. */
	public static String bitmapToBase64(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** The image in Base64 text, or null if it is empty or not an image. */
	public static Bitmap stringToBitmap(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		byte[] bytes = Base64.decode(text, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
