/*
 * Downloads one large book image and shows it as a vertical stack of strips. onCreate prefixes the
 * store host to the relative "bigImgUrl" extra, shows a loading dialog and starts a background
 * thread that fetches the bitmap with getImg. The thread then sends a MESSAGETYPE_01 message to
 * handler. On the main thread, handler dismisses the dialog, cuts the bitmap into 200-pixel-high
 * slices with resizeBitmapList and passes them to ImageListAdapter through the shared btImages
 * list. Each row scales its slice to the screen width.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 书籍大图查看类
 */
public class BookImageActivity extends BaseActivity {

	private static final int MESSAGETYPE_01 = 1;
	private ListView imageListView;
	private LoadDialog loadDialog = null;
	private String bigImgUrl;
	/**
	 * Written by the download thread and read by handler after the message arrives. It is null
	 * when the download or decoding failed.
	 */
	private Bitmap imgData;
	private ImageListAdapter adapter;
	private List<Bitmap> btImages = new ArrayList<Bitmap>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		bigImgUrl = intent.getStringExtra("bigImgUrl");
		setContentView(R.layout.activity_book_image);
		LinearLayout linearLayoutBack =(LinearLayout)findViewById(R.id.LinearLayout_back);
		linearLayoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
         imageListView = (ListView) findViewById(R.id.image_list_view);
         adapter = new ImageListAdapter(btImages);
         imageListView.setAdapter(adapter);
         
		bigImgUrl = "http://www.bookstore.example" + bigImgUrl;
		// 显示Loading框
		loadDialog = new LoadDialog(this);
		loadDialog.show("加载中...");
		loadDialog.setCanceledOnTouchOutside(false);
		new Thread() {
			@Override
			public void run() {
				try {
					imgData = getImg(bigImgUrl);
				} catch (Exception e) {
				}
				// Sent whether or not getImg succeeded, so the dialog is dismissed in both cases.
				Message message = new Message();
                message.what = MESSAGETYPE_01;
                handler.sendMessage(message);
			}
		}.start();
	}
	
	 /**
	  * Built with the no-argument Handler constructor while the activity is created on the main
	  * thread, so handleMessage runs on that thread's looper, where views may be touched.
	  */
	 private Handler handler = new Handler(){
	    	 @Override    
	    	 public void handleMessage(Message msg) {  
			    	if (msg.what == MESSAGETYPE_01) {
			    		if (loadDialog != null) {
			    			loadDialog.dismiss();
			    		}
			    		// 图片下载失败时不分割
			    		if (imgData != null) {
			    			btImages.addAll(resizeBitmapList(imgData));
			    		}
			    		adapter.notifyDataSetChanged();
					}
			    }
	 };
	 /**
	     * 加载图片
	     * @param iconUrl
	     */
	    public Bitmap getImg(String iconUrl) {
	    	try {
	    		// Returns null on any exception, such as a bad URL or a network error.
	    		// BitmapFactory also yields null for data it cannot decode.
	    		URL url = new URL(HttpUtil.resolve(iconUrl));
				URLConnection conn = url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				Bitmap b = BitmapFactory.decodeStream(bis);
				is.close();
				return b;
			} catch (Exception e) {
				return null;
			}
	     }
	    
	    //图片分割  
	    private ArrayList<Bitmap>resizeBitmapList(Bitmap bitmap) {
	  
	        ArrayList<Bitmap>bitmapList =new ArrayList<Bitmap>();  
	        int wigit =200;  
	        int bitmapheight = bitmap.getHeight();  
	        int bitmapwidth = bitmap.getWidth();  
	  
	        // Number of strips, rounded up: a 450-pixel-high image gives 450/200 = 2, plus 1, for
	        // 3 strips. A 400-pixel image gives exactly 2.
	        int yCount = bitmapheight % wigit ==0 ? bitmapheight / wigit :bitmapheight /wigit +1;  
	        // Images no taller than one strip are returned whole as a single-item list.
	        if (bitmapheight > wigit) {  
	            for (int i =0; i < yCount; i++) {  
	               if( i != yCount -1){  
	                   Bitmap newBitmap =Bitmap.createBitmap(bitmap, 0, i * wigit, bitmapwidth,wigit);  
	                   bitmapList.add(newBitmap);  
	               } else {  
	                   //坐标，宽，高，设置好，否则会出现异常  
	                   Bitmap newBitmap =Bitmap.createBitmap(bitmap, 0, i * wigit, bitmapwidth,bitmapheight - i * wigit);  
	                   bitmapList.add(newBitmap);  
	               }  
	            }  
	        }else  
	              bitmapList.add(bitmap);  
	  
	        return bitmapList;  
	  
	    }

	private class ImageListAdapter extends BaseAdapter {

		/**
		 * The same list object as btImages, so slices that handler adds appear after
		 * notifyDataSetChanged.
		 */
		private List<Bitmap> images;

		ImageListAdapter(List<Bitmap> images) {
			this.images = images;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bitmap = getItem(position);
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_book_image_item, parent, false);
				vh.smallImg = (ImageView) convertView.findViewById(R.id.bigImgView);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			DisplayMetrics localDisplayMetrics1 = getResources().getDisplayMetrics();
			int width = localDisplayMetrics1.widthPixels;
			// 获取当前bitmap的宽度
			int bitmapWidth = bitmap.getWidth();
			// 获取当前bitmap的高度
			int bitmapHeight = bitmap.getHeight();
			//计算图片最终显示的高度
			int displayHeight = bitmapHeight * width / bitmapWidth;
			// Height follows the slice's aspect ratio at full screen width, in integer math: a
			// 500x200 slice on a 1080-pixel-wide screen gets 200*1080/500 = 432.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, displayHeight);
			vh.smallImg.setLayoutParams(params);
			vh.smallImg.setImageBitmap(bitmap);
			return convertView;
		}

		public Bitmap getItem(int position) {
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			return images.size();
		}

		private class ViewHolder {
			ImageView smallImg;
		}
	}

}
