// Stand-in for the speech engine SDK's synthesizer (not served by any registry). It makes no
// sound: startSpeaking() "reads" the text at the pace of the "speed" parameter (0-100, default 50,
// about 6 characters a second) and reports to the listener on the main thread: buffer 100 %,
// speak begin, progress in 5 % steps, then onCompleted(null). Stop ends it at once; an
// empty text answers onCompleted with a SpeechError.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

	public static final int ERROR_EMPTY_TEXT = 1;
	private static final int STEPS = 20;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> params = new HashMap<String, String>();
	private SynthesizerListener listener;
	private int length;
	private int step;
	private long stepDelay;
	private boolean speaking;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			step++;
			SynthesizerListener l = listener;
			if (step >= STEPS) {
				speaking = false;
			} else {
				handler.postDelayed(this, stepDelay);
			}
			if (l != null) {
				l.onSpeakProgress(step * 100 / STEPS, 0, length * step / STEPS);
				if (!speaking) {
					l.onCompleted(null);
				}
			}
		}
	};

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
		SpeechSynthesizer s = new SpeechSynthesizer();
		if (initListener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					initListener.onInit(0);
				}
			});
		}
		return s;
	}

	/** key "params" with a null value clears every parameter. */
	public boolean setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			params.clear();
		} else if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		return true;
	}

	public int startSpeaking(String text, final SynthesizerListener l) {
		stopSpeaking();
		listener = l;
		if (text == null || text.trim().length() == 0) {
			post(new Runnable() {
				@Override
				public void run() {
					l.onCompleted(new SpeechError(ERROR_EMPTY_TEXT, "nothing to speak: the text is empty"));
				}
			});
			return ERROR_EMPTY_TEXT;
		}
		length = text.length();
		step = 0;
		stepDelay = Math.max(1, length * millisPerChar() / STEPS);
		speaking = true;
		post(new Runnable() {
			@Override
			public void run() {
				l.onBufferProgress(100, 0, length, null);
				l.onSpeakBegin();
			}
		});
		handler.postDelayed(tick, stepDelay);
		return 0;
	}

	private long millisPerChar() {
		int speed = 50;
		try {
			speed = Integer.parseInt(params.get("speed"));
		} catch (RuntimeException e) {
			// not set or not a number: normal pace
		}
		return 10000L / (Math.max(0, Math.min(speed, 100)) + 10);
	}

	/** Stops at once; the listener hears nothing more about the stopped text. */
	public void stopSpeaking() {
		handler.removeCallbacksAndMessages(null);
		speaking = false;
	}

	public boolean destroy() {
		stopSpeaking();
		listener = null;
		return true;
	}

	private void post(Runnable r) {
		if (listener != null) {
			handler.post(r);
		}
	}
}
