// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.zlibrary.ui.android.library;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of a crash to the log and to crash.txt in the app's files folder, then
 * hands the crash on to the handler that was installed before the first of these.
 */
public final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Context myContext;
	private final Thread.UncaughtExceptionHandler myNext;

	public UncaughtExceptionHandler(Context context) {
		myContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Installing one more time must not chain to an earlier instance.
		myNext = current instanceof UncaughtExceptionHandler ? ((UncaughtExceptionHandler) current).myNext : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter trace = new StringWriter();
		exception.printStackTrace(new PrintWriter(trace));
		Log.e("Reader", trace.toString());
		try {
			FileOutputStream out = new FileOutputStream(new java.io.File(myContext.getFilesDir(), "crash.txt"));
			try {
				out.write(trace.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// The crash is still passed on below.
		}
		if (myNext != null) {
			myNext.uncaughtException(thread, exception);
		}
	}
}
