/*
 * Shows the detail page of one downloadable tool: its title, price, file-type icon, author card,
 * and lists of related tools, books, lessons and articles. onCreate binds every view and listener,
 * then starts two independent HTTP loads: loadTool fills the tool and author maps plus three
 * related lists, and loadArticleList fills the article list. The tool map that loadTool stores is
 * what the buy, view and collect actions read later. Buying and collecting first require a network
 * and a logged-in user; viewing goes through a storage-permission check handled by
 * EasyPermissions. Scroll callbacks from the custom scroller show or hide the bottom bar and the
 * back-to-top button, and the tab buttons jump the scroller to section headers.
 */
package com.gardefen.shop.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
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
import com.gardefen.shop.adapter.LessonList2Adapter;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.CustomScrollView;
import com.gardefen.shop.common.ExpandListView;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.download.DownFileService;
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

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 功能描述：展示工具
 */
public class ToolViewActivity extends BaseActivity implements
		EasyPermissions.PermissionCallbacks,CustomScrollView.OnSrcollDireChanged {

	/**
	 * Request code for the storage permission, passed when asking and handed back by
	 * EasyPermissions to the granted and denied callbacks.
	 */
	private static final int RC_STORAGE_PERM = 123;
	
	private TextView titleTxt;
	private TextView authorNameTxt;
	private TextView priceTxt;
	private ImageView toolImg;
	private TextView contentTxt;
	/**
	 * Tool detail parsed from the "tool" key of the loadTool response; it stays null until that
	 * response has been parsed.
	 */
	private Map<String,Object> tool;
	private Button button_buy;
	private Button button_view;
	
	private ImageView phoneImg;
	private TextView authorDescTxt;
	private TextView collectBtnTxt;
	/**
	 * Author detail parsed alongside tool; it holds the "authorID" that the author card uses to
	 * open the expert screen.
	 */
	private Map<String,Object> author;
	private LinearLayout linear_author;
	
	private LinearLayout rel_lesson_title;
	private LinearLayout rel_book_title;
	private LinearLayout rel_tool_title;
	private TextView rel_freeread_title;
	private TextView author_title;
	private TextView desc_title;
	
	private ArticleListAdapter articleListAdapter;
	private ExpandListView articlesGridView;
	/**
	 * Each related list below is built once and handed to its adapter; loaders refill it in place
	 * with clear and addAll and then notify that adapter.
	 */
	private List<Map<String,Object>> relArticleList = new ArrayList<Map<String,Object>>();
	
	private BookListAdapter bookListAdapter;
	private ExtendGridView booksGridView;
	private List<Map<String,Object>> relBookList = new ArrayList<Map<String,Object>>();

	private LessonList2Adapter lessonListAdapter;
	private ExtendGridView lessonsGridView;
	private List<Map<String,Object>> relLessonList = new ArrayList<Map<String,Object>>();
	
	private ToolsListAdapter toolListAdapter;
	private ExtendGridView toolsGridView;
	private List<Map<String,Object>> relToolList = new ArrayList<Map<String,Object>>();
	private View contentView;
	private CustomScrollView detail_scroller;
	private Button toTopBtn;

	/**
	 * Bottom bar that onSrcollUp hides and onSrollDown shows again.
	 */
	LinearLayout mBottomView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tool_view);
		titleTxt=(TextView)findViewById(R.id.tool_title);
		authorNameTxt=(TextView)findViewById(R.id.tool_author);
		priceTxt=(TextView)findViewById(R.id.tool_price);
		toolImg=(ImageView)findViewById(R.id.tool_image);
		contentTxt=(TextView)findViewById(R.id.tool_desc);
		authorDescTxt=(TextView)findViewById(R.id.authorDesc);
		phoneImg=(ImageView)findViewById(R.id.phoneImg);
		collectBtnTxt=(TextView)findViewById(R.id.joinCollectTxt);
		LinearLayout joinCollect = (LinearLayout) findViewById(R.id.join_collect);
		joinCollect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addOrRemoveCollect();
			}
		});
		linear_author=(LinearLayout)findViewById(R.id.linear_author);
		linear_author.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The expert screen opens only when the author carries a non-empty id; otherwise
				// the tap does nothing.
				String authorId=(String)author.get("authorID");
				if(authorId!=null&&!"".equals(authorId)){
					Intent intent = new Intent();
					intent.putExtra("id", authorId);
					intent.setClass(ToolViewActivity.this, ExpertViewActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
				}
			}
		});
		button_view=(Button)findViewById(R.id.button_view);
		button_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The relative attachment path from the tool map is prefixed with the site host
				// before it is passed on with the attachment id.
				String affixPath="http://www.store.example"+(String)tool.get("affixPath");
				viewFile(affixPath,(String)tool.get("affixID"));
			}
		});
		button_buy=(Button)findViewById(R.id.button_buy);
		button_buy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitOrder();
			}
		});
		
		LinearLayout back= (LinearLayout) findViewById(R.id.LinearLayout_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
		toTopBtn = (Button) findViewById(R.id.top_btn);
		toTopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				detail_scroller.post(new Runnable() {
					public void run() {
						detail_scroller.fullScroll(View.FOCUS_UP);
					}
				});
				toTopBtn.setVisibility(View.GONE);
			}
		});

		detail_scroller = (CustomScrollView) findViewById(R.id.detail_scroller);
		detail_scroller.setOnSrcollDireChanged(this);

		mBottomView = (LinearLayout) findViewById(R.id.bottom_main_bar);
		initBottomViewClickListener(this);

        LinearLayout reload_btn = (LinearLayout)findViewById(R.id.reload_batch);
        reload_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the article list is reloaded here; the tool and its related lists stay as
                // they are.
                loadArticleList();
            }
        });

		articlesGridView=(ExpandListView)findViewById(R.id.articleListGridView);
		articleListAdapter=new ArticleListAdapter(this, relArticleList);
		articlesGridView.setAdapter(articleListAdapter);
		articlesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				Map<String, Object> article = relArticleList.get(position);
				openTo("article",(String)article.get("articleID"));
			}
		});

		booksGridView=(ExtendGridView)findViewById(R.id.bookListGridView);
		bookListAdapter=new BookListAdapter(this, relBookList);
		booksGridView.setAdapter(bookListAdapter);
		booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Map<String, Object> book = relBookList.get(position);
				// Books flagged with ifSuit "1" open the suit-book screen; every other book opens
				// the single-book screen.
				if ("1".equals(book.get("ifSuit"))){
					openTo("suitbook",(String)book.get("bookID"));
				}else{
					openTo("book",(String)book.get("bookID"));
				}

			}
		});

		lessonsGridView=(ExtendGridView)findViewById(R.id.lessonListGridView);
		lessonListAdapter=new LessonList2Adapter(this, relLessonList);
		lessonsGridView.setAdapter(lessonListAdapter);
		lessonsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Map<String, Object> lesson = relLessonList.get(position);
				// The lesson's own "type" value selects the screen, so only "audio" and "video"
				// open anything in openTo.
				openTo((String)lesson.get("type"),(String)lesson.get("videoId"));
			}
		});

		toolsGridView=(ExtendGridView)findViewById(R.id.toolListGridView);
		toolListAdapter=new ToolsListAdapter(this, relToolList);
		toolListAdapter.setContainer(this);
		toolsGridView.setAdapter(toolListAdapter);
		toolsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Map<String, Object> tool = relToolList.get(position);
				// A related tool opens another instance of this same activity on top of the
				// current one, keyed by its affixID.
				openTo("tool",(String)tool.get("affixID"));
			}
		});
		
		initTabClickListener();
		
		// Both loads start right away and run independently; the article list does not wait for
		// the tool details.
		String toolId=getIntent().getStringExtra("id");//获取工具id
		loadTool(toolId);
		loadArticleList();
	}
	
	@Override
	public void onSrcollUp() {
		this.isBottomShow = false;
		mBottomView.animate().translationY(mBottomView.getHeight());
		mBottomView.setVisibility(View.GONE);
	}

	@Override
	public void onSrollDown() {
		this.isBottomShow = true;
		mBottomView.setVisibility(View.VISIBLE);
		mBottomView.animate().translationY(0);
	}

	@Override
	public void onScroll(int scrollY) {
		// Reads the scroller's current offset, not the argument: at 30 pixels or less the top
		// button hides, and at 31 it shows.
		if (detail_scroller.getScrollY() <= 30)
			toTopBtn.setVisibility(View.GONE);
		else if (detail_scroller.getScrollY() > 30)
			toTopBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 提交订单
	 */
	private void submitOrder(){
		// Order submission needs both a network and a logged-in user; either check failing ends
		// the method before any request is made.
		boolean isNetAvailable = NetStateUtil.isNetworkAvailable(this);
		if(!isNetAvailable){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!checkLogin()){//检查用户是否登录了
			return;
		}
		
		// The order request carries the stored member id, the fixed type "tool" and the tool's
		// affixID, so tool must already be loaded.
		String doPostURL = "http://www.store.example"+"/app/jvideo_submitOrder.action?memberID="+PreferenceUtil.getString(this,"user_memberid")+"&type=tool&id="+tool.get("affixID");
		HttpUtil.get(doPostURL,null,new JsonHttpResponseHandler() {
			private LoadDialog loadDialog=new LoadDialog(ToolViewActivity.this);
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try {
					String err_msg = response.get("err_msg").toString();
					// Only an err_msg of exactly "success" proceeds; any other value, and any
					// exception while parsing, shows the same failure toast.
					if("success".equals(err_msg)){
						Map<String,Object> order=new JSONDeserializer<Map<String,Object>>().deserialize(response.get("order").toString());
						Intent intent = new Intent();
						// The tool and the new order travel together as one serializable map under
						// the extra key "param" for the payment screen.
						SerializableMap serializableMap = new SerializableMap();
				        Map<String, Object> paramsMap = new HashMap<String, Object>();
				        paramsMap.put("toolMap", tool);
				        paramsMap.put("orderMap", order);
				        serializableMap.setMap(paramsMap);
				        Bundle bundle = new Bundle();
				        bundle.putSerializable("param", serializableMap);
						intent.putExtras(bundle);
						intent.setClass(ToolViewActivity.this, ToolPayActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
						// Finishing removes this detail screen, so backing out of payment does not
						// return to it.
						finish();
					}else{
						Toast.makeText(ToolViewActivity.this, "订单提交失败",Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(ToolViewActivity.this, "订单提交失败",Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * 检查登录
	 */
	private boolean checkLogin(){
		// Login is judged only by the stored flag being the string "1"; otherwise a hint is shown,
		// the login screen is opened, and false tells the caller to stop.
		String user_islogin = PreferenceUtil.getString(this,"user_islogin");
		if(!"1".equals(user_islogin)){
			SvoToast.showHint(this, "请您登录后操作", 5);
			Intent intent = new Intent();
			intent.setClass(ToolViewActivity.this, UserLoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 获取工具详情以及关联列表信息
	 */
	private void loadTool(String toolId){
		boolean isNetAvailable = NetStateUtil.isNetworkAvailable(this);
		if(!isNetAvailable){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		HttpUtil.get(
				"http://www.store.example"+"/app/jtool_getTool.action?type=android&affixID="+toolId+"&memberID="+PreferenceUtil.getString(this,"user_memberid"),
				null,
				new JsonHttpResponseHandler() {
					// Each request gets its own dialog; it is shown when the request starts and
					// dismissed on success or failure.
					private LoadDialog loadDialog=new LoadDialog(ToolViewActivity.this);
					@Override
					public void onStart() {
						super.onStart();
						loadDialog.show("加载中...");
						loadDialog.setCanceledOnTouchOutside(false);
					}
					
					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
						try {
							// tool, author and toolList must all be present; a missing key makes
							// get throw, which skips the remaining updates and initView and shows
							// the load-failure toast.
							tool=new JSONDeserializer<Map<String,Object>>().deserialize(response.get("tool").toString());
							author=new JSONDeserializer<Map<String,Object>>().deserialize(response.get("author").toString());
							List<Map<String,Object>> toolList=new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("toolList").toString());
							// The related tools are replaced before books and lessons are parsed,
							// so a later failure leaves new tools beside old books and lessons.
							relToolList.clear();
							relToolList.addAll(toolList);
							toolListAdapter.notifyDataSetChanged();
							
							relBookList.clear();
							// The book list is cleared first, so an explicit JSON null (whose
							// string form is "null") leaves it empty rather than stale.
							if(response.get("bookList")!=null&&!"null".equals(response.get("bookList").toString())){
								List<Map<String,Object>> bookList=new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("bookList").toString());
								relBookList.addAll(bookList);
							}
							bookListAdapter.notifyDataSetChanged();
							
							relLessonList.clear();
							if(response.get("lessonList")!=null&&!"null".equals(response.get("lessonList").toString())){
								List<Map<String,Object>> lessonList=new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("lessonList").toString());
								relLessonList.addAll(lessonList);
							}
							lessonListAdapter.notifyDataSetChanged();
							
							// initView runs last, inside the same try, so an exception from it
							// also ends in the load-failure toast.
							initView(tool,author);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ToolViewActivity.this, "加载失败",Toast.LENGTH_LONG).show();
						}
					}
					
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
					}
				});
	}
	
	/**
	 * 加载文章列表
	 */
	private void loadArticleList(){
		boolean isNetAvailable = NetStateUtil.isNetworkAvailable(this);

		if(!isNetAvailable){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		HttpUtil.get(
				"http://www.store.example"+"/app/jrecom_getArticleList.action?memberID="+PreferenceUtil.getString(this,"user_memberid"),
				null,
				new JsonHttpResponseHandler() {
					private LoadDialog loadDialog=new LoadDialog(ToolViewActivity.this);
					@Override
					public void onStart() {
						super.onStart();
						loadDialog.show("加载中...");
						loadDialog.setCanceledOnTouchOutside(false);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
						try {
							// Any parse failure is swallowed silently, leaving the previous
							// articles on screen.
							List<Map<String,Object>> mList=new JSONDeserializer<List<Map<String,Object>>>().deserialize(response.get("dataList").toString());

							relArticleList.clear();
							relArticleList.addAll(mList);
							articleListAdapter.notifyDataSetChanged();
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						if(loadDialog!=null){
							loadDialog.dismiss();
						}
					}
				});
	}
	
	/**
	 * 初始化视图信息
	 */
	private void initView(Map<String,Object> tool,Map<String,Object> author){
		titleTxt.setText((String)tool.get("affixName"));
		authorNameTxt.setText((String)author.get("authorName"));
		
		priceTxt.setText("¥"+tool.get("price"));
		contentTxt.setText((String)tool.get("affixDesc"));
		// Only doc, xls and ppt extensions with or without the trailing x change the icon; any
		// other type keeps whatever image the layout already shows.
		String type=(String)tool.get("affixType");
		if(".doc".equals(type)||".docx".equals(type)){
			toolImg.setImageResource(R.drawable.tool_doc);
		}else if(".xls".equals(type)||".xlsx".equals(type)){
			toolImg.setImageResource(R.drawable.tool_xls);
		}else if(".ppt".equals(type)||".pptx".equals(type)){
			toolImg.setImageResource(R.drawable.tool_ppt);
		}
		// The buy button shows only for an unbought tool with a positive price: a price of 12.5
		// shows "¥12.5   立即购买", a price of 0 hides it, and a non-numeric price throws from
		// Double.valueOf.
		if(!"1".equals(tool.get("ifbuy"))&&tool.get("price")!=null&&Double.valueOf(tool.get("price")+"")>0){
			button_buy.setVisibility(View.VISIBLE);
			button_buy.setText("¥"+tool.get("price")+"   "+"立即购买");
		}else{
			button_buy.setVisibility(View.GONE);
		}
		String canView=(String)tool.get("canView");
		// Viewing is allowed for bought tools, and also when canView is missing, the string
		// "null", or "1"; any other value hides the view button.
		if("1".equals(tool.get("ifbuy"))||canView==null||"null".equals(canView)||"1".equals(canView)){
			button_view.setVisibility(View.VISIBLE);
		}else{
			button_view.setVisibility(View.GONE);
		}
		
		// A dash means the tool is already collected and a plus means it is not, the same
		// convention addOrRemoveCollect uses after toggling.
		if("1".equals(tool.get("ifCollect"))){
			collectBtnTxt.setText("—"+" 收藏");
		}else{
			collectBtnTxt.setText("+"+" 收藏");
		}
		PicUtil.displayImage(this, "http://www.store.example"+author.get("imgPath"), phoneImg);
		authorDescTxt.setText((String)author.get("authorDesc"));
		// Resets the scroller to the top after the content has been replaced.
		detail_scroller.scrollTo(0, 0);
	}
	
	/**
	 * 初始化tab切換監聽
	 */
	private void initTabClickListener() {
		// Each tab scrolls to one section header: author, description, lessons, books, tools and
		// free reading.
		RadioButton tab_author = (RadioButton) findViewById(R.id.tab_author);
		RadioButton tab_desc = (RadioButton) findViewById(R.id.tab_desc);
		RadioButton tab_lesson = (RadioButton)findViewById(R.id.tab_lesson);
		RadioButton tab_book = (RadioButton)findViewById(R.id.tab_book);
		RadioButton tab_tool = (RadioButton)findViewById(R.id.tab_tool);
		RadioButton tab_freeread = (RadioButton)findViewById(R.id.tab_freeread);
		
		author_title = (TextView) findViewById(R.id.author_title);
		desc_title = (TextView) findViewById(R.id.desc_title);
		rel_lesson_title = (LinearLayout) findViewById(R.id.linear_lesson);
		rel_book_title = (LinearLayout) findViewById(R.id.linear_book);
		rel_tool_title = (LinearLayout) findViewById(R.id.linear_tool);
		rel_freeread_title = (TextView) findViewById(R.id.rel_freeread_title);
		
		tab_author.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posting defers the getTop read to a later pass of the main message queue instead
				// of reading it inside the click.
				new Handler().post(new Runnable() {
					public void run() {
						// Guards against the scroller field being unset when the queued task runs.
						if (null == detail_scroller)
							return;
						int top = author_title.getTop();
						detail_scroller.scrollTo(0, top);
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		
		tab_desc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() {
						if (null == detail_scroller)
							return;
						detail_scroller.scrollTo(0,desc_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		
		tab_lesson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() {
						if (null == detail_scroller)
							return;
						int top = rel_lesson_title.getTop();
						detail_scroller.scrollTo(0, top);
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		
		tab_book.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() {
						if (null == detail_scroller)
							return;
						int top = rel_book_title.getTop();
						detail_scroller.scrollTo(0,top);
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		
		tab_tool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() {
						if (null == detail_scroller)
							return;
						int top = rel_tool_title.getTop();
						detail_scroller.scrollTo(0, top);
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});

		tab_freeread.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() {
						if (null == detail_scroller)
							return;
						int top = rel_freeread_title.getTop();
						detail_scroller.scrollTo(0, top);
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}
	
	/**
	 * 添加或删除收藏状态
	 */
	private void addOrRemoveCollect(){
		boolean isNetAvailable = NetStateUtil.isNetworkAvailable(this);
		if(!isNetAvailable){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!checkLogin()){//检查用户是否登录了
			return;
		}
		// Collecting is skipped entirely until loadTool has stored a tool, because the request
		// needs its affixID.
		if(tool==null){
			return;
		}
		// The server toggles the collect state for this member and target and returns the
		// resulting state.
		String doPostURL = "http://www.store.example"+"/app/user_addOrRemoveCollect.action?memberID="+PreferenceUtil.getString(this,"user_memberid")+"&targetID="+tool.get("affixID")+"&collectType=4";
		HttpUtil.get(doPostURL,null,new JsonHttpResponseHandler() {
			private LoadDialog loadDialog=new LoadDialog(ToolViewActivity.this);
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
				try {
					Object ifCollect = response.get("ifCollect");
					// Only the string "1" counts as collected; any other value, including a
					// missing key, leads to the removed branch or the catch.
					if("1".equals(ifCollect)){
						collectBtnTxt.setText("—"+" 收藏");
						Toast.makeText(ToolViewActivity.this, "添加收藏成功",Toast.LENGTH_LONG).show();
					}else{
						collectBtnTxt.setText("+"+" 收藏");
						Toast.makeText(ToolViewActivity.this, "删除收藏成功",Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(ToolViewActivity.this, "操作失败",Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(loadDialog!=null){
					loadDialog.dismiss();
				}
			}
		});
	}

	public void viewFile(String affixPath,String affixId){
		// Without the permission the file is not opened after a later grant; the grant callback
		// only toasts, so the user must tap view again.
		if (hasStoragePermission()) {
			// Have permission, do the thing!
			new DownFileService(this).preOpenFile(affixPath, affixId);
		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(
					this, getString(R.string.rationale_ask),
					RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}
	
	/**
	 * 相关文章和课程打开方式
	 */
	private void openTo(String type,String id){
		// The type chooses the target screen; books receive their id under "bookId" and every
		// other screen under "id", and an unknown type does nothing.
		if("article".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ArticleReadActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("book".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("suitbook".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("bookId", id);
			intent.setClass(this, BookSuitDetailActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("audio".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, LessonAudioViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("video".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, LessonViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("tool".equals(type)){
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.setClass(this, ToolViewActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}
	}

	private boolean hasStoragePermission() {
		// Only write access to external storage is checked, matching the permission requested in
		// viewFile.
		return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwarding lets EasyPermissions turn the raw result into the granted and denied
		// callbacks of this class.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forward results to EasyPermissions
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// A grant only confirms with a toast; it does not reopen the file that triggered the
		// request.
		Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
		// This will display a dialog directing them to enable the permission in app settings.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			showPermissionConfirmDlg();
		}
	}

	/** 显示用户权限申请被拒提示框 */
	private void showPermissionConfirmDlg(){
		CustomDialog.Builder customBuilder = new
				CustomDialog.Builder(this);
		// The positive button is labelled cancel and only closes the dialog; the negative button
		// carries the confirm action.
		customBuilder.setType("info").setTitle("提示信息")
				.setMessage(getString(R.string.rationale_ask_again)).setPositiveButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		customBuilder.setNegativeButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						// The package URI built from this app's own package name opens the system
						// details page for this app, where the permission can be enabled.
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(intent);
					}
				});
		customBuilder.create().show();
	}
}
