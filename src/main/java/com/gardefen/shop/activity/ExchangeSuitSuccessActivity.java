/*
 * Shows the result of a successful redemption. The book id, ggkCode, hasOther flag and BookShelfVo
 * come from the intent sent by ExchangeSuitActivity. Its buttons can go back, open
 * RentOrderActivity, continue to ExchangeSelectActivity with the same book data, or return to
 * MainActivity's tab index "2". When hasOther is "1" it also offers ExchangeByEmailFragment as a
 * dialog for the non-epub attachments.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.gardefen.reader.R;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.fragment.ExchangeByEmailFragment;

public class ExchangeSuitSuccessActivity extends FragmentActivity {
	private String bookId;
	private String hasOther;
	private BookShelfVo pbook;
	private String ggkCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_suit_success);
		
		this.bookId = this.getIntent().getStringExtra("bookID");
		this.hasOther = this.getIntent().getStringExtra("hasOther");
		this.ggkCode = this.getIntent().getStringExtra("ggkCode");
		// Sent as a Serializable BookShelfVo, so it is read back through getExtras and cast; it is
		// only forwarded by the continue button.
		this.pbook = (BookShelfVo) this.getIntent().getExtras().get("book");
		
		LinearLayout backBtn = (LinearLayout) this.findViewById(R.id.LinearLayout_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ExchangeSuitSuccessActivity.this.finish();

				ExchangeSuitSuccessActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,
						R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		LinearLayout joinBtn = (LinearLayout) this.findViewById(R.id.LinearLayout_join);
		joinBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(ExchangeSuitSuccessActivity.this, RentOrderActivity.class);
				startActivity(intent);
				ExchangeSuitSuccessActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
							R.anim.umeng_fb_slide_out_from_left);
				ExchangeSuitSuccessActivity.this.finish();
			}
		});
		
		Button continueBtn = (Button) this.findViewById(R.id.btn_continue);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ExchangeSuitSuccessActivity.this.finish();
				
				Intent intent = new Intent();
				intent.putExtra("bookID", bookId);
				intent.putExtra("ggkCode", ggkCode);
				Bundle bundle = new Bundle();
				bundle.putSerializable("book", pbook);
				intent.putExtras(bundle);
				intent.setClass(ExchangeSuitSuccessActivity.this, ExchangeSelectActivity.class);
				startActivity(intent);
				ExchangeSuitSuccessActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});
		
		Button readBtn = (Button) this.findViewById(R.id.btn_read);
		readBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent=new Intent(ExchangeSuitSuccessActivity.this, MainActivity.class);
				// CLEAR_TOP removes the screens above an existing MainActivity, and index "2"
				// picks its tab.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("index", "2");
				startActivity(intent);
			}
		});
		
		if("1".equals(hasOther)){
			// A null saved state means first creation, so the dialog is shown once. After
			// recreation the FragmentManager restores the dialog itself, and showing another would
			// stack a duplicate, so the restored one is looked up by tag and given bookId again.
			if (savedInstanceState == null) {
				showExchangeDlg();
			} else {
				ExchangeByEmailFragment restored = (ExchangeByEmailFragment) getSupportFragmentManager()
						.findFragmentByTag("exchangeDialog");
				if (restored != null) {
					restored.setBookId(this.bookId);
				}
			}
		}
	}
	
	private void showExchangeDlg() {
		FragmentManager fm = getSupportFragmentManager();
		ExchangeByEmailFragment exchangeDialog = new ExchangeByEmailFragment();
		exchangeDialog.setBookId(this.bookId);
		// The tag must stay the same as the one passed to findFragmentByTag in onCreate, or a
		// restored dialog will not be found.
		exchangeDialog.show(fm, "exchangeDialog");
	}
}
