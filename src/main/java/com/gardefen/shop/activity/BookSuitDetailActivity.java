/*
 * Shows the detail page of a book bundle: onCreate binds views and click handlers, shows the cart
 * count from preferences, then fetches the book named by the "bookId" intent extra over HTTP. A
 * successful response fills the shared book field, draws one row per bundled book and the main
 * book view. The favorite, share and buy handlers all do nothing while book is null. Cart changes
 * are posted as the string "shopcar_changed" on the default EventBus, which this activity also
 * receives to recount the badge. It registers in onCreate and unregisters in onDestroy.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.onekeyshare.OnekeyShare;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.AutoTextView;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookVo;
import com.gardefen.shop.common.ShopCarManager;
import com.gardefen.shop.common.ShopCarVo;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.StringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mob.MobSDK;
import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class BookSuitDetailActivity extends BaseActivity {
	private TextView tab_desc_title;
	private TextView tab_author_title;
	private AutoTextView tab_desc_content;
	private AutoTextView tab_author_content;

	private LinearLayout backView;
	private LinearLayout LinearLayout_buycart;
	private LinearLayout LinearLayout_shoucang;
	private LinearLayout LinearLayout_sharebut;
	private TextView shopcarNumTxt;
	private ImageView collectImgView;
	/**
	 * Null until the detail request succeeds, and set back to null if parsing fails; every handler
	 * that reads it checks for null first.
	 */
	private BookVo book;
	/**
	 * Chooses whether a favorite click removes or adds; set true by a long enough favID or a
	 * successful addFav, and false by removeFav.
	 */
	private boolean isShoucang;
	private Button buy_ebook_button;
	private Button buy_pbook_button;
	/**
	 * Created lazily on the first buy click and reused for later clicks.
	 */
	private ShopCarManager shopcar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booksuit_detail);
		Intent intent = getIntent();
		String bookId = intent.getStringExtra("bookId");

		// Must be paired with the unregister in onDestroy; from here on, string events posted on
		// the default bus reach onEventMainThread.
		EventBus.getDefault().register(this);
		shopcarNumTxt = (TextView) findViewById(R.id.shopcar_num);
		buy_ebook_button = (Button) findViewById(R.id.detail_buyEbook);
		buy_pbook_button = (Button) findViewById(R.id.detail_buyRealbook);

		backView = (LinearLayout) findViewById(R.id.LinearLayout_back);
		collectImgView = (ImageView) findViewById(R.id.img_shoucang);
		LinearLayout_shoucang = (LinearLayout) findViewById(R.id.LinearLayout_shoucang);
		LinearLayout_sharebut = (LinearLayout) findViewById(R.id.LinearLayout_sharebut);
		LinearLayout_buycart = (LinearLayout) findViewById(R.id.LinearLayout_shopcar);

		tab_desc_title = (TextView) findViewById(R.id.tab_desc_title);
		tab_author_title = (TextView) findViewById(R.id.tab_author_title);

		tab_desc_content = (AutoTextView) findViewById(R.id.tab_desc_content);
		tab_author_content = (AutoTextView) findViewById(R.id.tab_author_content);

		isShoucang = false;

		// Handlers are wired before the request starts, so clicks made before the response arrives
		// find book null and return.
		implEvents();
		loadCarNum();
		load(bookId);
	}

	private void load(String bookId) {
		// Without a network the request is never sent, so book stays null and the favorite, share
		// and buy buttons remain inert.
		if (!NetStateUtil.isNetworkAvailable(BookSuitDetailActivity.this)) {
			Toast.makeText(BookSuitDetailActivity.this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://www.shop.example/app/book_getBook.action?type=android&memberID="
				+ PreferenceUtil.getString(BookSuitDetailActivity.this, "user_memberid") + "&bookID="
				+ bookId;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			// Each request gets its own dialog, created with the handler and shown in onStart.
			private LoadDialog loadDialog = new LoadDialog(BookSuitDetailActivity.this);

			@Override
			public void onStart() {
				// called before request is started
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (null != loadDialog)
					loadDialog.dismiss();
				try {
					// getString and getDouble throw when a key is missing, which lands in the
					// catch below and discards the half-filled book.
					JSONObject data = (JSONObject) response.get("results");
					book = new BookVo();
					book.setBookId(data.getString("bookID"));
					book.setTitle(data.getString("bookName"));
					book.setPrice(data.getDouble("price"));
					book.setDisPrice(data.getDouble("disPrice"));
					book.setePrice(data.getDouble("ebookPrice"));
					book.setDiscount(data.getString("discount"));
					book.setPubDate(data.getString("pubDate"));
					book.setAuthor(data.getString("author"));
					book.setAuthorDesc(data.getString("authorDesc"));
					book.setSaleType(data.getString("saleType"));
					book.setSummary(data.getString("summary"));
					book.setFavId(data.getString("favID"));
					book.setCoverImgPath(data.getString("coverImgPath"));
					book.setPubState(data.getString("pubState"));
					book.setIfSelfSale(data.getString("ifSelfSale"));
					book.setSupplier(data.getString("supplierName"));

					// suitList is turned back into text and parsed by flexjson into a list of
					// string maps, one map per bundled book; an empty list skips the row rebuild.
					List<Map<String, String>> list = (List<Map<String, String>>) new JSONDeserializer<List<Map<String, String>>>()
							.deserialize(response.get("suitList").toString());
					if (list != null && list.size() > 0) {
						initSuitListView(list);
					}
					// Runs after the bundle rows, so an exception thrown while filling the views
					// is caught by the same handler.
					initBookView(book);
				} catch (Exception e) {
					e.printStackTrace();
					// Clearing book keeps the favorite, share and buy handlers inert after a
					// failed parse.
					book = null;
					Toast.makeText(BookSuitDetailActivity.this, "加载失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				super.onFailure(e, response);
				if (null != loadDialog)
					loadDialog.dismiss();
			}
		});
	}

	private void initBookView(BookVo book) {
		ImageView coverimg = (ImageView) findViewById(R.id.banner_Img);
		TextView titleTxt = (TextView) findViewById(R.id.bookDetail_bknm);
		TextView authorTxt = (TextView) findViewById(R.id.bookDetail_bkzz);
		TextView priceTxt = (TextView) this.findViewById(R.id.bookDetail_price);
		TextView disPriceTxt = (TextView) this.findViewById(R.id.bookDetail_curPrice);
		TextView ePriceTxt = (TextView) this.findViewById(R.id.bookDetail_ePrice);
		TextView tagView = (TextView) this.findViewById(R.id.book_tag);
		TextView supplierView = (TextView) this.findViewById(R.id.supplier);

		String saleType = book.getSaleType();
		titleTxt.setText(book.getTitle());
		authorTxt.setText(book.getAuthor());

		priceTxt.setText("￥" + book.getPrice());
		// OR-ing the strike-through flag into the current paint flags keeps any flags already set
		// on the list price.
		priceTxt.getPaint().setFlags(priceTxt.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 加删除线

		// saleType "2" shows "暂无"; any other value shows the discounted price in orange plus the
		// discount, e.g. a discount of "8.5" ends the text with "(8.5折)".
		disPriceTxt.setText(Html
				.fromHtml("2".equals(saleType) ? "暂无"
						: "<font color= '#FF7300'>￥"
								+ StringUtil.formatDouble(book.getDisPrice()) + "</font> ("
								+ book.getDiscount() + "折)"));

		String ebookDis = book.getSaleType();
		// saleType "1" shows only the label; otherwise the e-book price and a fixed "(4.0折)" are
		// appended, e.g. ePrice 12.0 gives "电子书价格：￥12.0(4.0折)".
		ePriceTxt.setText("1".equals(ebookDis) ? "电子书价格：" : "电子书价格：￥" + book.getePrice()
				+ "(4.0折)");
		String imgUrl = "http://www.shop.example" + book.getCoverImgPath();
		PicUtil.displayImage(this, imgUrl, coverimg);

		tab_author_content.setText(Html.fromHtml(book.getAuthorDesc()));
		tab_desc_content.setText(Html.fromHtml(book.getSummary()));
		// A favID longer than four characters marks the book as favorited; a shorter or null favID
		// leaves isShoucang unchanged.
		if (book.getFavId() != null && book.getFavId().length() > 4) {
			isShoucang = true;
			collectImgView.setImageResource(R.drawable.book_store_detail_collect2);
		}

		// With pubState "3", saleType "1" disables the e-book button, "2" disables the paper-book
		// button, and any other value keeps both enabled; any other pubState disables both.
		if ("3".equals(book.getPubState())) {
			if ("1".equals(ebookDis)) {
				buy_ebook_button.setEnabled(false);
			} else if ("2".equals(ebookDis)) {
				buy_pbook_button.setEnabled(false);
			}

		} else {
			buy_ebook_button.setEnabled(false);
			buy_pbook_button.setEnabled(false);
		}

		tagView.setVisibility(View.VISIBLE);

		// 非自营图书：显示供应商，隐藏电子书价格和电子书购买按钮
		if ("0".equals(book.getIfSelfSale())) {
			buy_ebook_button.setVisibility(View.GONE);
			supplierView.setVisibility(View.VISIBLE);
			supplierView.setText("供应商："
					+ (book.getSupplier() != null ? book.getSupplier() : ""));
			ePriceTxt.setVisibility(View.GONE);
			this.buy_ebook_button.setVisibility(View.GONE);
			// The tag text is replaced only for non-self-sold books; otherwise the tag shows
			// whatever text its layout gives it.
			tagView.setText("编辑严选");
		}
	}

	/**
	 * 组合图书列表点击打开图书详情
	 * 
	 * @param data
	 */
	private void initSuitListView(List<Map<String, String>> data) {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.booksuit_list);
		// Clearing first keeps a repeated call from stacking a second copy of the rows.
		linearLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		ImageView coverimg;
		TextView titleTxt;
		for (int i = 0; i < data.size(); i++) {
			Map<String, String> item = data.get(i);
			// Inflating against the container without attaching lets the row take its layout
			// params from the parent; it is added explicitly at the end of the loop.
			View view = inflater.inflate(R.layout.suitbook_item, linearLayout, false);
			coverimg = (ImageView) view.findViewById(R.id.book_cover);
			titleTxt = (TextView) view.findViewById(R.id.book_title);

			titleTxt.setText(item.get("bookName"));
			String imgUrl = "http://www.shop.example" + item.get("coverImgPath");
			PicUtil.displayImage(this, imgUrl, coverimg);
			// The bookID is kept as the view tag and read back on click, so one listener shape
			// serves every row without capturing the loop variables.
			view.setTag(item.get("bookID"));
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String bookId = (String) v.getTag();
					Intent detail = new Intent();
					detail.putExtra("bookId", bookId);
					detail.setClass(BookSuitDetailActivity.this, BookDetailActivity.class);
					startActivity(detail);
					overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
							R.anim.umeng_fb_slide_out_from_left);
				}
			});
			linearLayout.addView(view);
		}
	}

	private void implEvents() {
		// Each tab first greys both titles and hides both contents, then highlights its own, so
		// exactly one content pane is visible after a click.
		tab_desc_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetTabAndContent();
				tab_desc_title.setTextColor(getResources().getColor(R.color.black_333333));
				tab_desc_content.setVisibility(View.VISIBLE);
			}
		});
		tab_author_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetTabAndContent();
				tab_author_title.setTextColor(getResources().getColor(R.color.black_333333));
				tab_author_content.setVisibility(View.VISIBLE);
			}
		});
		LinearLayout_buycart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BookSuitDetailActivity.this, ShopCarActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});

		// 收藏事件监听
		LinearLayout_shoucang.setOnClickListener(new View.OnClickListener() {
			// Toggles the favorite: removes it when already favorited, otherwise logs an analytics
			// event with the title and adds it.
			public void onClick(View v) {
				if (book == null) {
					return;
				}
				if (isShoucang) {
					removeFav();
				} else {
					// *友盟统计*start*
					HashMap<String, String> collectData = new HashMap<String, String>();
					collectData.put("bookName", book.getTitle());
					MobclickAgent.onEvent(BookSuitDetailActivity.this, "shoucang", collectData);
					// *友盟统计*end*
					addFav();
				}
			}
		});
		// 分享事件监听
		LinearLayout_sharebut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (book == null) {
					return;
				}
				// The share SDK is initialised before the share dialog is built.
				MobSDK.init(BookSuitDetailActivity.this);
				OnekeyShare oks = new OnekeyShare();
				oks.setTitle(book.getTitle());
				oks.setImageUrl("http://www.shop.example" + book.getCoverImgPath());
				// The summary is HTML, so non-breaking-space entities become two spaces and <br>
				// becomes CRLF; other tags pass through unchanged.
				oks.setText(book.getSummary().replaceAll("&nbsp;", "  ").replaceAll("<br>", "\r\n"));
				oks.setUrl("http://www.shop.example/wap/bookWapAction_bookDetail.action?from=share&bookID="
						+ book.getBookId());
				oks.show(BookSuitDetailActivity.this);
			}
		});
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				BookSuitDetailActivity.this.overridePendingTransition(
						R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		buy_ebook_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (book == null) {
					return;
				}
				// *友盟统计*start*
				HashMap<String, String> collectData = new HashMap<String, String>();
				collectData.put("bookName", book.getTitle());
				MobclickAgent.onEvent(BookSuitDetailActivity.this, "buyEpubBook", collectData);
				// *友盟统计*end*
				if (shopcar == null) {
					shopcar = new ShopCarManager(BookSuitDetailActivity.this);
				}
				// 设置下单类型
				book.setBookType("0");
				// Any result other than "success" is treated as the e-book already being in the
				// cart.
				String reTemp = shopcar.add(book);
				if ("success".equals(reTemp)) {
					// This post reaches onEventMainThread here and any other subscriber, so cart
					// counts elsewhere refresh too.
					EventBus.getDefault().post("shopcar_changed");
					SvoToast.showHint(BookSuitDetailActivity.this, "已添加到购物车", 5);
				} else {
					Toast.makeText(BookSuitDetailActivity.this, "电子书已加入购物", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		buy_pbook_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (book == null) {
					return;
				}
				// *友盟统计*start*
				HashMap<String, String> collectData = new HashMap<String, String>();
				collectData.put("bookName", book.getTitle());
				MobclickAgent.onEvent(BookSuitDetailActivity.this, "buyRealBook", collectData);
				// *友盟统计*end*
				if (shopcar == null) {
					shopcar = new ShopCarManager(BookSuitDetailActivity.this);
				}
				// 设置下单类型
				book.setBookType("1");
				// Unlike the e-book button, a non-success result here shows nothing.
				String reTemp = shopcar.add(book);
				if ("success".equals(reTemp)) {
					EventBus.getDefault().post("shopcar_changed");
					Toast.makeText(BookSuitDetailActivity.this, "已添加到购物车", Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * Returns both tabs to the unselected grey colour with their content hidden; callers then
	 * select one tab.
	 */
	private void resetTabAndContent() {
		tab_desc_title.setTextColor(getResources().getColor(R.color.black_999999));
		tab_author_title.setTextColor(getResources().getColor(R.color.black_999999));
		tab_desc_content.setVisibility(View.GONE);
		tab_author_content.setVisibility(View.GONE);
	}

	/**
	 * Adds the current book to the member's favorites; callers check that book is non-null before
	 * calling it.
	 */
	private void addFav() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://www.shop.example/app/user_addFav.action?memberID="
				+ PreferenceUtil.getString(BookSuitDetailActivity.this, "user_memberid")
				+ "&product_id=" + book.getBookId();
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(BookSuitDetailActivity.this);

			@Override
			public void onStart() {
				// called before request is started
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (null != loadDialog)
					loadDialog.dismiss();
				try {
					// The favorited state is set whenever a response arrives, without inspecting
					// its contents.
					isShoucang = true;
					collectImgView.setImageResource(R.drawable.book_store_detail_collect2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				super.onFailure(e, response);
				// A failed request only closes the dialog, leaving isShoucang and the icon
				// unchanged.
				if (null != loadDialog)
					loadDialog.dismiss();
			}
		});
	}

	/**
	 * Removes the current book from the member's favorites using its bookID; callers check that
	 * book is non-null before calling it.
	 */
	private void removeFav() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://www.shop.example/app/user_removeFavByMem.action?memberID="
				+ PreferenceUtil.getString(BookSuitDetailActivity.this, "user_memberid")
				+ "&bookID=" + book.getBookId();
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(BookSuitDetailActivity.this);

			@Override
			public void onStart() {
				// called before request is started
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (null != loadDialog)
					loadDialog.dismiss();
				try {
					// Reset on any successful response, which also restores the empty favorite
					// icon.
					isShoucang = false;
					collectImgView.setImageResource(R.drawable.book_store_detail_collect);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				super.onFailure(e, response);
				if (null != loadDialog)
					loadDialog.dismiss();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops bus events from reaching this activity once it is destroyed.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The default thread mode runs this on the posting thread; the posts in this activity come
	 * from click handlers.
	 */
	@Subscribe
	public void onEventMainThread(String message) {
		if ("shopcar_changed".equals(message)) {
			loadCarNum();
		}
	}

	/**
	 * Sums getBookNum over the stored cart entries, e.g. entries of 2 and 3 show "5"; a null or
	 * empty stored string shows "0".
	 */
	private void loadCarNum() {
		String shopCarStr = PreferenceUtil.getString(BookSuitDetailActivity.this, Constant.SHOPCAR_KEY);
		int allBookNum = 0;
		if (shopCarStr != null && !"".equals(shopCarStr)) {
			List<ShopCarVo> shopCarBooks = ShopCarManager.jsonToBookList(shopCarStr);
			for (ShopCarVo shopBook : shopCarBooks) {
				Integer num = shopBook.getBookNum();
				allBookNum += num;
			}
		}
		shopcarNumTxt.setText(allBookNum + "");
	}

}
