/*
 * Downloads a document behind a progress dialog, moves it into the save directory and opens it in
 * FileViewActivity when TypeUtil reports type 1. preOpenFile is the cache-aware entry: it builds
 * the same suffixed name that downFile builds, opens the saved copy if one exists and otherwise
 * downloads it. downFile registers this object as the DownLoadManager's ResultListener, so
 * progress, failed and completed drive the dialog and the final copy from
 * DownLoadManager.FILE_PATH to Constant.getSavePath().
 */
package com.gardefen.shop.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.gardefen.platform.utils.FileUtil;
import com.gardefen.shop.activity.FileViewActivity;
import com.gardefen.shop.common.CommonProgressDialog;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.StringUtil;
import com.gardefen.shop.util.TypeUtil;

import java.io.File;
import java.io.IOException;

/**
 * 下载文件服务类
 * 
 */
public class DownFileService implements ResultListener{
	private Context context;
	private String fileName;
	private DownLoadManager downLoadManager;
	private CommonProgressDialog dialog;

	public DownFileService(Context context) {
		this.context = context;
	}

	/**
	 * 下载文件
	 * @param path 文件URL地址
	 * @param fileName 文件名（自定义）
	 */
	public void downFile(String path, String fileName) {
		// For example, "doc" with a URL whose suffix is "pdf" becomes "doc.pdf". This is the name
		// used for the temporary and saved paths in completed.
		this.fileName = fileName + "." + StringUtil.getSuffix(path);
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
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		FileInfo fileInfo = new FileInfo(this.fileName, StringUtil.encode(path));
		downLoadManager = DownLoadManager.getInstance(fileInfo, 1, this);
		downLoadManager.addTask(fileInfo);//将下载任务添加到任务列表
		downLoadManager.start();//开始下载
	}

	@Override
	public void progress(int length, int complet) {
		// complet is the amount done and length the total; both are applied on every report.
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
		File file = new File(Constant.getSavePath());
		if(!file.exists()){
			file.mkdirs();
		}
		File fileTemp = new File(tempPath);
		File fileSave = new File(serverPath);
		// If creation fails, a toast is shown, the temporary file is left in place and nothing
		// opens.
		if(!fileSave.exists()){
			try {
				fileSave.createNewFile();
			} catch (IOException e) {
				Toast.makeText(context, "保存文件失败", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		FileUtil.copyFile(fileTemp, fileSave);
		// The temporary copy is deleted only after the copy into the save path.
		FileUtil.delFile(tempPath); //删除缓存目录下的文件
		Toast.makeText(context, "下载成功", Toast.LENGTH_SHORT).show();
		openFile(serverPath);
	}
	
	/**
	 * 打开本地文件(只打开类型为1的文件)
	 * @param filePath 文件路径
	 */
	public void openFile(String filePath){
		int type = TypeUtil.getTypeBasePath(filePath);
		// Files of any other type are still saved but are not opened.
		if(type == 1){
			context.startActivity(new Intent(context, FileViewActivity.class).setAction(Intent.ACTION_VIEW)
						.putExtra("path", filePath)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} 
	}
	
	/**
	 * 文档预览(本地已有则直接打开,否则先下载,下载完毕后打开)
	 * @param url 文档地址
	 * @param fileName 文件名
	 */
	public void preOpenFile(String url, String fileName){
		// Builds the same suffixed name as downFile, so a file saved by an earlier download is
		// found here.
		this.fileName = fileName + "." + StringUtil.getSuffix(url); 
		String filePathTemp = Constant.getSavePath() + File.separator + this.fileName; //保存的path
		File file = new File(filePathTemp);
		if(file.exists()){
			openFile(filePathTemp);
		} else {
			// Passes the raw name because downFile appends the suffix itself; passing
			// this.fileName would give "doc.pdf.pdf".
			downFile(url, fileName);
		}
	}
}
