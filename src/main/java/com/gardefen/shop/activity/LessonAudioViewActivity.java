/*
 * Shows the detail page for one audio lesson, fetched by the "id" extra, along with its chapter
 * catalog and related tools, books, lessons and articles. onCreate finds the views and binds each
 * list view to an adapter over a field list, then calls load. load fills videoMap and the lists in
 * place, refreshes the adapters and chains into loadArticleList for the articles in the same sort.
 * Playing, buying, following the author and collecting all read videoMap, so they only work after
 * load succeeds. The last three also need network and login.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.PicUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.ArticleListAdapter;
import com.gardefen.shop.adapter.BookListAdapter;
import com.gardefen.shop.adapter.LessonCataListAdapter;
import com.gardefen.shop.adapter.LessonList2Adapter;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CustomScrollView;
import com.gardefen.shop.common.ExpandListView;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.SerializableMap;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the custom scroll view's callbacks, so the scroller can tell this page when to hide
 * or show the bottom bar and the back-to-top button.
 */
public class LessonAudioViewActivity extends BaseActivity implements CustomScrollView.OnSrcollDireChanged  {
	private LinearLayout reload_batch;
	private ImageView play_all;
	
	private ImageView coverimgView;
	private TextView videoNameTxt;
	private TextView videoDescTxt;
	private TextView playNumTxt;
	private TextView authorTxt;
	private TextView authorDescTxt;
	private ImageView phoneImg;
	private TextView collectBtnTxt;
	private TextView joinAttenTxt;
	private Button button_buy;
	
	private TextView cata_title;
	private TextView desc_title;
	private LinearLayout rel_lesson_title;
	private LinearLayout rel_book_title;
	private LinearLayout rel_tool_title;
	private TextView rel_freeread_title;
	
	private CustomScrollView detail_scroller;
	private Button toTopBtn;
	LinearLayout mBottomView;
	
	private LessonCataListAdapter lessonCataAdapter;
	
	private LessonList2Adapter lessonListAdapter;
	private ToolsListAdapter toolListAdapter;
	private BookListAdapter bookListAdapter;
	private ArticleListAdapter articleListAdapter;
	
	/**
	 * Lesson record parsed from the "video" key of the load response. It stays null until that
	 * request succeeds, which is why some click handlers return early when it is null.
	 */
	private Map<String, Object> videoMap;
	/**
	 * Chapter list that backs lessonCataAdapter and is handed to the player. It is cleared and
	 * refilled in place rather than replaced, so the adapter keeps reading the same list object.
	 */
	private List<Map<String,Object>> videoCataList = new ArrayList<Map<String,Object>>();
	/**
	 * The four related lists follow the same in-place rule: each adapter built in onCreate holds
	 * one of these lists, and the network callbacks clear and addAll into them.
	 */
	private List<Map<String, Object>> relArticleList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> relBookList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> relLessonList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> relToolList = new ArrayList<Map<String, Object>>();
	
	private ExtendGridView lessonsGridView;
	private ExpandListView articlesGridView;
	private ExtendGridView booksGridView;
	private ExtendGridView toolsGridView;
	/**
	 * First child of detail_scroller, whose measured height doOnBorderListener compares against
	 * the scroll position to detect the bottom.
	 */
	private View contentView;


  /**
   * Wires every view before calling load at the end. The adapters must exist by the time the load
   * callbacks call notifyDataSetChanged on them.
   */
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_lessonaudio_view);
    
    coverimgView = (ImageView) findViewById(R.id.coverimg);
    videoNameTxt = (TextView) findViewById(R.id.name);
    videoDescTxt = (TextView) findViewById(R.id.videoDesc);
    playNumTxt = (TextView) findViewById(R.id.playNum);
    authorTxt = (TextView) findViewById(R.id.author);
    authorDescTxt = (TextView) findViewById(R.id.authorDesc);
    phoneImg = (ImageView) findViewById(R.id.phoneImg);
    
    play_all = (ImageView) findViewById(R.id.play_all);
    
    button_buy = (Button) findViewById(R.id.button_buy);
    button_buy.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Creates an order and moves to payment; see submitOrder for the network and login
			// checks.
			submitOrder();
		}
    });
    
    LinearLayout backBtn = (LinearLayout) findViewById(R.id.LinearLayout_back);
    backBtn.setOnClickListener(new OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			finish();
  			// The slide-out transition must be set right after finish() to replace the default
  			// close animation.
  			overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,R.anim.umeng_fb_slide_out_from_right);
  		}
    });
    
    collectBtnTxt = (TextView) findViewById(R.id.joinCollectTxt);
    LinearLayout collectBtn = (LinearLayout) findViewById(R.id.join_collect);
    collectBtn.setOnClickListener(new OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			addOrRemoveCollect();
  		}
    });
    
    joinAttenTxt = (TextView) findViewById(R.id.joinAttenTxt);
    LinearLayout attenBtn = (LinearLayout) findViewById(R.id.join_atten);
    attenBtn.setOnClickListener(new OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			addAttend();
  		}
    });
    
    detail_scroller = (CustomScrollView) findViewById(R.id.detail_scroller);
    detail_scroller.setOnSrcollDireChanged(this);
    mBottomView = (LinearLayout) findViewById(R.id.bottom_main_bar);
    initBottomViewClickListener(this);
    
    // Taken once here, after setContentView, so the scroller's child already exists.
    if (contentView == null) {
		contentView = detail_scroller.getChildAt(0);
	}
    
    toTopBtn = (Button) findViewById(R.id.top_btn);
    toTopBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The scroll is posted to the scroller's queue rather than run now; the button is
			// hidden at once without waiting for the scroll.
			detail_scroller.post(new Runnable() {
				@Override
				public void run() {
					detail_scroller.fullScroll(View.FOCUS_UP);
				}
			});
			toTopBtn.setVisibility(View.GONE);
		}
	});
    
    LinearLayout authorLinear = (LinearLayout) findViewById(R.id.linear_author);
    authorLinear.setOnClickListener(new OnClickListener() {
    	@Override
		public void onClick(View v) {
    		// Before load completes there is no author to open, so the tap is ignored. An empty or
    		// missing "author" value is ignored too.
    		if (videoMap == null)
    			return;
    		String authorID = (String) videoMap.get("author");
    		if(authorID != null && !"".equals(authorID)){
	    		Intent intent = new Intent();
				intent.putExtra("id", authorID);
				intent.setClass(LessonAudioViewActivity.this, ExpertViewActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
    		}
		}
	});
    
    // Starts playback from the first chapter. The lesson record, the whole catalog and the start
    // index travel together in a SerializableMap under the "param" key.
    play_all.setOnClickListener(new OnClickListener() {
    	@Override
		public void onClick(View v) {
    		Intent intent = new Intent();
			SerializableMap readerParams = new SerializableMap();
			Map<String,Object> dataMap = new HashMap<String, Object>();
			dataMap.put("videoMap", videoMap);
			dataMap.put("videoList", videoCataList);
			// Index 0 means the first entry of videoCataList; the catalog item handler below
			// passes the tapped position instead.
			dataMap.put("currentIndex", 0);
			readerParams.setMap(dataMap);
			Bundle bundle = new Bundle();
			bundle.putSerializable("param", readerParams);
			intent.putExtras(bundle);
			intent.setClass(LessonAudioViewActivity.this, AudioPlayerActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
		}
	});
    
    initTabClickListener();
    
    ExtendGridView listView = (ExtendGridView) findViewById(R.id.video_list);
    listView.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Intent intent = new Intent();
			SerializableMap readerParams = new SerializableMap();
			Map<String,Object> dataMap = new HashMap<String, Object>();
			dataMap.put("videoMap", videoMap);
			dataMap.put("videoList", videoCataList);
			dataMap.put("currentIndex", position);
			readerParams.setMap(dataMap);
			Bundle bundle = new Bundle();
			bundle.putSerializable("param", readerParams);
			intent.putExtras(bundle);
			intent.setClass(LessonAudioViewActivity.this, AudioPlayerActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
		}
    });
    // The adapter is given the field list itself, so later clear/addAll calls on videoCataList
    // show up after notifyDataSetChanged.
    lessonCataAdapter = new LessonCataListAdapter(this, videoCataList);
    listView.setAdapter(lessonCataAdapter);
    
    reload_batch = (LinearLayout) findViewById(R.id.reload_batch);
    // Re-requests articles for the lesson's sortID. Nothing happens if the lesson has not loaded
    // yet.
    reload_batch.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (videoMap == null)
				return;
			String sortId = (String) videoMap.get("sortID");
			loadArticleList(sortId);
		}
	});
    
    articlesGridView = (ExpandListView) findViewById(R.id.articleListGridView);
    articleListAdapter = new ArticleListAdapter(this, relArticleList);
    articlesGridView.setAdapter(articleListAdapter);
    articlesGridView.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Map<String,Object> articleMap = relArticleList.get(position);
			// Article rows carry their id under "articleID"; openTo passes it on as the "id"
			// extra.
			openTo("article", (String) articleMap.get("articleID"));
		}
    });
    
    booksGridView = (ExtendGridView) findViewById(R.id.bookListGridView);
    bookListAdapter = new BookListAdapter(this, relBookList);
    booksGridView.setAdapter(bookListAdapter);
    booksGridView.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Map<String,Object> bookMap = relBookList.get(position);
			// A book row with ifSuit equal to "1" opens the suit detail screen. Any other value,
			// including a missing one, opens the single-book screen.
			if("1".equals(bookMap.get("ifSuit"))){
				openTo("suitbook", (String) bookMap.get("bookID"));
			}else{
				openTo("book", (String) bookMap.get("bookID"));
			}
		}
    });
    
    lessonsGridView = (ExtendGridView) findViewById(R.id.lessonListGridView);
    lessonListAdapter = new LessonList2Adapter(this, relLessonList);
    lessonsGridView.setAdapter(lessonListAdapter);
    lessonsGridView.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Map<String,Object> lessonMap = relLessonList.get(position);
			// The row's own "type" value chooses the destination, so related lessons can open as
			// audio or video pages. A type openTo does not know leads nowhere.
			openTo((String) lessonMap.get("type"), (String) lessonMap.get("videoId"));
		}
    });
    
    toolsGridView = (ExtendGridView) findViewById(R.id.toolListGridView);
    toolListAdapter = new ToolsListAdapter(this, relToolList);
    // Unlike the other adapters, the tool adapter is also handed this activity as its container.
    toolListAdapter.setContainer(this);
    toolsGridView.setAdapter(toolListAdapter);
    toolsGridView.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Map<String,Object> toolMap = relToolList.get(position);
			openTo("tool", (String) toolMap.get("affixID"));
		}
    });
    
    Intent intent = getIntent();
	// The lesson id comes from the launching intent and goes straight into the load URL.
	String id = intent.getStringExtra("id");
	load(id);
  }
  
  @Override
	public void onSrcollUp(){
		isBottomShow = false;
		mBottomView.animate().translationY(mBottomView.getHeight());
		mBottomView.setVisibility(View.GONE);
	}
	
	@Override
	public void onSrollDown() {
		isBottomShow = true;
		mBottomView.setVisibility(View.VISIBLE);
		mBottomView.animate().translationY(0);
	}
	
	@Override
	public void onScroll(int l) {
		if (detail_scroller.getScrollY() <= 30) {
			toTopBtn.setVisibility(View.GONE);
		} else if (detail_scroller.getScrollY() > 30) {
			toTopBtn.setVisibility(View.VISIBLE);
		}
	}
  
	/**
	 * Fetches articles in the given sort and replaces relArticleList. The reload button is shown
	 * only when at least one article came back.
	 */
	private void loadArticleList( String sortID) {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// sortID and the stored member id are joined into the query string as they are, without
		// encoding; a null sortID becomes the text "null".
		String httpUrl = "http://www.shop.example/app/jrecom_getArticleListBySort.action?memberID="
				+ PreferenceUtil.getString(this, "user_memberid") + "&sortID=" + sortID;
		HttpUtil.get(httpUrl, null, new JsonHttpResponseHandler() {
			// Each request gets its own dialog, shown in onStart and dismissed on success or
			// failure. Touching outside the dialog cannot close it while the request runs.
			private LoadDialog loadDialog = new LoadDialog(
					LessonAudioViewActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject responseJson) {
				super.onSuccess(responseJson);
				if (loadDialog != null)
					loadDialog.dismiss();
				try {
					// A missing "dataList" key makes get throw. The empty catch then leaves the
					// old list and the reload button as they were.
					List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(responseJson.get("dataList").toString());
					relArticleList.clear();
					relArticleList.addAll(dataList);
					articleListAdapter.notifyDataSetChanged();
					// An empty result hides the reload control, so the user cannot keep asking for
					// a sort that has nothing in it.
					if(dataList.size() == 0){
						reload_batch.setVisibility(View.GONE);
					}else{
						reload_batch.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null)
					loadDialog.dismiss();
			}
		});
	}
  
  /**
   * Shows the back-to-top button at the bottom edge, or anywhere past 30 pixels. Example: content
   * height 2000, scrollY 1300 and view height 700 give 2000 <= 2000, so it counts as the bottom.
   * At scrollY 0 nothing changes.
   */
  private void doOnBorderListener() {
		// 底部
		if (contentView != null && contentView.getMeasuredHeight() <= detail_scroller.getScrollY() + detail_scroller.getHeight()) {
			toTopBtn.setVisibility(View.VISIBLE);
		} else if (detail_scroller.getScrollY() == 0) { // 顶部
		} else {
			if (detail_scroller.getScrollY() > 30) {
				toTopBtn.setVisibility(View.VISIBLE);
			}
		}
	}
  
  /**
   * Each of the six tabs scrolls the page so that its section header sits at the top, then shows
   * the back-to-top button.
   */
  private void initTabClickListener(){
	  RadioButton cata_tab = (RadioButton) findViewById(R.id.tab_catalog);
	  RadioButton desc_tab = (RadioButton) findViewById(R.id.tab_desc);
	  RadioButton lesson_tab = (RadioButton) findViewById(R.id.tab_lesson);
	  RadioButton book_tab = (RadioButton) findViewById(R.id.tab_book);
	  RadioButton tool_tab = (RadioButton) findViewById(R.id.tab_tool);
	  RadioButton freeread_tab = (RadioButton) findViewById(R.id.tab_freeread);
	  
	  cata_title = (TextView) findViewById(R.id.cata_title);
	  desc_title = (TextView) findViewById(R.id.desc_title);
	  rel_lesson_title = (LinearLayout) findViewById(R.id.linear_lesson);
	  rel_book_title = (LinearLayout) findViewById(R.id.linear_book);
	  rel_tool_title = (LinearLayout) findViewById(R.id.linear_tool);
	  rel_freeread_title = (TextView) findViewById(R.id.rel_freeread_title);
	  cata_tab.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The scroll is posted to the main thread's queue, so it runs after the current click
			// has been handled and uses the header's layout position at that moment.
			new Handler().post(new Runnable() {
                @Override
                public void run() {
                	if(detail_scroller==null) 
                		return;
                	// getTop is the header's offset inside its parent. It matches the scroll
                	// offset only when the header is a direct child of the scroller's content.
                	detail_scroller.scrollTo(0,cata_title.getTop());
                	toTopBtn.setVisibility(View.VISIBLE);
                }
            });
		}  
	  });
	  
	  desc_tab.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			new Handler().post(new Runnable() {
                @Override
                public void run() {
                	if(detail_scroller==null) 
                		return;
                	detail_scroller.scrollTo(0,desc_title.getTop());
                	toTopBtn.setVisibility(View.VISIBLE);
                }
            });
		}
	  });
	  
	  lesson_tab.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			new Handler().post(new Runnable() {
                @Override
                public void run() {
                	if(detail_scroller==null) 
                		return;
                	detail_scroller.scrollTo(0,rel_lesson_title.getTop());
                	toTopBtn.setVisibility(View.VISIBLE);
                }
            });
		}
	  });
	  
	  book_tab.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			new Handler().post(new Runnable() {
                @Override
                public void run() {
                	if(detail_scroller==null) 
                		return;
                	detail_scroller.scrollTo(0,rel_book_title.getTop());
                	toTopBtn.setVisibility(View.VISIBLE);
                }
            });
		}
	  });
	  
	  tool_tab.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			new Handler().post(new Runnable() {
                @Override
                public void run() {
                	if(detail_scroller==null) 
                		return;
                	detail_scroller.scrollTo(0,rel_tool_title.getTop());
                	toTopBtn.setVisibility(View.VISIBLE);
                }
            });
		}
	  });
	  
	  freeread_tab.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			new Handler().post(new Runnable() {
                @Override
                public void run() {
                	if(detail_scroller==null) 
                		return;
                	detail_scroller.scrollTo(0,rel_freeread_title.getTop());
                	toTopBtn.setVisibility(View.VISIBLE);
                }
            });
		}
	  });
  }
  
  @Override
	public void onDestroy() { 
		super.onDestroy(); 
	} 
  
  /**
   * Requests the lesson by id and fills the page from one response: "video" for the header,
   * "dataList" for the catalog, plus "toolList", "bookList" and "videoList" for the related
   * sections. It then starts the article request.
   */
  private void load(String id) {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String httpUrl = "http://www.shop.example/app/jvideo_getVideo.action?type=android&memberID="
				+ PreferenceUtil.getString(this, "user_memberid") + "&id=" + id;
		HttpUtil.get(httpUrl, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(
					LessonAudioViewActivity.this);

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject responseJson) {
				super.onSuccess(responseJson);
				if (loadDialog != null)
					loadDialog.dismiss();
				try {
					// The steps in this block run in order. An exception at any step, such as a
					// missing key making get throw, skips every step after it, including the
					// article request.
					videoMap = new JSONDeserializer<Map<String, Object>>().deserialize(responseJson.get("video").toString());
					List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(responseJson.get("dataList").toString());
					videoCataList.clear();
					videoCataList.addAll(dataList);
					// -1 clears any highlighted chapter, since the refilled catalog may not match
					// the old positions.
					lessonCataAdapter.setSelectedIndex(-1);
					lessonCataAdapter.notifyDataSetChanged();
					
					// The header is filled before the related lists, so an exception while filling
					// it also leaves those lists untouched.
					initBaseInfo(videoMap);
					
					relToolList.clear();
					// The tool, book and lesson lists are always cleared. They are refilled only
					// when the value is present and its text is neither "null" nor "[]", so a JSON
					// null or an empty array leaves an empty section.
					if(responseJson.get("toolList")!=null && !"null".equals(responseJson.get("toolList").toString()) && !"[]".equals(responseJson.get("toolList").toString())){
						List<Map<String, Object>> relToolList1 = new JSONDeserializer<List<Map<String, Object>>>().deserialize(responseJson.get("toolList").toString());
						relToolList.addAll(relToolList1);
					}
					toolListAdapter.notifyDataSetChanged();
					relBookList.clear();
					if(responseJson.get("bookList")!=null && !"null".equals(responseJson.get("bookList").toString()) && !"[]".equals(responseJson.get("bookList").toString())){
						List<Map<String, Object>> relBookList1 = new JSONDeserializer<List<Map<String, Object>>>().deserialize(responseJson.get("bookList").toString());
						relBookList.addAll(relBookList1);
					}
					bookListAdapter.notifyDataSetChanged();
					relLessonList.clear();
					if(responseJson.get("videoList")!=null && !"null".equals(responseJson.get("videoList").toString()) && !"[]".equals(responseJson.get("videoList").toString())){
						List<Map<String, Object>> relLessonList1 = new JSONDeserializer<List<Map<String, Object>>>().deserialize(responseJson.get("videoList").toString());
						relLessonList.addAll(relLessonList1);
					}
					lessonListAdapter.notifyDataSetChanged();
					
					// Article loading is chained here because it needs the sortID that only this
					// response provides.
					String sortId = (String) videoMap.get("sortID");
					loadArticleList(sortId);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null)
					loadDialog.dismiss();
			}
		});
	}
  
  /**
   * Fills the header from the lesson record. The cover URL is the host, then coverPath, "/", the
   * id and ".jpg": coverPath "/c" with id "7" gives host + "/c/7.jpg".
   */
  private void initBaseInfo(Map<String, Object> obj){
	  PicUtil.displayImage(this, "http://www.shop.example" + obj.get("coverPath")
				+ "/"+obj.get("id") + ".jpg", coverimgView);
	  videoNameTxt.setText((String) obj.get("name"));
	  videoDescTxt.setText((String) obj.get("videoDesc"));
	  playNumTxt.setText("播放  " + obj.get("playNumStr"));
	  authorTxt.setText((String) obj.get("authorName"));
	  authorDescTxt.setText((String) obj.get("authorDesc"));
	  // Buying is offered only for a payable lesson ("1") with a price above zero. Price "19.9"
	  // shows the button labelled with that price; "0" hides it. A price that is not a number
	  // throws, and load's catch stops the remaining steps.
	  if("1".equals(obj.get("isPayable")) && obj.get("price") != null && Double.valueOf(""+obj.get("price")) > 0){
		  button_buy.setVisibility(View.VISIBLE);
		  button_buy.setText("¥" + obj.get("price") + "  立即购买");
	  }else{
		  button_buy.setVisibility(View.GONE);
	  }
	  
	  // Only the followed state changes the label here; otherwise the text from the layout stays.
	  if("1".equals(obj.get("isFocus"))){
		  joinAttenTxt.setText("— 关注");
	  }
	  
	  PicUtil.displayImage(this, "http://www.shop.example"+obj.get("phonePath"), phoneImg);
  }
  
  /**
   * Requests an order for this lesson after the network and login checks. On success it opens the
   * pay screen with the lesson and order, then closes this page.
   */
  private void submitOrder() {
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if (!checkLogin()) {
			return;
		}
		String httpUrl = "http://www.shop.example/app/jvideo_submitOrder.action?memberID="
				+ PreferenceUtil.getString(this, "user_memberid") + "&type=lesson&id=" + videoMap.get("id");
		HttpUtil.get(httpUrl, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(
					LessonAudioViewActivity.this);

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null)
					loadDialog.dismiss();
				try {
					// Only an err_msg of exactly "success" counts. Any other value shows a failure
					// toast, and an exception while parsing the order is silently dropped.
					if("success".equals(response.get("err_msg"))){
						Map<String,Object> order = new JSONDeserializer<Map<String, Object>>().deserialize(response.get("order").toString());
						Intent intent = new Intent();
						SerializableMap param = new SerializableMap();
						Map<String,Object> dataMap = new HashMap<String, Object>();
						dataMap.put("videoMap", videoMap);
						dataMap.put("orderMap", order);
						param.setMap(dataMap);
						Bundle bundle = new Bundle();
						bundle.putSerializable("param", param);
						intent.putExtras(bundle);
						intent.setClass(LessonAudioViewActivity.this, LessonPayActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
						// This page finishes after starting payment, so going back from the pay
						// screen does not return here.
						finish();
					}else{
						Toast.makeText(LessonAudioViewActivity.this, "订单提交失败", Toast.LENGTH_SHORT).show();
					}
						
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null)
					loadDialog.dismiss();
			}
		});
	}
  
	/**
	 * Sends a follow request for the lesson's author. The server's isFocus answer sets the label:
	 * "1" means now followed, "0" means unfollowed, and anything else is reported as a failed
	 * operation.
	 */
	private void addAttend() {
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if (!checkLogin()) {
			return;
		}
		String authorId = (String) videoMap.get("author");
		// The author id comes from videoMap, so this relies on load having set it; a null author
		// turns into the text "null" in the URL.
		String httpUrl = "http://www.shop.example/app/jauthor_addFocus.action?authorID="
				+ authorId + "&memberID=" + PreferenceUtil.getString(this, "user_memberid");
		HttpUtil.get(httpUrl, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(
					LessonAudioViewActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				 loadDialog.show("加载中...");
				 loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null)
					loadDialog.dismiss();
				try {
					if("1".equals(response.get("isFocus"))){
						joinAttenTxt.setText("— 关注");
						Toast.makeText(LessonAudioViewActivity.this, "关注成功", Toast.LENGTH_LONG).show();
					}else if("0".equals(response.get("isFocus"))){
						joinAttenTxt.setText("+ 关注");
						Toast.makeText(LessonAudioViewActivity.this, "取消关注成功", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(LessonAudioViewActivity.this, "操作失败", Toast.LENGTH_LONG).show();
					}
						
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null)
					loadDialog.dismiss();
			}
		});
	}
	
	/**
	 * Toggles the lesson in the member's collection; collectType=3 is sent as the fixed category
	 * for this kind of item.
	 */
	private void addOrRemoveCollect() {
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if (!checkLogin()) {
			return;
		}
		String httpUrl = "http://www.shop.example/app/user_addOrRemoveCollect.action?memberID="
				+ PreferenceUtil.getString(this, "user_memberid") + "&targetID=" + videoMap.get("id") + "&collectType=3";
		HttpUtil.get(httpUrl, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(
					LessonAudioViewActivity.this);

			@Override
			public void onStart() {
				super.onStart();
				 loadDialog.show("加载中...");
				 loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if (loadDialog != null)
					loadDialog.dismiss();
				try {
					// Only "1" means collected. Any other value, including a missing one, is shown
					// as removed, because only an exception takes the failure path.
					if("1".equals(response.get("ifCollect"))){
						collectBtnTxt.setText("— 收藏");
						Toast.makeText(LessonAudioViewActivity.this, "添加收藏成功", Toast.LENGTH_LONG).show();
					}else{
						collectBtnTxt.setText("+ 收藏");
						Toast.makeText(LessonAudioViewActivity.this, "删除收藏成功", Toast.LENGTH_LONG).show();
					}
						
				} catch (Exception e) {
					Toast.makeText(LessonAudioViewActivity.this, "操作失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if (loadDialog != null)
					loadDialog.dismiss();
			}
		});
	}
  
	/**
	 * Login is decided by the stored "user_islogin" value being exactly "1". Otherwise it shows a
	 * hint, opens the login screen and returns false, so the caller stops without sending its
	 * request.
	 */
	private boolean checkLogin() {
		if (!"1".equals(PreferenceUtil.getString(LessonAudioViewActivity.this,"user_islogin"))) {
			SvoToast.showHint(LessonAudioViewActivity.this, "请您登录后操作",
					5);
			Intent intent = new Intent();
			intent.setClass(this, UserLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}
	
	/**
	 * Opens the detail screen for a related item by type. Book and suit-book screens take the id
	 * as "bookId", and all others take "id". An unrecognised or null type does nothing.
	 */
	private void openTo(String type, String id){
		if("article".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(LessonAudioViewActivity.this, ArticleReadActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
		}else if("book".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
		}else if("suitbook".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookSuitDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
		}else if("audio".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(LessonAudioViewActivity.this, LessonAudioViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
		}else if("video".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(LessonAudioViewActivity.this, LessonViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
		}else if("tool".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(LessonAudioViewActivity.this, ToolViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
		}
	}
}
