// Stand-in for the e-book engine (a renderer, not served by any registry): a small plain version written from the app's calls.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.shop.common.StudyLogManager;

import java.io.IOException;

import org.geometerplus.android.fbreader.library.SQLiteBooksDatabase;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.library.ZLibrary;
import org.geometerplus.zlibrary.core.sqliteconfig.ZLSQLiteConfig;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

/**
 * The reader's window. Opens the book file named by the intent's "BookPath" extra and shows one
 * page of it in a scrolling text view. A tap on the left third turns back a page, on the right
 * third turns forward, in the middle (or the menu key) opens SettingsPopup, the reader's menu.
 * Back closes the menu, else asks SettingsPopup to exit. Other extras (bookId, ggkCode) are read by
 * SettingsPopup from this activity's intent; with isListen "1" the reader starts reading aloud at
 * once, as the menu's listen button does. The time the reader is open is a study log of type "1"
 * (a book) for bookId.
 */
public final class FBReader extends Activity {
	private FBReaderApp myApp;
	private SettingsPopup mySettings;
	private RelativeLayout myRoot;
	private ScrollView myScroll;
	private TextView myText;
	private float myTouchX;
	private int myShownStart = -1;
	private boolean myListenStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SQLiteBooksDatabase.Instance() == null) {
			new SQLiteBooksDatabase(this, "LIBRARY");
		}
		if (ZLSQLiteConfig.Instance() == null) {
			new ZLSQLiteConfig(this);
		}
		myApp = (FBReaderApp) ZLApplication.Instance();
		if (myApp == null) {
			myApp = new FBReaderApp();
		}
		mySettings = (SettingsPopup) myApp.getPopupById(SettingsPopup.ID);
		if (mySettings == null) {
			mySettings = new SettingsPopup(myApp);
		}
		// A panel left open by an earlier reader window is not open in this one.
		myApp.hideActivePopup();
		myApp.setWindow(this);
		ZLibrary.Instance().setActivity(this);

		myRoot = new RelativeLayout(this);
		myScroll = new ScrollView(this);
		myText = new TextView(this);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		myText.setPadding(padding, padding, padding, padding);
		myText.setLineSpacing(0, 1.3f);
		myText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					myTouchX = event.getX();
				}
				return false;
			}
		});
		myText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTap();
			}
		});
		myScroll.addView(myText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		myScroll.setFillViewport(true);
		myRoot.addView(myScroll, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(myRoot);

		try {
			ZLFile file = ZLFile.createFileByPath(getIntent().getStringExtra("BookPath"));
			if (file == null) {
				throw new IOException("no BookPath");
			}
			myApp.openBook(file);
		} catch (IOException e) {
			Toast.makeText(this, "无法打开图书", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		reset();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
		myApp.setWindow(this);
		ZLibrary.Instance().setActivity(this);
		mySettings.createControlPanel(this, myRoot);
		StudyLogManager.begin(this, "1", getIntent().getStringExtra("bookId"));
		if (!myListenStarted && "1".equals(getIntent().getStringExtra("isListen"))) {
			myListenStarted = true;
			mySettings.runSettings();
			mySettings.voiceView.performClick();
		}
	}

	@Override
	protected void onPause() {
		myApp.storePosition();
		StudyLogManager.end(this, "1", getIntent().getStringExtra("bookId"));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (myApp.getViewWidget() == this) {
			myApp.setWindow(null);
			ZLibrary.Instance().setActivity(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (myApp.getActivePopup() != null) {
				myApp.hideActivePopup();
			} else {
				mySettings.runSettings();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (myApp.getActivePopup() != null) {
			myApp.hideActivePopup();
		} else {
			mySettings.exit();
		}
	}

	private void onTap() {
		int width = myText.getWidth();
		if (myTouchX < width / 3f) {
			startAnimatedScrolling(ZLView.PageIndex.previous, ZLView.Direction.leftToRight, 10);
		} else if (myTouchX > width * 2 / 3f) {
			startAnimatedScrolling(ZLView.PageIndex.next, ZLView.Direction.rightToLeft, 10);
		} else {
			mySettings.runSettings();
		}
	}

	/** Read aloud: the screen stays on while the book is being read. */
	public void setIsListenMode(boolean listen) {
		if (listen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/** Applies the colour profile and font size, then draws the page. */
	public void reset() {
		runOnUiThread(new Runnable() {
			public void run() {
				ZLColor background = myApp.getColorProfile().BackgroundOption.getValue();
				myRoot.setBackgroundColor(Color.rgb(background.Red, background.Green, background.Blue));
				myText.setTextColor(ColorProfile.DAY.equals(myApp.getColorProfileName()) ? Color.parseColor("#333333") : Color.parseColor("#eeeeee"));
				myText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue() / 3f);
				draw();
			}
		});
	}

	/** Draws the page at the text view's position. */
	public void repaint() {
		runOnUiThread(new Runnable() {
			public void run() {
				draw();
			}
		});
	}

	/** Turns a page (if there is one) and slides the new page in from the given side. */
	public void startAnimatedScrolling(ZLView.PageIndex page, final ZLView.Direction direction, final int speed) {
		if (!myApp.getTextView().turnPage(page == ZLView.PageIndex.next)) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				draw();
				int width = myText.getWidth();
				TranslateAnimation animation = new TranslateAnimation(direction == ZLView.Direction.rightToLeft ? width : -width, 0, 0, 0);
				animation.setDuration(3000 / Math.max(1, speed));
				myText.startAnimation(animation);
			}
		});
	}

	private void draw() {
		ZLTextView view = myApp.getTextView();
		ZLTextModel model = view.getModel();
		BookModel book = myApp.Model;
		SpannableStringBuilder page = new SpannableStringBuilder();
		int start = view.getStartCursor().getParagraphIndex();
		if (model != null && book != null) {
			int end = view.getEndParagraph();
			for (int i = start; i <= end; ++i) {
				int from = page.length();
				page.append(model.getParagraphText(i));
				if (book.isTitle(i)) {
					page.setSpan(new StyleSpan(Typeface.BOLD), from, page.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					page.setSpan(new RelativeSizeSpan(1.2f), from, page.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (view.isHighlighted(i)) {
					page.setSpan(new BackgroundColorSpan(0x6633b5e5), from, page.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (i < end) {
					page.append("\n\n");
				}
			}
		}
		myText.setText(page);
		if (start != myShownStart) {
			myShownStart = start;
			myScroll.scrollTo(0, 0);
		}
		myApp.onRepaint();
	}
}
