/*
 * Streams audio from a URL through one MediaPlayer and keeps a seek bar, a countdown label, a play
 * button, a loading bar and an ongoing notification in step with it. A Timer posts a message each
 * second to a Handler, which maps the playback position onto the seek bar and counts down a sleep
 * timer that ends in the application's exit(). playNet resets, loads and prepares the stream;
 * onPrepared then starts playback and refreshes the notification, so initNotificationBar must have
 * run first. The setIsStop flag mutes both the ticks and onPrepared, and release() ends the timer
 * and the player.
 */
package com.gardefen.shop.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardefen.platform.base.BaseApplication;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.AudioPlayerActivity;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerUtil implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener {

    /**
     * True only after pause() paused a playing player, so pause() resumes only what it paused
     * itself and not a player that was stopped or finished.
     */
    private boolean pause;
    /**
     * Zero means nothing is saved; callIsDown resumes only when this is above zero, so a call that
     * arrives at position 0 is not resumed.
     */
    private int playPosition;  //电话来时，存储音乐位置
    private RemoteViews contentView;
    /**
     * Set through setIsStop; while true, handler ticks and onPrepared do nothing.
     */
    private boolean isStop = false;

    /**
     * Seconds left on the sleep timer; 0 means off, and each handler tick takes one away.
     */
    private int playTimerLength = 0;

    private Context context;
    private String videoUrl;

    public MediaPlayer mediaPlayer;

    private SeekBar skbProgress;
    private TextView timerTxt;
    private ImageView btnPlay;
    private ProgressBar loadingBar;

    public NotificationManager notManager;
    public Notification notification;

    private Timer mTimer = new Timer();

    /**
     * The activity serves both as the Context for the notification and as the listener told when
     * playback completes.
     */
    public PlayerUtil(SeekBar skb, TextView timer, ImageView btn, ProgressBar load, AudioPlayerActivity audioPlayerActivity) {
        this.skbProgress = skb;
        this.timerTxt = timer;
        this.btnPlay = btn;
        this.loadingBar = load;
        this.context = audioPlayerActivity;
        try {
            // 创建媒体播放组件对象
            mediaPlayer = new MediaPlayer();
            // 设置媒体流类型
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(audioPlayerActivity);
        }catch (Exception e){
            Log.e("mediaPlayer", "error", e);
        }
        // Ticks every 1000 ms from construction until release() on a Timer thread; each tick only
        // posts a message, so all view work happens on the handler's thread.
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * Value is in seconds; because the first tick fires at once, 600 shows "09:59" straight away.
     */
    public void setPlayTimerLength(int playTimerLength) {
        this.playTimerLength = playTimerLength;
    }

    /**
     * playNet reads this URL, so it must be set before play, replay or callIsDown.
     */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * Runs on the Timer's own thread, which is why it only sends a message instead of touching
     * views.
     */
    TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            handleProgress.sendEmptyMessage(0);
        }
    };

    /**
     * Built with no Looper argument, so it handles messages on the thread that constructs this
     * object, which must have a Looper.
     */
    Handler handleProgress = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Once the screen has stopped the player, a tick sent before release() is dropped.
            if(isStop) {
                return;
            }
            // Skipped while the user holds the seek bar, so the thumb is not moved under the
            // finger.
            if(mediaPlayer.isPlaying() && !skbProgress.isPressed()){
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();

                // Guards the division, since the duration can be 0 or negative before it is known.
                if (duration > 0) {
                    // 计算进度（获取进度条最大刻度*当前音乐播放位置 / 当前音乐时长）
                    long pos = skbProgress.getMax() * position / duration;
                    // With a bar max of 100, position 30000 ms and duration 120000 ms, the
                    // progress becomes 25.
                    skbProgress.setProgress((int) pos);
                }
            }
            // Counts down whether or not audio is playing.
            if(playTimerLength > 0) {
                playTimerLength--;
                timerTxt.setText(formatTimer(playTimerLength));
                if(playTimerLength == 0) {
                    BaseApplication.getInstance().exit();
                }
            }
        };
    };

    /**
     * Formats seconds as mm:ss with zero padding: 125 gives "02:05"; minutes over 99 take more
     * digits, so 6000 gives "100:00".
     */
    private String formatTimer(int playTimerLength) {
        String result = "";
        int minute = playTimerLength / 60;
        if(minute < 10) {
            result += "0" + minute;
        }else {
            result += minute;
        }
        int second = playTimerLength % 60;
        if(second < 10) {
            result += ":0" + second;
        }else {
            result += ":" + second;
        }
        return result;
    }

    /**
     * Uses stop() rather than pause(), so resuming needs a full re-prepare through playNet.
     */
    public void callIsComing() {
        if(mediaPlayer.isPlaying()) {
            playPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
        }
    }
    public void callIsDown() {
        if(playPosition > 0) {
            playNet(playPosition);
            playPosition = 0;
        }
    }

    /**
     * Always re-prepares from the start, even if audio is already playing.
     */
    public void play(){
        playNet(0);
    }
    /**
     * Seeks to 0 when playing; otherwise the player has to be prepared again.
     */
    public void replay(){
        if(mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(0);
        }else {
            playNet(0);
        }
    }
    /**
     * Toggles play and pause and returns true when now paused; if the player is neither playing
     * nor paused by this method, it does nothing and returns false.
     */
    public boolean pause(){
        if (mediaPlayer.isPlaying()) {   //判断是否正在播放
            mediaPlayer.pause();                 //暂停
            pause = true;
        }else {
            if(pause) {
                mediaPlayer.start();
                pause = false;
            }
        }
        return pause;
    }
    public void stop(){
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
    }

    // 准备播放完毕
    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepare that finishes after the screen has stopped leaves the player prepared but not
        // started.
        if(!isStop) {
            btnPlay.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            //播放
            if (Build.VERSION.SDK_INT >= 23) {
                // Plays at 1.2x speed on API 23 and up; older versions play at normal speed.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.2f));
            }
            mp.start();
            notifyUpdate();
            Log.e("mediaPlayer", "onPrepared");
        }
    }

    // 该方法是监听网络状态，进行缓冲的变化
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The percent (0–100) is written as is, so it lines up with the bar only when the bar's
        // max is 100.
        skbProgress.setSecondaryProgress(percent);
    }

    /**
     * 开始播放网络音乐
     */
    private void playNet(int pos) {
        try {
            // reset() returns the player to idle so a new source can be set, whatever state it was
            // in; pos is in milliseconds.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.prepare();// 缓冲
            if (pos > 0) {
                mediaPlayer.seekTo(pos);
            }
        }catch (Exception e){
            Log.e("mediaPlayer", "error", e);
            // Shows the play button again and hides the loading bar so the user can retry.
            btnPlay.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the notification or reuses it, showing the loading view until notifyUpdate swaps in
     * the play button.
     */
    public void initNotificationBar(Map<String, Object> resMap, Map<String, Object> userMap) {
        if(notManager == null) {
            notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if(notification == null) {
            notification = new Notification();
        }
        notification.icon = R.drawable.ic_launcher;
        if(contentView == null) {
            contentView = new RemoteViews(context.getPackageName(), R.layout.activity_audio_player_statusbar);
        }
        notification.contentView = contentView;
        contentView.setViewVisibility(R.id.statusbar_play, View.GONE);
        contentView.setViewVisibility(R.id.statusbar_loading, View.VISIBLE);

        Intent playIntent = new Intent("play");//创建Intent
        // Each button broadcasts its own action with request code 0; the different actions keep
        // the three PendingIntents apart.
        PendingIntent playPendIntent = PendingIntent.getBroadcast(context, 0, playIntent, 0);
        contentView.setOnClickPendingIntent(R.id.statusbar_play, playPendIntent);

        Intent nextIntent = new Intent("next");//创建Intent
        PendingIntent nextPendIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
        contentView.setOnClickPendingIntent(R.id.statusbar_next, nextPendIntent);

        Intent stopIntent = new Intent("stop");//创建Intent
        PendingIntent stopPendIntent = PendingIntent.getBroadcast(context, 0, stopIntent, 0);
        contentView.setOnClickPendingIntent(R.id.statusbar_close, stopPendIntent);

        notification.flags = Notification.FLAG_NO_CLEAR;
        // userMap is read only when resMap is non-null; the empty-string join turns a missing
        // value into the text "null".
        if(resMap != null) {
            contentView.setTextViewText(R.id.trackname, ""+resMap.get("title"));
            contentView.setTextViewText(R.id.authorName, ""+userMap.get("authorName"));
        }

        // notifyUpdate uses the same id 10000, so its updates replace this notification.
        notManager.notify(10000, notification);
    }

    public void notifyUpdate() {
        // Relies on contentView and notManager that initNotificationBar created.
        contentView.setViewVisibility(R.id.statusbar_play, View.VISIBLE);
        contentView.setViewVisibility(R.id.statusbar_loading, View.GONE);
        if(mediaPlayer.isPlaying()) {
            contentView.setImageViewResource(R.id.statusbar_play, R.drawable.reader_video_pause);
        }else {
            contentView.setImageViewResource(R.id.statusbar_play, R.drawable.reader_video_play);
        }
        notManager.notify(10000, notification);
    }

    /**
     * Ends the one-second timer and frees the player; the screen calls it when it is destroyed.
     */
    public void release() {
        mTimer.cancel();
        mediaPlayer.release();
    }

    public void setIsStop(boolean isStop) {
        this.isStop = isStop;
    }
}
