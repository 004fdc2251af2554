/*
 * Plays a list of audio tracks handed over in the launching intent, shows the current track's
 * title, play count, times and HTML description, and hosts a paged comment thread for the course.
 * onCreate reads the "param" map, picks the track at "currentIndex", wires the buttons, a
 * call-state listener and a broadcast receiver, then starts playback, the membership check and the
 * first comment page. Buttons, receiver messages, EventBus events and track completion all change
 * currentPosition and subVideoMap and then call playVideo. isPayableMember, set asynchronously by
 * checkIsMember, decides whether the seek bar listener stops a paid course at half of each track
 * and offers to buy it. onDestroy undoes the registrations and releases the player.
 */
package com.gardefen.shop.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.base.BaseApplication;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.LyListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.ExpandListView;
import com.gardefen.shop.common.StudyLogManager;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PlayerReceiver;
import com.gardefen.shop.util.PlayerUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.SerializableMap;
import com.gardefen.shop.util.ToolUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class AudioPlayerActivity extends BaseActivity  implements MediaPlayer.OnCompletionListener, PlayerReceiver.Message {
	TextView navigateTitleTxt, titleTxt, playNumTxt, currentTimeTxt, totalTimeTxt, timeViewTxt;	
	private ImageView coverView, btnPre, btnNext, btnPlay;
	private LinearLayout btnPlayList, btnTime;
	private LinearLayout contentLinear, viewMoreLinear;
	private ClearEditText contentTxt;
	private WebView webview;
	private LyListAdapter lyListAdapter; 
	private ProgressBar loadingBar;
	PlayerReceiver myReceiver;
	private PlayerUtil player;
	private SeekBar skbProgress;
    /**
     * Tells a mid-track pause apart from a stopped or never-started player, so playOrPause resumes
     * with start() rather than player.replay().
     */
    private boolean isPause = false;
	/**
	 * Index into videoList of the track held in subVideoMap; the two are always changed together
	 * before playVideo is called.
	 */
	private int currentPosition = 0;
	List<Map<String, Object>> videoList = new ArrayList<Map<String, Object>>();
	/**
	 * videoMap is the course (id, name, cover, isPayable), subVideoMap the current track, map the
	 * raw "param" map from the intent.
	 */
	Map<String, Object> videoMap, subVideoMap, map;
	/**
	 * Starts false and is only ever set to true, by checkIsMember when the user info reply has a
	 * non-empty enddate.
	 */
	private boolean isPayableMember = false;
	private List<Map<String, Object>> qaList = new ArrayList<Map<String, Object>>();
	private PopupWindow popupReplyWindow;
	private View contentView;
	private EditText replyTxt;
	/**
	 * subjectID is the comment being replied to, set by showPopReply and read later by the popup's
	 * save button; forumID is the course id used by every comment request.
	 */
	private String subjectID, forumID;
	private MyPhoneListener phoneListener;
	/**
	 * Holds the single pending delayed play; playVideo cancels and replaces it on every track
	 * change.
	 */
	private Timer timer;
	/**
	 * currentPage is 1-based and grows with each "view more" tap; perPage also decides whether
	 * another page is offered.
	 */
	private int currentPage = 1, perPage = 5;	
	
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_audio_player);
			BaseApplication.getInstance().addActivity(this);
			EventBus.getDefault().register(this);
			
			// The intent must carry "param" with videoMap, videoList and currentIndex; a missing
			// entry fails here on unboxing or on the list lookup.
			Bundle bundle = getIntent().getExtras();
			SerializableMap serializableMap = (SerializableMap) bundle.get("param");
			map = serializableMap.getMap();
			videoMap = (HashMap<String, Object>) map.get("videoMap");			
			videoList = (List<Map<String, Object>>) map.get("videoList");
			Integer currentIndex = (Integer) map.get("currentIndex");
			subVideoMap = videoList.get(currentIndex);
			currentPosition = currentIndex;
			forumID = (String) videoMap.get("id");
			
			navigateTitleTxt = (TextView) findViewById(R.id.navigate_title);
			titleTxt = (TextView)findViewById(R.id.title);
			playNumTxt =(TextView) findViewById(R.id.playNum);
			currentTimeTxt =(TextView) findViewById(R.id.currentTime);
			totalTimeTxt =(TextView) findViewById(R.id.totalTime);
			timeViewTxt =(TextView) findViewById(R.id.timeViewTxt);
			currentTimeTxt.setText("00:00");
			// Shows the track's stored label until countTotalTime replaces it with the player's
			// real duration.
			totalTimeTxt.setText((String) subVideoMap.get("playTimeLabel"));

			navigateTitleTxt.setText((String) videoMap.get("name")); 

			coverView = (ImageView)findViewById(R.id.cover);
			PicUtil.displayImage(this, "http://www.audioshop.example" + videoMap.get("coverPath") + "/" + videoMap.get("id") + ".jpg", this.coverView);
			contentLinear = (LinearLayout) findViewById(R.id.webcontent);
			// initView reads subVideoMap and adds to contentLinear, so both must be set before
			// this call.
			initView();
			
			skbProgress = (SeekBar) this.findViewById(R.id.skbProgress);
			skbProgress.setProgress(0);
			// A maximum of 1000 makes progress a per-mille of the track; SeekBarChangeEvent turns
			// it back into milliseconds.
			skbProgress.setMax(1000);
			skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());
			
			loadingBar = (ProgressBar) findViewById(R.id.loading);
			
			((LinearLayout) findViewById(R.id.LinearLayout_back)).setOnClickListener(
		            new View.OnClickListener(){
		                @Override
		                public void onClick(View v) {
		                	AudioPlayerActivity.this.finish();
		                	AudioPlayerActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,R.anim.umeng_fb_slide_out_from_right);
		                }
		        });
			
			ExpandListView qaListView = (ExpandListView)findViewById(R.id.qa_listview);
			contentTxt = (ClearEditText)findViewById(R.id.content); 
			Button submitBtn = (Button)findViewById(R.id.button_submit);
			submitBtn.setOnClickListener(new View.OnClickListener() { 
	            @Override  
	            public void onClick(View v) { 	            	
	            	submitLy();	            	
	            }  
			});
			
			viewMoreLinear = (LinearLayout) findViewById(R.id.viewMore);
			viewMoreLinear.setOnClickListener(new View.OnClickListener() {  
	            @Override  
	            public void onClick(View v) {
	            	// The page is bumped before loading, and loadQaList appends, so earlier pages
	            	// stay in the list.
	            	currentPage++;
	            	loadQaList();
	            }            	
	        });
			
			lyListAdapter = new LyListAdapter(this, qaList);
			qaListView.setAdapter(lyListAdapter);
			
			
			btnPlay = (ImageView) findViewById(R.id.play);
			// Every button gets its own ClickEvent, which dispatches by comparing the clicked view
			// with these fields.
			btnPlay.setOnClickListener(new ClickEvent());
			btnPre = (ImageView) findViewById(R.id.pre);
			btnPre.setOnClickListener(new ClickEvent()); 
	        btnNext = (ImageView) findViewById(R.id.next);
	        btnNext.setOnClickListener(new ClickEvent()); 
	    	btnPlayList = (LinearLayout) findViewById(R.id.showPlayList);
	    	btnPlayList.setOnClickListener(new ClickEvent());
	    	btnTime = (LinearLayout) findViewById(R.id.time);
	    	btnTime.setOnClickListener(new ClickEvent());
			TelephonyManager telephonyManager = (TelephonyManager) (getSystemService(Context.TELEPHONY_SERVICE));
			phoneListener = new MyPhoneListener();
			// Call-state changes go to MyPhoneListener so playback can react to ringing and
			// hang-up.
			telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
			
			// Must exist before playVideo, which reads player.mediaPlayer; it gets the seek bar,
			// timer label, play button, loading bar and this activity.
			player = new PlayerUtil(skbProgress, timeViewTxt, btnPlay, loadingBar, this);
			playVideo();
			
			// Paired with StudyLogManager.end in onDestroy using the same "4" and course id.
			StudyLogManager.begin(this, "4", (String) videoMap.get("id"));
			
			//动态注册广播接收器   
			myReceiver = new PlayerReceiver(); 
	        IntentFilter filter = new IntentFilter();  
	        // These four actions are exactly the strings getMsg handles.
	        filter.addAction("prev");
	        filter.addAction("play");
	        filter.addAction("next");
	        filter.addAction("stop");
	        //最后通过 registerReceiver() 方法来注册，传入我们新建的广播接收者对象 myReceiver 和过滤器 filter。       
	        registerReceiver(myReceiver, filter);
	        // Sends each received action to getMsg on this activity.
	        myReceiver.setMessage(this);
	        checkIsMember();
	        loadQaList();
	}
	
	/**
	 * Renders the current track's "content" HTML in a WebView that is created and added to
	 * contentLinear only once; later calls reuse it.
	 */
	private void initView (){		
		String content = (String) subVideoMap.get("content");
		// A missing value and the literal text "null" both give an empty body.
		if(content == null || "null".equals(content)) {
			content = "";
		}
		
		if(webview == null) {
			webview = new WebView(this);
			WebSettings webSetting = webview.getSettings();
			webview.setSaveEnabled(true);
			webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webSetting.setLoadWithOverviewMode(true);
			contentLinear.addView(webview);
		}      
		
				    
		webview.setWebViewClient(new WebViewClient() {		
			@Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	        }
		});
		
		StringBuffer sb = new StringBuffer(500);
		// The viewport blocks zooming, and the style justifies text and scales images to the
		// screen width.
		sb.append("<head> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">");
		sb.append("<style type=\"text/css\">");
		sb.append("body {text-align:justify;font-size:18px;line-height:30px;padding:0 5px;}");
		sb.append("img{max-width: 100%; width:100%; height:auto;}");
		sb.append("</style></head>");
		webview.loadDataWithBaseURL(null, "<html>"+sb.toString()+"<body>"+content+"</body></html>", "text/html", "utf-8", null);				
	}	
	
	/**
	 * Formats the player's duration as zero-padded mm:ss, e.g. 185000 ms gives 185 s, so 3 min and
	 * 5 s, shown as "03:05"; minutes are not capped, so 3725 s shows "62:05".
	 */
	private void countTotalTime(){
		int duration = player.mediaPlayer.getDuration() / 1000;
		int min = duration/60;
		String minStr = "" + min;
		if(min < 10) {
			minStr = "0" + min;
		}
		int second = duration%60;
		String secondStr = "" + second;
		if(second < 10) {
			secondStr = "0" + second;
		}
		
		this.totalTimeTxt.setText( minStr + ":" + secondStr);		
	}
	
	/**
	 * Same mm:ss formatting for the play position; the whole seconds are also returned for the
	 * half-track check in SeekBarChangeEvent.
	 */
	private int countCurrentTime(){
		int duration = player.mediaPlayer.getCurrentPosition() / 1000;
		int min = duration/60;
		String minStr = "" + min;
		if(min < 10) {
			minStr = "0" + min;
		}
		int second = duration%60;
		String secondStr = "" + second;
		if(second < 10) {
			secondStr = "0" + second;
		}	
		
		this.currentTimeTxt.setText(minStr + ":" + secondStr);
		return duration;
	}
	
	/**
	 * Three cases: playing pauses; paused resumes at the same spot; otherwise (not started or
	 * already stopped) player.replay() starts again. The notification and total time are refreshed
	 * after every branch.
	 */
	private void playOrPause() {
		if (player.mediaPlayer.isPlaying()) {
    		btnPlay.setBackgroundResource(R.drawable.reader_video_play);
			player.mediaPlayer.pause();
			isPause = true;
       	}else {
       		if(isPause) {
       			btnPlay.setBackgroundResource(R.drawable.reader_video_pause);
       			player.mediaPlayer.start();
       		}else{
       			btnPlay.setBackgroundResource(R.drawable.reader_video_pause);
       			player.replay();
       		}       		
		}	
		player.notifyUpdate();
		countTotalTime();
	}
	
	private void playVideo() {
		// Loading state is shown and the play button hidden while the new track is prepared.
		loadingBar.setVisibility(View.VISIBLE);
		btnPlay.setVisibility(View.GONE);
		currentTimeTxt.setText("00:00");
		totalTimeTxt.setText((String) subVideoMap.get("playTimeLabel"));
		titleTxt.setText(subVideoMap.get("title")+"");
		playNumTxt.setText(subVideoMap.get("playNum")+"次播放");
		btnPlay.setBackgroundResource(R.drawable.reader_video_pause);
		
		// The previous track is stopped before the new URL is set, so two tracks never overlap.
		if (player.mediaPlayer.isPlaying()) {
    		player.mediaPlayer.stop();			
       	}
		player.initNotificationBar(subVideoMap, videoMap);
		// The stream address is built from the track's path and id with an ".mp3" suffix.
		String videoPath = "http://www.audioshop.example" + subVideoMap.get("path") + "/" + subVideoMap.get("id") + ".mp3";
		player.setVideoUrl(videoPath);
    		
		// play() runs one second later on the Timer's own thread, not the UI thread.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				player.play(); 
			}
		};
		// Cancelling the old Timer drops its pending play, so quick next/prev taps start only the
		// last chosen track.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(task, 1000);
		// Reports one play of this track id on each call, including replays chosen from the
		// playlist.
		ToolUtil.updatePlayNum((String) subVideoMap.get("id"));
	}
	
	private void playNext() {
		// Stops at the last index, e.g. with 5 tracks at index 4 only the toast appears and
		// nothing changes.
		if (currentPosition >= videoList.size() - 1) {
    		Toast.makeText(this, "已经最后一个节目", Toast.LENGTH_LONG).show();
    		return;    	   		
		}
		currentPosition = currentPosition + 1; 			
		subVideoMap = videoList.get(currentPosition);
		playVideo();
	}
	
	private void playPrev() {
		// At index 0 there is no previous track, so only the toast appears.
		if (currentPosition < 1) {
    		Toast.makeText(this, "已经第一个节目", Toast.LENGTH_SHORT).show();
    		return;   		
		}
		currentPosition = currentPosition - 1; 			
		subVideoMap = videoList.get(currentPosition);
		playVideo();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is cancelled first so a delayed play cannot fire on the player released below.
		if (timer != null) {
			timer.cancel();
		}
		if (phoneListener != null) {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		EventBus.getDefault().unregister(this);
		// The stop flag is set before stopping and releasing the player.
		player.setIsStop(true);
		if (player.mediaPlayer.isPlaying()) {
			player.stop();
		}
		player.release();
		if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
		if(player.notManager != null && player.notification != null){
        	// Removes the player notification, using the same id that getMsg cancels on "stop".
        	player.notManager.cancel(10000);  
        }
		StudyLogManager.end(this, "4", (String) videoMap.get("id"));
		// Removes this activity from the application's activity list, matching addActivity in
		// onCreate.
		BaseApplication.getInstance().finishActivity(this);
	}
	//登录后重新检测是否收费会员
	@Subscribe
    public void onEventMainThread(String event) {
		// Only the "login" string matters, so a paid member who logs in here has the half-track
		// limit lifted.
		if("login".equals(event)){
			checkIsMember();
		}
	}
	//从播放列表界面或者定时收听时回调此方法
	@Subscribe
    public void onEventMainThread(Map<String, Object> map) {
		// "time" and "position" are handled independently and both may come in one map, with the
		// timer set first.
		if(map.get("time") != null){
			if("0".equals(map.get("time"))){
				// "0" clears the sleep timer.
				player.setPlayTimerLength(0);
				timeViewTxt.setText("定时");			
			}else if("1".equals(map.get("time"))) {	
				// This local shadows the videoMap field and holds the current track, whose
				// "playTime" must be an Integer in seconds.
				Map<String, Object> videoMap = videoList.get(currentPosition);
				//播放当前时间
				int duration = player.mediaPlayer.getCurrentPosition() / 1000;
				//设置播放到视频结束
				player.setPlayTimerLength((Integer)videoMap.get("playTime")-duration);
				timeViewTxt.setText(videoMap.get("playTimeLabel")+"");	
			}else{
				timeViewTxt.setText(map.get("time")+":00");
				// Any other value is minutes, e.g. "20" gives 1200 s and the label "20:00"; a
				// non-numeric value throws NumberFormatException.
				player.setPlayTimerLength(Integer.valueOf((String) map.get("time"))*60);
			}	
		}
		if(map.get("position") != null) {
			// Jumps to the chosen track and plays it.
			currentPosition = (Integer) map.get("position");
			subVideoMap = videoList.get(currentPosition);
			playVideo();
		}			
    }
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Moves on only when a later track exists, so the last track ends silently without the
		// toast playNext would show.
		if (currentPosition < videoList.size()-1) {
			playNext();
		}
	}
	
	/**
	 * Keeps the target position worked out on each progress change and seeks to it when the user
	 * lets go of the thumb.
	 */
	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		int progress;	
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// When the progress value has changed 
			this.progress = (int) ((long) progress * player.mediaPlayer.getDuration()
					/ seekBar.getMax());
			// Runs for every progress change, whether from the user or from the player's updates,
			// so the current time label follows playback.
			int duration = countCurrentTime();
			if(progress > 0 && progress < 1) {
				countTotalTime();
			}
			
			//禁用试听权限，且为付费会员不走此方法
			if((duration * 2) >= (player.mediaPlayer.getDuration()/1000) && !isPayableMember && "1".equals(videoMap.get("isPayable")) ){
				if (player.mediaPlayer.isPlaying()) {
		    		btnPlay.setBackgroundResource(R.drawable.reader_video_play);
					player.mediaPlayer.pause();
					isPause = true;
					player.notifyUpdate();
					showConfirmDlg();
		       	}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Uses the last millisecond target from onProgressChanged.
			player.mediaPlayer.seekTo(progress);
		}
	}
	/**
	 * The button labelled cancel only closes the dialog; the one labelled buy closes it and calls
	 * submitOrder.
	 */
	private void showConfirmDlg() {
		CustomDialog.Builder builder = new CustomDialog.Builder(
				this);
		builder.setType("info")
				.setTitle("提示信息")
				.setMessage("本产品为付费产品，您已试听50%，如想收听全部，请直接购买").setPositiveButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("购买",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						submitOrder(); 
					}
				});
		builder.create().show();
	}
	class ClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == btnPlay) {
				playOrPause();
			} else if (v == btnPre) {
				playPrev();
			} else if (v == btnNext) {
				playNext();
			} else if(v == btnPlayList) {
				// The playlist screen gets the same extras this activity was started with.
				Intent intent = AudioPlayerActivity.this.getIntent();
				Intent detailintent = new Intent();
				detailintent.putExtras(intent.getExtras());			
				detailintent.setClass(AudioPlayerActivity.this, AudioPlayListActivity.class);
				AudioPlayerActivity.this.startActivity(detailintent);
				AudioPlayerActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			} else if(v == btnTime){
				Intent intent = new Intent();	
				// The timer screen is always opened with "20" as its time extra.
				intent.putExtra("time", "20");
				intent.setClass(AudioPlayerActivity.this, AudioPlayTimeActivity.class);
				AudioPlayerActivity.this.startActivity(intent);
				AudioPlayerActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			} 
		}
	}
	/**
	 * Needs network and login, then asks for a lesson order for this course and, on "success",
	 * opens LessonPayActivity with the course and the returned order in a SerializableMap under
	 * "param".
	 */
	private void submitOrder() {		
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!checkLogin()) {
			return;
		}		
    	HttpUtil.get("http://www.audioshop.example/app/jvideo_submitOrder.action?memberID=" + PreferenceUtil.getString(this, "user_memberid") + "&type=lesson&id=" + videoMap.get("id"), null, 
				new JsonHttpResponseHandler() {	
			private LoadDialog loadDialog = new LoadDialog(AudioPlayerActivity.this);
    		@Override
    		public void onStart() {
    		    super.onStart();
    		}
    		@Override
    		public void onSuccess(JSONObject response) {
    		    super.onSuccess(response);
    		    if(loadDialog != null)  loadDialog.dismiss();
    		    try {
    		    if ("success".equals(response.get("err_msg"))) {
    		    	// The order JSON is turned into a plain map so it can travel inside the
    		    	// serializable bundle.
    		    	Map<String, Object> returnMap = new JSONDeserializer<Map<String, Object>>().deserialize(response.get("order").toString());   
					Intent intent = new Intent();		
					SerializableMap serializableMap = new SerializableMap();
					Map<String, Object> orderMap = new HashMap<String, Object>();
					orderMap.put("videoMap", videoMap);  
					orderMap.put("orderMap", returnMap);
					serializableMap.setMap(orderMap);	
					Bundle bundle = new Bundle();  
					bundle.putSerializable("param", serializableMap);
					intent.putExtras(bundle);
					intent.setClass(AudioPlayerActivity.this, LessonPayActivity.class);
					startActivity(intent);
		   			AudioPlayerActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
		   			// Finishing here runs onDestroy, which stops playback and clears the
		   			// notification.
		   			AudioPlayerActivity.this.finish();
    		    } else {
    		    	Toast.makeText(AudioPlayerActivity.this, "订单提交失败", Toast.LENGTH_SHORT).show();
    		    }		    		    
    		    } catch (Exception e) {
    		    	
    		    } 
    		}  
    		@Override  
    		public void onFailure(Throwable arg0, String arg1) {  
    		    super.onFailure(arg0, arg1);
    		    if(loadDialog != null)  loadDialog.dismiss(); 
    		}
    	});
	}
	/**
	 * Receiver actions reuse the button paths; "stop" does the same cleanup as onDestroy and then
	 * exits the whole application.
	 */
	@Override
	public void getMsg(String msg) {
		if("prev".equals(msg)){
			playPrev();
		}else if("play".equals(msg)){
			playOrPause();
		}else if("next".equals(msg)){
			playNext();
		}else if("stop".equals(msg)){
			EventBus.getDefault().unregister(this);
			player.setIsStop(true);
			if (player.mediaPlayer.isPlaying()) {
				player.stop();
			}
			if (myReceiver != null) {
	            unregisterReceiver(myReceiver);
	        }
			if(player.notManager != null && player.notification != null){
	        	player.notManager.cancel(10000);  
	        }
			BaseApplication.getInstance().exit();
		}
	}
	
	/**
	 * Returns quietly when offline or when no member id is stored, so isPayableMember stays as it
	 * was.
	 */
	private void checkIsMember(){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			return;
		}
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		if(memberID==null || "".equals(memberID)){
			return;
		}
		HttpUtil.get("http://www.audioshop.example/app/user_getUserInfo.action?memberID="+ memberID, null, new JsonHttpResponseHandler() {    		
			@Override
			public void onStart() {
				super.onStart();   
			}			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					if ("success".equals(response.get("err_msg"))) {
						// A present and non-empty enddate is the only sign of a paid membership.
						if(response.get("enddate") != null && !"".equals(response.get("enddate"))){
							isPayableMember = true;
						}
						Log.d("brace.info", "isPayableMember==============" + isPayableMember);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			} 
			@Override  
			public void onFailure(Throwable arg0, String arg1) {  
				super.onFailure(arg0, arg1);
			}			
		});
	}
	
	/**
	 * A stored "1" under user_islogin counts as logged in; otherwise a hint is shown, the login
	 * screen opens and callers stop.
	 */
	private boolean checkLogin(){
		if (!"1".equals(PreferenceUtil.getString(this, "user_islogin"))) {
			SvoToast.showHint(this, "请您登录后操作", 5);
			Intent intent = new Intent();
			intent.setClass(this, UserLoginActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}
	
	/**
	 * Posts a new comment for this course after the network, login and length checks.
	 */
	private void submitLy() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!checkLogin()) {
			return;
		}		
		String content = contentTxt.getText().toString();		
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("memberID", memberID);
		params.put("forumID", forumID);
		params.put("content", content);
		
		// Length is counted after trimming, e.g. "  ab  " counts as 2 and is rejected.
		if(content.trim().length() < 5) {
			Toast.makeText(AudioPlayerActivity.this, "内容不能少于5个字", Toast.LENGTH_LONG).show();
			return;
		}
		HttpUtil.post("http://www.audioshop.example/app/jly_addLy.action", params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(AudioPlayerActivity.this);
			@Override
			public void onStart() {
			    super.onStart();
			    loadDialog.show("加载中...");
			    loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(JSONObject response) {
			    super.onSuccess(response);
			    if(loadDialog != null)  loadDialog.dismiss();
			    try {
			    	Toast.makeText(AudioPlayerActivity.this, "留言成功", Toast.LENGTH_LONG).show();
			    	contentTxt.setText("");	 
			    	// The list is cleared and reset to page 1 because loadQaList appends; without
			    	// this the old items would show twice.
			    	qaList.clear();
					currentPage = 1;
					loadQaList();
		        } catch (Exception e) { 		        	
		        } 
			}
			@Override  
			public void onFailure(Throwable arg0, String arg1) {  
			    super.onFailure(arg0, arg1);
			    if(loadDialog != null)  loadDialog.dismiss(); 
			}
		});	
	}	
	
	/**
	 * The popup and its save button are built only once; subjectID is a field so the single button
	 * always posts to the most recently chosen comment.
	 */
	public void showPopReply(Map<String, Object> qaMap) {		
		subjectID = "" + qaMap.get("id");
		
		if (popupReplyWindow == null) {
			// 加载布局
			LayoutInflater inflaterdl = LayoutInflater.from(this);
			// 把当前页面加载到弹出菜单
			contentView = inflaterdl.inflate(R.layout.qa_reply, null);			
			replyTxt =(EditText)contentView.findViewById(R.id.reply_input);
			LinearLayout saveBtn = (LinearLayout)contentView.findViewById(R.id.LinearLayout_save);
			saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String content = replyTxt.getText().toString();
					submitReply(subjectID, content);
				}
	        });
			// 实例化弹出窗口
			popupReplyWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupReplyWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					setBackgroundAlpha(1f);
				}
			});
			// Fixed height in pixels, whatever the content.
			popupReplyWindow.setHeight(600);
			popupReplyWindow.setFocusable(true);   /*** 使其聚集 ***/
			popupReplyWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popwindow_round_bgwhite));// 设置允许在外点击消失
			popupReplyWindow.setOutsideTouchable(true);
			popupReplyWindow.setTouchable(true); 
			popupReplyWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
		// Dims the activity while the popup is open; the dismiss listener sets it back to 1.
		setBackgroundAlpha(0.5f);
		
		// 设置好参数之后再show			
		popupReplyWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupReplyWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		
		autoFocus();
	}
	
	public void setBackgroundAlpha(float bgAlpha) {    
        // Changes the alpha of the whole activity window, not of one view.
        WindowManager.LayoutParams lp = getWindow().getAttributes();    
        lp.alpha = bgAlpha;    
        getWindow().setAttributes(lp);    
    }
	
	private void autoFocus(){
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown.
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * Same checks as submitLy, with the replied comment's subjectID added to the request.
	 */
	private void submitReply(String subjectID, String content) {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!checkLogin()) {
			return;
		}		
		
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		RequestParams params = new RequestParams();
		params.put("memberID", memberID);
		params.put("forumID", forumID);
		params.put("subjectID", subjectID);
		params.put("content", content);
		
		if(content.trim().length() < 5) {
			Toast.makeText(AudioPlayerActivity.this, "内容不能少于5个字", Toast.LENGTH_LONG).show();
			return;
		}
		
		HttpUtil.post("http://www.audioshop.example/app/jly_addReply.action", params, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(AudioPlayerActivity.this);
			@Override
			public void onStart() {
			    super.onStart();
			    loadDialog.show("加载中...");
			    loadDialog.setCanceledOnTouchOutside(false);
			}
			@Override
			public void onSuccess(JSONObject response) {
			    super.onSuccess(response);
			    if(loadDialog != null)  loadDialog.dismiss();
			    try {
			    	// Only an err_msg other than "success" counts as failure; a reply with no
			    	// err_msg is treated as success.
			    	if (response.has("err_msg") && !"success".equals(response.get("err_msg"))) {
			    		Toast.makeText(AudioPlayerActivity.this, "回复失败", Toast.LENGTH_LONG).show();
			    		return;
			    	}
			    	Toast.makeText(AudioPlayerActivity.this, "回复成功", Toast.LENGTH_LONG).show();
			    	if (popupReplyWindow != null) {
			    		replyTxt.setText("");
						popupReplyWindow.dismiss();
					}	 
					qaList.clear();
					currentPage = 1;
					// As in submitLy, the list is rebuilt from page 1 so the new reply appears in
					// place.
					loadQaList();
		        } catch (Exception e) { 
		        	Toast.makeText(AudioPlayerActivity.this, "回复失败，可能内容超长", Toast.LENGTH_LONG).show();		        	
		        } 
			}
			@Override  
			public void onFailure(Throwable arg0, String arg1) {  
			    super.onFailure(arg0, arg1);
			    if(loadDialog != null)  loadDialog.dismiss(); 
			}
		});	
	}
	/**
	 * Fetches one page of comments and appends it to qaList, which the adapter shows.
	 */
	private void loadQaList(){
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		final String memberID = PreferenceUtil.getString(this, "user_memberid");
		String url = "http://www.audioshop.example/app/jly_getList.action?forumID=" + forumID + "&memberID=" + memberID + "&pageCurrent=" + currentPage + "&size=" + perPage;
		Log.d("brace.info", url);
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
            private LoadDialog loadDialog = new LoadDialog(AudioPlayerActivity.this);
            @Override
			public void onStart() {
				super.onStart();  
				loadDialog.show("加载中...");
			    loadDialog.setCanceledOnTouchOutside(false);				
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog != null)  loadDialog.dismiss();
				try {
					List<Map<String, Object>> returnList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("dataList").toString());
					qaList.addAll(returnList);
					lyListAdapter.notifyDataSetChanged();
					// "View more" stays visible whenever a full page of 5 came back, e.g. exactly
					// 5 items keep it shown, and a following empty page hides it.
					if (returnList != null && returnList.size()>=perPage){
						viewMoreLinear.setVisibility(View.VISIBLE);
					}else{
						viewMoreLinear.setVisibility(View.GONE);
					}
				} catch (Exception e) {e.printStackTrace();
				} 
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if(loadDialog != null) loadDialog.dismiss();
			}			
		});		
	}
	
	/**
	 * Likes a comment; "exist" = "1" means this member already liked it, otherwise the count is
	 * raised locally without reloading.
	 */
	public void addlyzan(final String qaID) {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!checkLogin()) {
			return;
		}		
    	HttpUtil.get("http://www.audioshop.example/app/jly_addzan.action?memberID=" + PreferenceUtil.getString(this, "user_memberid") + "&id=" + qaID, null, 
				new JsonHttpResponseHandler() {	
			private LoadDialog loadDialog = new LoadDialog(AudioPlayerActivity.this);
    		@Override
    		public void onStart() {
    		    super.onStart();
    		    loadDialog.show("加载中...");
			    loadDialog.setCanceledOnTouchOutside(false);
    		}
    		@Override
    		public void onSuccess(JSONObject response) {
    		    super.onSuccess(response);
    		    if(loadDialog != null)  loadDialog.dismiss();
    		    try {
    		    	if ("1".equals(response.get("exist"))) {
    		    		Toast.makeText(AudioPlayerActivity.this, "您已点过", Toast.LENGTH_LONG).show();
    		    	} else {
    		    		Toast.makeText(AudioPlayerActivity.this, "点赞成功", Toast.LENGTH_LONG).show();
		    		    resetQaList(qaID);//点赞后需要验证是否将显示数量加1
    		    	}
    		    } catch (Exception e) { 
    		    	Toast.makeText(AudioPlayerActivity.this, "点赞失败", Toast.LENGTH_LONG).show();	
    		    } 
    		}  
    		@Override  
    		public void onFailure(Throwable arg0, String arg1) {  
    		    super.onFailure(arg0, arg1); 
    		    if(loadDialog != null)  loadDialog.dismiss();
    		}
    	});
	}
	
	/**
	 * Adds one to approveNum on the item with this id, searching the top level and one nested
	 * "qaList" level, then refills qaList and refreshes the adapter.
	 */
	private void resetQaList(String qaId){
		
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> qaMap : qaList) {
			// Every item must have an id and a numeric approveNum; anything else throws, and
			// addlyzan's catch then shows its failure toast.
			if(qaId.equals(qaMap.get("id").toString())) {
				// The new count is stored as an Integer even when it arrived as text, e.g. "7"
				// becomes 8.
				qaMap.put("approveNum", Integer.valueOf(""+qaMap.get("approveNum")) + 1);
			}
			if(qaMap.get("qaList") != null) {
				List<Map<String, Object>> subList = (List<Map<String, Object>>) qaMap.get("qaList");
				List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
				for(Map<String, Object> qaMap2 : subList) {
					if(qaId.equals(qaMap2.get("id").toString())) {
						qaMap2.put("approveNum", Integer.valueOf(""+qaMap2.get("approveNum")) + 1);
					}
					resultList.add(qaMap2);
				}
				// The nested list is replaced by a copy holding the same map objects.
				qaMap.put("qaList", resultList);
			}
			list.add(qaMap);
		}
		qaList.clear();
		qaList.addAll(list);
		lyListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Ringing calls player.callIsComing and a return to idle calls player.callIsDown; off-hook is
	 * ignored, so answering a call leaves whatever state ringing set.
	 */
	private final class  MyPhoneListener  extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String phoneNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				player.callIsDown();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				player.callIsComing();
				break;
			}
		}
	}
}
