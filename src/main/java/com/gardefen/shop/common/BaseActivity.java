package com.gardefen.shop.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.gardefen.reader.R;
import com.gardefen.shop.activity.MainActivity;

/**
 * Base of the app's screens. Detail screens with a bottom tab bar (R.id.bottom_main_bar) hide and
 * show it while scrolling and keep its state in isBottomShow. An AppCompatActivity: the video
 * player (JCVideoPlayer) sets the orientation and action bar of its screen through one.
 */
public class BaseActivity extends AppCompatActivity {

	/** Whether the bottom tab bar is shown; screens update it as they hide or show the bar. */
	protected boolean isBottomShow = true;

	/**
	 * Makes the children of the activity's bottom bar (R.id.bottom_main_bar) tabs of the main
	 * screen: the child at position i opens MainActivity with "index" i (0 find, 1 book types,
	 * 2 my study, 3 exchange, 4 mine), closing the screens above it.
	 */
	protected void initBottomViewClickListener(final Activity activity) {
		View bar = activity.findViewById(R.id.bottom_main_bar);
		if (!(bar instanceof ViewGroup)) {
			return;
		}
		ViewGroup group = (ViewGroup) bar;
		for (int i = 0; i < group.getChildCount(); i++) {
			final String index = String.valueOf(i);
			group.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, MainActivity.class);
					intent.putExtra("index", index);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					activity.finish();
				}
			});
		}
	}
}
