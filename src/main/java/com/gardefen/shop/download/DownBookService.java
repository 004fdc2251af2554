/*
 * Downloads a book file behind a progress dialog, then moves it into the save directory and opens
 * it according to its file type. downFile stores the suffixed file name, book id, listen flag and
 * ggkCode in fields, then hands a FileInfo to DownLoadManager with this object as its
 * ResultListener. The manager calls back through progress, failed and completed, which use the
 * same dialog and fields. completed copies the file from DownLoadManager.FILE_PATH to
 * Constant.getSavePath(), deletes the temporary copy and calls openFile, which chooses a viewer
 * from the TypeUtil type code. Each downFile call overwrites the fields, so one instance follows
 * one download at a time.
 */
package com.gardefen.shop.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.gardefen.platform.utils.FileUtil;
import com.gardefen.shop.common.CommonProgressDialog;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.StringUtil;
import com.gardefen.shop.util.TypeUtil;

import java.io.File;
import java.io.IOException;

import org.geometerplus.android.fbreader.FBReader;

/**
 * 下载图书服务类
 * 
 */
public class DownBookService implements ResultListener{
	private Context context;
	/**
	 * The caller's name plus the URL's suffix: if getSuffix returns "epub", "abc" becomes
	 * "abc.epub". The same name is used for both the temporary path and the saved path.
	 */
	private String fileName;
	private String bookid;
	private String isListen;
	private String ggkCode;
	private DownLoadManager downLoadManager;
	private CommonProgressDialog dialog;

	public DownBookService(Context context) {
		this.context = context;
	}

	/**
	 * 下载文件
	 * @param path 文件URL地址
	 * @param fileName 文件名（自定义）
	 * @param bookid 图书ID
	 * @param isListen 是否有声书
	 * @param ggkCode 传给阅读器的ggkCode
	 */
	public void downFile(String path, String fileName, String bookid, String isListen, String ggkCode) {
		this.fileName = fileName + "." + StringUtil.getSuffix(path);
		this.bookid = bookid;
		this.isListen = isListen;
		this.ggkCode = ggkCode;
		// Without a network only a toast appears; no dialog or manager is created by this call.
		if (!NetStateUtil.isNetworkAvailable(context)) {
			Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
			return;
		} 
		//显示进度条
		dialog = new CommonProgressDialog(context);
		dialog.setMessage("正在下载，请稍候...");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				downLoadManager.stop();
				downLoadManager.clear();
			}
		});
		dialog.setProgress(0);
		// Touches outside the dialog don't cancel it, so the stop-and-clear listener runs only on
		// a real cancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		FileInfo fileInfo = new FileInfo(this.fileName, StringUtil.encode(path));
		// The manager reports progress, failure and completion back to this object.
		downLoadManager = DownLoadManager.getInstance(fileInfo, 1, this);
		downLoadManager.addTask(fileInfo);//将下载任务添加到任务列表
		downLoadManager.start();//开始下载
	}

	@Override
	public void progress(int length, int complet) {
		// complet is the amount done and length the total; the maximum is reset on every report,
		// so it follows the latest length.
		dialog.setProgress(complet);
		dialog.setMax(length);
	}

	@Override
	public void failed() {
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void completed() {
		//关闭进度条
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		//保存文件的path
		String serverPath = Constant.getSavePath()+File.separator+fileName;
		String tempPath = DownLoadManager.FILE_PATH+File.separator+fileName;
		//将下载的文件复制到保存目录，并指定文件名称
		File fileTemp = new File(tempPath);
		File fileSave = new File(serverPath);
		// An existing saved file is reused and overwritten by the copy. If creation fails, the
		// temporary file stays and nothing is opened.
		if(!fileSave.exists()){
			try {
				fileSave.createNewFile();
			} catch (IOException e) {
				Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		FileUtil.copyFile(fileTemp, fileSave);
		FileUtil.delFile(tempPath); //删除缓存目录下的文件
		Toast.makeText(context, "下载成功", Toast.LENGTH_SHORT).show();
		// Opens with the id, flag and ggkCode captured when downFile was called.
		openFile(serverPath, bookid, isListen, ggkCode);
	}	
	
	/**
	 * 根据文件类型打开本地文件
	 * @param filePath 文件路径
	 * @param bookId 图书ID
	 * @param isListen 是否有声书
	 * @param ggkCode 传给阅读器的ggkCode
	 */
	public void openFile(String filePath, String bookId, String isListen, String ggkCode){
		int type = TypeUtil.getTypeBasePath(filePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Code 1 goes to FBReader, 4 to a video chooser, 2, 3 and 6 to an audio chooser, and 5 to
		// the package installer. Any other code builds no activity start.
		switch (type) {
		case 1:
			// CLEAR_TOP reuses an FBReader instance already in the task instead of stacking a new
			// one.
			intent = new Intent(context, FBReader.class).setAction(Intent.ACTION_VIEW)
				.putExtra("BookPath", filePath)
				.putExtra("bookId", bookId)
				.putExtra("isListen", isListen)
				.putExtra("ggkCode", ggkCode)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			break;
		case 4:
			intent.setDataAndType(Uri.parse("file:"+filePath), "video/*");
			context.startActivity(Intent.createChooser(intent, "选择"));
			break;
		case 2:
		case 3:
		case 6:
			intent.setDataAndType(Uri.parse("file:"+filePath), "audio/*");
			context.startActivity(Intent.createChooser(intent, "选择"));
			break;
		case 5:
			// Uses Uri.fromFile and starts the intent directly, without a chooser.
			intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
			context.startActivity(intent);
		default:
			break;
		}
	}
}
