package com.gardefen.shop.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.BookVo;
import com.gardefen.shop.common.ShopCarManager;
import com.gardefen.shop.common.ShopCarVo;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.StringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 图书详情：封面、书名、作者、价格、简介，可查看目录、评论、大图，加入购物车和试读
 */
public class BookDetailActivity extends BaseActivity {
	private String bookId;
	private BookVo book;
	private ShopCarManager shopcar;
	private Button buyEbookBtn;
	private Button buyPbookBtn;
	private Button readBtn;
	private TextView shopcarNumTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail);
		bookId = getIntent().getStringExtra("bookId");

		buyEbookBtn = (Button) findViewById(R.id.detail_buyEbook);
		buyPbookBtn = (Button) findViewById(R.id.detail_buyRealbook);
		readBtn = (Button) findViewById(R.id.detail_read);
		shopcarNumTxt = (TextView) findViewById(R.id.shopcar_num);

		implEvents();
		load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadCarNum();
	}

	private void load() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://www.shop.example/app/book_getBook.action?type=android&memberID="
				+ PreferenceUtil.getString(this, "user_memberid") + "&bookID=" + bookId;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(BookDetailActivity.this);

			@Override
			public void onStart() {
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
					Object errMsg = response.opt("err_msg");
					if (errMsg != null && !"success".equals(errMsg)) {
						Toast.makeText(BookDetailActivity.this, errMsg.toString(), Toast.LENGTH_LONG).show();
						return;
					}
					JSONObject data = (JSONObject) response.get("results");
					BookVo vo = new BookVo();
					vo.setBookId(data.getString("bookID"));
					vo.setTitle(data.getString("bookName"));
					vo.setPrice(data.optDouble("price", 0));
					vo.setDisPrice(data.optDouble("disPrice", 0));
					vo.setePrice(data.optDouble("ebookPrice", 0));
					vo.setDiscount(data.optString("discount"));
					vo.setPubDate(data.optString("pubDate"));
					vo.setAuthor(data.optString("author"));
					vo.setSaleType(data.optString("saleType"));
					vo.setSummary(data.optString("summary"));
					vo.setCoverImgPath(data.optString("coverImgPath"));
					vo.setPubState(data.optString("pubState"));
					vo.setIfSelfSale(data.optString("ifSelfSale"));
					book = vo;
					initBookView(book);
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

	private void initBookView(BookVo book) {
		ImageView coverImg = (ImageView) findViewById(R.id.book_cover);
		TextView titleTxt = (TextView) findViewById(R.id.bookDetail_bknm);
		TextView authorTxt = (TextView) findViewById(R.id.bookDetail_bkzz);
		TextView priceTxt = (TextView) findViewById(R.id.bookDetail_price);
		TextView disPriceTxt = (TextView) findViewById(R.id.bookDetail_curPrice);
		TextView ePriceTxt = (TextView) findViewById(R.id.bookDetail_ePrice);
		TextView summaryTxt = (TextView) findViewById(R.id.bookDetail_summary);

		String saleType = book.getSaleType();
		PicUtil.displayImage(this, "http://www.shop.example" + book.getCoverImgPath(), coverImg);
		titleTxt.setText(book.getTitle());
		authorTxt.setText(book.getAuthor());
		priceTxt.setText("￥" + book.getPrice());
		priceTxt.getPaint().setFlags(priceTxt.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 加删除线
		// saleType "1" 只售纸质书，"2" 只售电子书
		disPriceTxt.setText("2".equals(saleType) ? "纸质书价格：暂无"
				: "纸质书价格：￥" + StringUtil.formatDouble(book.getDisPrice()) + " (" + book.getDiscount() + "折)");
		ePriceTxt.setText("1".equals(saleType) ? "电子书价格：暂无" : "电子书价格：￥" + book.getePrice());
		summaryTxt.setText(Html.fromHtml(book.getSummary()));

		buyEbookBtn.setEnabled("3".equals(book.getPubState()) && !"1".equals(saleType));
		buyPbookBtn.setEnabled("3".equals(book.getPubState()) && !"2".equals(saleType));
		readBtn.setEnabled(!"1".equals(saleType));
		// 非自营图书不售电子书
		if ("0".equals(book.getIfSelfSale())) {
			buyEbookBtn.setVisibility(View.GONE);
			ePriceTxt.setVisibility(View.GONE);
		}
	}

	private void implEvents() {
		((LinearLayout) findViewById(R.id.LinearLayout_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		findViewById(R.id.book_cover).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (book == null)
					return;
				Intent intent = new Intent();
				intent.putExtra("bigImgUrl", book.getCoverImgPath());
				intent.setClass(BookDetailActivity.this, BookImageActivity.class);
				open(intent);
			}
		});
		findViewById(R.id.detail_catalog).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("bookID", bookId);
				intent.setClass(BookDetailActivity.this, BookCatalogListActivity.class);
				open(intent);
			}
		});
		findViewById(R.id.detail_comments).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("bookId", bookId);
				intent.setClass(BookDetailActivity.this, BookCommentsActivity.class);
				open(intent);
			}
		});
		findViewById(R.id.LinearLayout_shopcar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BookDetailActivity.this, ShopCarActivity.class);
				open(intent);
			}
		});
		buyEbookBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addToShopCar("0");
			}
		});
		buyPbookBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addToShopCar("1");
			}
		});
		readBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tryRead();
			}
		});
	}

	private void open(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
	}

	/**
	 * 加入购物车
	 * @param bookType "0" 电子书，"1" 纸质书
	 */
	private void addToShopCar(String bookType) {
		if (book == null)
			return;
		if (shopcar == null) {
			shopcar = new ShopCarManager(this);
		}
		book.setBookType(bookType);
		if ("success".equals(shopcar.add(book))) {
			EventBus.getDefault().post("shopcar_changed");
			SvoToast.showHint(this, "已添加到购物车", 5);
			loadCarNum();
		} else {
			Toast.makeText(this, "该书已在购物车中", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 阅读：书架上已有此书时打开书架上的那本，否则将试读本放上书架并打开（本地没有时先下载）
	 */
	private void tryRead() {
		if (book == null)
			return;
		List<BookShelfVo> shelf = BookShelfManager.jsonToBookList(PreferenceUtil.getString(this, Constant.BOOKSHELF_KEY));
		if (shelf == null) {
			shelf = new ArrayList<BookShelfVo>();
		}
		BookShelfVo vo = findOnShelf(shelf, book.getBookId());
		if (vo == null) {
			vo = new BookShelfVo();
			vo.setId(book.getBookId());
			vo.setName(book.getTitle());
			vo.setImgurl(book.getCoverImgPath());
			vo.setIsTryRead("1");
			vo.setType("f");
			BookShelfManager.addBookToShelf(shelf, vo);
			PreferenceUtil.putString(this, Constant.BOOKSHELF_KEY, BookShelfManager.bookListToJson(shelf));
			EventBus.getDefault().post("bookshelf_reload");
		}
		BookShelfManager.openBook(this, vo, "0");
	}

	private static BookShelfVo findOnShelf(List<BookShelfVo> shelf, String id) {
		for (BookShelfVo vo : shelf) {
			if ("f".equals(vo.getType())) {
				if (id.equals(vo.getId()))
					return vo;
			} else if (vo.getSubList() != null) {
				BookShelfVo found = findOnShelf(vo.getSubList(), id);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private void loadCarNum() {
		String shopCarStr = PreferenceUtil.getString(this, Constant.SHOPCAR_KEY);
		int allBookNum = 0;
		if (shopCarStr != null && !"".equals(shopCarStr)) {
			List<ShopCarVo> shopCarBooks = ShopCarManager.jsonToBookList(shopCarStr);
			if (shopCarBooks != null) {
				for (ShopCarVo shopBook : shopCarBooks) {
					allBookNum += shopBook.getBookNum();
				}
			}
		}
		shopcarNumTxt.setText(allBookNum + "");
	}
}
