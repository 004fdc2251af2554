package com.gardefen.shop.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the player notification's button broadcasts ("prev", "play", "next", "stop") on by action name. */
public class PlayerReceiver extends BroadcastReceiver {

	public interface Message {
		void getMsg(String msg);
	}

	private Message message;

	public void setMessage(Message message) {
		this.message = message;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (message != null && intent != null && intent.getAction() != null) {
			message.getMsg(intent.getAction());
		}
	}
}
