/*
 * Shows the detail screen for one lesson. In onCreate the views and list adapters are wired up,
 * the "id" extra is read, and the lesson fetch starts. That response fills the episode catalog,
 * the player, the header info and the related tool, book and lesson lists, and then starts a
 * second fetch for articles by sort ID. Shared state is videoMap, which is set by a successful
 * load and makes each action that needs it return early while null; the catalog with
 * currentVideoIndex; and isPayableMember, set by a membership check at startup and again after a
 * "login" bus message. Player events go to MyUserActionStandard, which steps through episodes in
 * fullscreen and stops paid trials with a buy prompt.
 */
package com.gardefen.shop.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.gardefen.shop.adapter.LessonCataListAdapter;
import com.gardefen.shop.adapter.LessonList2Adapter;
import com.gardefen.shop.adapter.ToolsListAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.CustomScrollView;
import com.gardefen.shop.common.ExpandListView;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.common.StudyLogManager;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.SerializableMap;
import com.gardefen.shop.util.ToolUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import fm.jiecao.jcvideoplayer_lib.JCMediaManager;
import fm.jiecao.jcvideoplayer_lib.JCUserActionStandard;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class LessonViewActivity extends BaseActivity implements CustomScrollView.OnSrcollDireChanged{
	
	/**
	 * Lesson ID from the launching intent's "id" extra; sent with the lesson fetch and passed to
	 * the study-log begin and end calls in onResume and onPause.
	 */
	private String id;
	
	private TextView videoNameTxt;
	JCVideoPlayerStandard mJcVideoPlayerStandard;
	private TextView  cata_title,desc_title,rel_freeread_title;
	LinearLayout mBottomView;
	private LinearLayout rel_lesson_title,rel_book_title,rel_tool_title,reload_batch;
	private TextView videoDescTxt,playNumTxt,authorTxt;
	private Button button_buy,toTopBtn;
	private ImageView phoneImg;
	private TextView  joinAttenTxt;
	private TextView  collectBtnTxt;
	
	private View contentView;
	private CustomScrollView detail_scroller;

	/**
	 * Lesson record from the last successful load, or null before that; the avatar, refresh,
	 * order, follow and collect handlers all return early while it is null.
	 */
	private Map<String, Object> videoMap;
	
	/**
	 * Position in videoCataList of the episode being played. Each load resets it to 0, a catalog
	 * tap sets it, and the previous and next player events move it by one, refusing at the first
	 * and last entries.
	 */
	private int currentVideoIndex = 0;
	/**
	 * Episode entries, each read for its "id", "path" and "title" keys by the player setup. The
	 * same instance is held by lessonCataAdapter, so updates clear and refill it in place instead
	 * of replacing it.
	 */
	private List<Map<String, Object>> videoCataList = new ArrayList<Map<String, Object>>();
	private LessonCataListAdapter lessonCataAdapter;
	
	/**
	 * Becomes true when the user-info request reports success with a non-empty "enddate"; nothing
	 * here sets it back to false. The trial-end event reads it to decide whether to stop playback.
	 */
	private boolean isPayableMember = false;
	
	private ExpandListView articlesGridView;
	private	ArticleListAdapter articleListAdapter;
	/**
	 * Like the other rel lists below, this list is handed to its adapter when the adapter is
	 * built, so responses clear and addAll into the same instance and then call
	 * notifyDataSetChanged.
	 */
	private List<Map<String, Object>> relArticleList = new ArrayList<Map<String, Object>>();
	
	private ExtendGridView toolsGridView;
	private ToolsListAdapter toolListAdapter;
	private List<Map<String, Object>> relToolList = new ArrayList<Map<String, Object>>();
	
	private ExtendGridView booksGridView;
	private BookListAdapter bookListAdapter;
	private List<Map<String, Object>> relBookList = new ArrayList<Map<String, Object>>();
	
	private ExtendGridView lessonsGridView;
	private LessonList2Adapter lessonListAdapter;
	private List<Map<String, Object>> relLessonList = new ArrayList<Map<String, Object>>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_view);
        
        // Paired with unregister in onDestroy; while registered, String messages on the default
        // bus reach onEventMainThread.
        EventBus.getDefault().register(this);
        
        videoNameTxt = (TextView) findViewById(R.id.name);
        videoDescTxt = (TextView) findViewById(R.id.videoDesc);
        playNumTxt = (TextView) findViewById(R.id.playNum);
        authorTxt = (TextView) findViewById(R.id.author);
        phoneImg = (ImageView) findViewById(R.id.phoneImg);
    	
		mJcVideoPlayerStandard = (JCVideoPlayerStandard) findViewById(R.id.jc_video);
		
        // The player's own back button closes the whole activity with the slide-out transition
        // instead of only leaving the player.
        mJcVideoPlayerStandard.backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LessonViewActivity.this.finish();
	    		LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});
        
		// Installed through a static setter rather than on one player instance, so events from the
		// inline player and the fullscreen player both reach MyUserActionStandard.
		JCVideoPlayer.setJcUserAction(new MyUserActionStandard());
		
		joinAttenTxt = (TextView) findViewById(R.id.joinAttenTxt);
		LinearLayout joinAttenBtn = (LinearLayout) findViewById(R.id.join_atten);
		joinAttenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAttend();
			}
		});
		
		collectBtnTxt = (TextView) findViewById(R.id.joinCollectTxt);
		LinearLayout joinCollectBtn = (LinearLayout) findViewById(R.id.join_collect);
		joinCollectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addOrRemoveCollect();
			}
		});
		
        button_buy = (Button) findViewById(R.id.button_buy);
        button_buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitOrder();
			}
		});
        
        // The avatar opens the expert page only after the lesson has loaded and only when its
        // "author" value is non-empty; in any other case the tap does nothing.
        phoneImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(videoMap == null) return;
				String authorID = (String) videoMap.get("author");
				if(authorID!=null && !"".equals(authorID)){
					Intent intent = new Intent();
					intent.putExtra("id", authorID);
					intent.setClass(LessonViewActivity.this, ExpertViewActivity.class);
    	            startActivity(intent);
    				LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
				}
			}
		});
        
		//滚动隐藏效果这块处理
		detail_scroller = (CustomScrollView) findViewById(R.id.detail_scroller);
		// This activity is the scroll listener. Scrolling up hides the bottom bar, scrolling down
		// shows it again, and onScroll toggles the back-to-top button.
		detail_scroller.setOnSrcollDireChanged(this);
		mBottomView = (LinearLayout) findViewById(R.id.bottom_main_bar);//底部导航栏
		initBottomViewClickListener(this);
        if(contentView == null) 
        	contentView = detail_scroller.getChildAt(0);


		// 处理返回顶部按钮的
        toTopBtn = (Button) findViewById(R.id.top_btn);
        toTopBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The jump is posted to the scroller's queue so it runs after the click is
				// handled. The button is hidden at once rather than waiting for the next onScroll.
				detail_scroller.post(new Runnable() {
					public void run() {
						detail_scroller.fullScroll(View.FOCUS_UP);
					}
				});
				toTopBtn.setVisibility(View.GONE);
			}
        });
        
        
        ExtendGridView video_list = (ExtendGridView) findViewById(R.id.video_list);
        video_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Tapping the episode already selected is ignored, so playback is not restarted.
				// Otherwise the highlight moves and setUpPlayer loads the chosen entry and starts
				// it.
				if(currentVideoIndex == position) return;
				currentVideoIndex = position;
				lessonCataAdapter.setSelectedIndex(currentVideoIndex);
				lessonCataAdapter.notifyDataSetChanged();
				setUpPlayer();
			}
		});
        lessonCataAdapter = new LessonCataListAdapter(this, videoCataList);
        video_list.setAdapter(lessonCataAdapter);
        
        reload_batch = (LinearLayout) findViewById(R.id.reload_batch);
        reload_batch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(videoMap == null) return;
				// Fetches the article list again for the lesson's sort ID; each response replaces
				// what relArticleList held.
				String sortId = (String)videoMap.get("sortID");
			    loadArticleList(sortId);
			}
		});
        
        articlesGridView = (ExpandListView) findViewById(R.id.articleListGridView);
        articleListAdapter = new ArticleListAdapter(this, relArticleList);
        articlesGridView.setAdapter(articleListAdapter);
        articlesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Map<String, Object> map = relArticleList.get(position);
				openTo("article", (String)map.get("articleID"));
			}
		});
        
        booksGridView = (ExtendGridView) findViewById(R.id.bookListGridView);
        bookListAdapter = new BookListAdapter(this, relBookList);
        booksGridView.setAdapter(bookListAdapter);
        booksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Map<String, Object> map = relBookList.get(position);
				// Only an "ifSuit" equal to the string "1" opens the suit-book page; any other
				// value, or none, opens the single-book page.
				if("1".equals(map.get("ifSuit"))){
					openTo("suitbook", (String)map.get("bookID"));
				}else{
					openTo("book", (String)map.get("bookID"));
				}
			}
		});
        
        lessonsGridView = (ExtendGridView) findViewById(R.id.lessonListGridView);
        lessonListAdapter = new LessonList2Adapter(this, relLessonList);
        lessonsGridView.setAdapter(lessonListAdapter);
        lessonsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Map<String, Object> map = relLessonList.get(position);
				// Related lessons carry their own "type", so openTo chooses the audio or video
				// screen from it; a type that openTo does not match makes the tap do nothing.
				openTo((String)map.get("type"), (String)map.get("videoId"));
			}
		});
        
        toolsGridView = (ExtendGridView) findViewById(R.id.toolListGridView);
        toolListAdapter = new ToolsListAdapter(this, relToolList);
        toolListAdapter.setContainer(this);
        toolsGridView.setAdapter(toolListAdapter);
        toolsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Map<String, Object> map = relToolList.get(position);
				openTo("tool", (String)map.get("affixID"));
			}
		});
    
        initTabClickListener();
    	
        // load and checkIsMember both start asynchronous requests, so the views fill in later. If
        // the extra is missing, string concatenation puts the text "null" into the request.
        id = getIntent().getStringExtra("id");
        load(id);
        checkIsMember();
    }
    
    @Override
    public void onSrcollUp() {
    	// isBottomShow is not declared in this class, so it is inherited state; here it records
    	// that the bar is now hidden.
    	isBottomShow = false;
    	mBottomView.animate().translationY(mBottomView.getHeight());
    	mBottomView.setVisibility(View.GONE);

    }
    @Override
    public void onSrollDown() {
    	// The bar is made visible before its translation is animated back to 0, so the slide-back
    	// can be seen.
    	isBottomShow = true;
    	mBottomView.setVisibility(View.VISIBLE);
    	mBottomView.animate().translationY(0);
    }
    
    //处理返回顶部按钮的显示
	@Override
	public void onScroll(int scrollY) {
		
		// Reads the scroller's own position rather than the scrollY argument. With the threshold
		// of 30, a position of 20 hides the button and 31 shows it.
		if (detail_scroller.getScrollY() <= 30)
			toTopBtn.setVisibility(View.GONE);
		else if (detail_scroller.getScrollY() > 30)
			toTopBtn.setVisibility(View.VISIBLE);
	}
    
    @Override
    public void onDestroy(){
    	// Unregistering stops bus messages from reaching this destroyed activity; releaseAllVideos
    	// then stops any player that is still active.
    	super.onDestroy();
    	EventBus.getDefault().unregister(this); 
		JCVideoPlayer.releaseAllVideos(); //销毁(界面销毁)
    }
    
    private void load(String id){
		// Without network only a toast appears; all fields keep their earlier values, so videoMap
		// can stay null and every action that needs it stays inert.
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// The response must hold "video", "dataList" and "toolList"; "bookList" and "videoList"
		// are optional. Each value is turned back into JSON text and deserialized with flexjson
		// into plain maps and lists.
		HttpUtil.get("http://www.lessons.example/app/jvideo_getVideo.action?type=android&memberID="+PreferenceUtil.getString(this, "user_memberid")+"&id="+id, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(LessonViewActivity.this);
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
				if(loadDialog!=null) loadDialog.dismiss();
                try {
                	videoMap = new JSONDeserializer<Map<String, Object>>().deserialize(response.get("video").toString());
                	
                	List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("dataList").toString());
                	// Each load starts at the first episode. The index is reset before the list is
                	// refilled, so the adapter highlight and setUpPlayer both use entry 0. If
                	// dataList is empty, setUpPlayer's get(0) throws, and the catch skips all
                	// later steps, including the header info and the related lists.
                	currentVideoIndex = 0;
            		videoCataList.clear();
            		videoCataList.addAll(dataList);
            		lessonCataAdapter.setSelectedIndex(currentVideoIndex);
            		lessonCataAdapter.notifyDataSetChanged();
            		
                	setUpPlayer();
                	initBaseInfo(videoMap);
                	
                	List<Map<String, Object>> toolList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("toolList").toString());
                	relToolList.clear();
            		relToolList.addAll(toolList);
            		toolListAdapter.notifyDataSetChanged();
            		
            		relBookList.clear();
            		
            		// A JSON null comes back as JSONObject.NULL, whose text is "null", so that
            		// case leaves the book list empty. A missing key makes JSONObject.get throw,
            		// which ends the try block at this point.
            		if(response.get("bookList")!=null && !"null".equals(response.get("bookList").toString())){
            			List<Map<String, Object>> bookList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("bookList").toString());
            			relBookList.addAll(bookList);
            		}
            		bookListAdapter.notifyDataSetChanged();
            		
            		relLessonList.clear();
            		if(response.get("videoList")!=null && !"null".equals(response.get("videoList").toString())){
            			List<Map<String, Object>> lessonList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("videoList").toString());
            			relLessonList.addAll(lessonList);
            		}
            		lessonListAdapter.notifyDataSetChanged();
            		
            		// Articles are requested only after every earlier step has parsed, using the
            		// "sortID" of the record that was just stored.
            		String sortId = (String)videoMap.get("sortID");
            	    loadArticleList(sortId);
                } catch(Exception e) {
                	// Any parse or cast failure only prints the stack trace; lists already
                	// refilled before the failure keep their new contents.
                	e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
				if(loadDialog!=null) loadDialog.dismiss();
            }
        }); 
    }
    
    private void initTabClickListener() {
		// Each tab button scrolls the page so that its section heading sits at the top.
		RadioButton catalogBtn = (RadioButton) findViewById(R.id.tab_catalog);
		RadioButton descBtn = (RadioButton) findViewById(R.id.tab_desc);
		RadioButton lessonBtn = (RadioButton) findViewById(R.id.tab_lesson);
		RadioButton bookBtn = (RadioButton) findViewById(R.id.tab_book);
		RadioButton toolBtn = (RadioButton) findViewById(R.id.tab_tool);
		RadioButton freereadBtn = (RadioButton) findViewById(R.id.tab_freeread);
		
		// 各部分标题
		cata_title = (TextView) findViewById(R.id.cata_title);
		desc_title = (TextView) findViewById(R.id.desc_title);
		rel_lesson_title = (LinearLayout) findViewById(R.id.linear_lesson);
		rel_book_title = (LinearLayout) findViewById(R.id.linear_book);
		rel_tool_title = (LinearLayout) findViewById(R.id.linear_tool);
		rel_freeread_title = (TextView)findViewById(R.id.rel_freeread_title);

		catalogBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new Handler on the main thread posts the scroll, so it runs after the click is
				// handled. The back-to-top button is shown directly rather than through onScroll.
				new Handler().post(new Runnable() {
					public void run() { 
						if(detail_scroller==null) return ;
						detail_scroller.scrollTo(0, cata_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		descBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() { 
						if(detail_scroller==null) return ;
						detail_scroller.scrollTo(0, desc_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		lessonBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() { 
						if(detail_scroller==null) return ;
						detail_scroller.scrollTo(0, rel_lesson_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		bookBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() { 
						if(detail_scroller==null) return ;
						detail_scroller.scrollTo(0, rel_book_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		toolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() { 
						if(detail_scroller==null) return ;
						detail_scroller.scrollTo(0, rel_tool_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		freereadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().post(new Runnable() {
					public void run() { 
						if(detail_scroller==null) return ;
						detail_scroller.scrollTo(0, rel_freeread_title.getTop());
						toTopBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}
    
    /**
     * Shows a loading dialog that outside touches cannot cancel; success and failure both dismiss
     * it.
     */
    private void loadArticleList(String sortId){
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		// The member ID comes from the stored "user_memberid" preference, and the sort ID is
		// appended as given.
		HttpUtil.get("http://www.lessons.example/app/jrecom_getArticleListBySort.action?memberID="+PreferenceUtil.getString(this, "user_memberid")+"&sortID="+sortId, null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(LessonViewActivity.this);
            @Override
            public void onStart() {
                super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);  
            }
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
				if(loadDialog!=null) loadDialog.dismiss();
                try {
                	List<Map<String, Object>> dataList = new JSONDeserializer<List<Map<String, Object>>>().deserialize(response.get("dataList").toString());
                	relArticleList.clear();
                	relArticleList.addAll(dataList);
                	articleListAdapter.notifyDataSetChanged();
                	// The batch-refresh control appears only when the last response held at least
                	// one article; an empty list hides it. A parse failure in this block is
                	// ignored and leaves the list as it was.
                	if(dataList.size() == 0){
        				reload_batch.setVisibility(View.GONE);
        			}else{
        				reload_batch.setVisibility(View.VISIBLE);
        			}
                } catch(Exception e) {
                }
            }
            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
				if(loadDialog!=null) loadDialog.dismiss();
            }
        }); 
    }
    
    /**
     * Checks happen in this order: loaded lesson, then network, then login. A login failure opens
     * the login screen through checkLogin and sends no request.
     */
    private void submitOrder(){
		if(videoMap == null) return;
		if(!NetStateUtil.isNetworkAvailable(this)){
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		if(!checkLogin()) return;
		// Orders the lesson by the "id" of videoMap, with the type fixed to lesson.
		HttpUtil.get("http://www.lessons.example/app/jvideo_submitOrder.action?memberID="+PreferenceUtil.getString(this, "user_memberid")+"&type=lesson&id="+videoMap.get("id"), null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(LessonViewActivity.this);
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
				if(loadDialog!=null) loadDialog.dismiss();
                try {
                	// On "success", the server's order and the current lesson go into a
                	// SerializableMap under "orderMap" and "videoMap", bundled as "param" for
                	// LessonPayActivity. finish then removes this screen, so backing out of
                	// payment does not come back here.
                	if("success".equals(response.get("err_msg"))){
	                	Map<String,Object> orderMap = new JSONDeserializer<Map<String,Object>>().deserialize(response.get("order").toString());
	                	Intent intent = new Intent();
	                	SerializableMap serializableMap = new SerializableMap();
	    	            Map<String, Object> maps = new HashMap<String, Object>();
	    	            maps.put("videoMap", videoMap);
	    	            maps.put("orderMap", orderMap);
	    				serializableMap.setMap(maps);
	    				Bundle bundle = new Bundle();
	    				bundle.putSerializable("param",serializableMap);
	    				intent.putExtras(bundle);
    		            intent.setClass(LessonViewActivity.this, LessonPayActivity.class);
		                startActivity(intent);
		                LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
    		    		finish();
                	}else{
                		// Any other "err_msg" shows the failure toast. Exceptions, such as a
                		// missing "order", are dropped without a message.
                		Toast.makeText(LessonViewActivity.this, "订单提交失败", Toast.LENGTH_SHORT).show();
                	}
                } catch(Exception e) {
                }
            }
            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
				if(loadDialog!=null) loadDialog.dismiss();
            }
        }); 
    }
    
    /**
     * Fills the header from the lesson record. The text fields get casts of the map values, and
     * "playNumStr" is concatenated as-is after the play label.
     */
    private void initBaseInfo(Map<String, Object> map){
    	videoNameTxt.setText((String)map.get("name"));
    	videoDescTxt.setText((String)map.get("videoDesc"));
    	playNumTxt.setText("播放  "+map.get("playNumStr"));
    	authorTxt.setText((String)map.get("authorName"));
    	
    	// The buy button appears only when "isPayable" is "1" and "price" parses to a value above
    	// zero. For example, price 9.9 gives "¥9.9" followed by the buy label, while price 0 or
    	// isPayable "0" hides it. A price that cannot be parsed throws NumberFormatException,
    	// which load's catch absorbs.
    	if("1".equals(map.get("isPayable")) && map.get("price")!=null && (Double.valueOf(""+map.get("price"))>0)){
	    	button_buy.setVisibility(View.VISIBLE);
	    	button_buy.setText("¥"+map.get("price")+"  立即购买");
		}else{
			button_buy.setVisibility(View.GONE);
		}
    	
		// Only the followed state changes this label; when "isFocus" is not "1", the label keeps
		// whatever text it already had.
		if("1".equals(map.get("isFocus"))){
			joinAttenTxt.setText("— 关注");
		}
		
    	// The collect label is always set, to minus when "ifCollect" is "1" and to plus otherwise.
    	if("1".equals(map.get("ifCollect"))){
    		collectBtnTxt.setText("— 收藏");
		}else{
			collectBtnTxt.setText("+ 收藏");
		}
    	
    	// The avatar address is the site root with the record's "phonePath" appended.
    	PicUtil.displayImage(this, "http://www.lessons.example"+map.get("phonePath"), phoneImg);
    }

    /**
     * Builds path/id.mp4 for the video and path/id.jpg for the thumbnail from the current catalog
     * entry; for example, path "a" and id "7" give a/7.mp4 and a/7.jpg under the site root. Screen
     * argument 0 is used here, unlike the 2 in setupFullScreen. The simulated start click begins
     * playback at once, and the play count is reported for that episode's ID.
     */
    private void setUpPlayer(){
    	Map<String, Object> map = videoCataList.get(currentVideoIndex);
    	mJcVideoPlayerStandard.setUp("http://www.lessons.example/"+map.get("path")+"/"+map.get("id")+".mp4", 0, map.get("title"));
		PicUtil.displayImage(this, "http://www.lessons.example/"+map.get("path")+"/"+map.get("id")+".jpg", mJcVideoPlayerStandard.thumbImageView);
		mJcVideoPlayerStandard.startButton.performClick();
		ToolUtil.updatePlayNum((String)map.get("id"));
    }
    
    /**
     * Uses the same address scheme as setUpPlayer but targets the library's second-floor player,
     * so the next and previous events change episodes without leaving that player. The play count
     * is reported again for the new episode.
     */
    private void setupFullScreen(){
		Map<String, Object> map = videoCataList.get(currentVideoIndex);
    	// 2: 全屏播放
    	JCVideoPlayerManager.getSecondFloor().setUp("http://www.lessons.example/"+map.get("path")+"/"+map.get("id")+".mp4", 2, map.get("title"));
		JCVideoPlayerManager.getSecondFloor().startButton.performClick();
		ToolUtil.updatePlayNum((String)map.get("id"));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Releasing every player on pause stops playback whenever the screen leaves the
        // foreground. The study-log end call, with type "3" and the lesson ID, pairs with the
        // begin in onResume.
        JCVideoPlayer.releaseAllVideos();
        
		StudyLogManager.end(this, "3", id); //学习记录
    }
    
    @Override
    public void onBackPressed() {
        // The activity handles back itself only when the player library reports it did not consume
        // the press.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }
    
    /**
     * Most event codes are only logged, with the title taken from the first extra argument (empty
     * when there is none), the address and the screen. Codes 13 and 14 step through the catalog,
     * and 15 stops a paid trial.
     */
    class MyUserActionStandard implements JCUserActionStandard {
        @Override
        public void onEvent(int type, String url, int screen, Object... objects) {
            switch (type) {
                case 0:
                    Log.i("USER_EVENT", "ON_CLICK_START_ICON" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 1:
                    Log.i("USER_EVENT", "ON_CLICK_START_ERROR" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 2:
                    Log.i("USER_EVENT", "ON_CLICK_START_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 3:
                    Log.i("USER_EVENT", "ON_CLICK_PAUSE" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 4:
                    Log.i("USER_EVENT", "ON_CLICK_RESUME" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 5:
                    Log.i("USER_EVENT", "ON_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 6:
                    Log.i("USER_EVENT", "ON_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 7:
                    Log.i("USER_EVENT", "ON_ENTER_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 8:
                    Log.i("USER_EVENT", "ON_QUIT_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 9:
                    Log.i("USER_EVENT", "ON_ENTER_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 10:
                    Log.i("USER_EVENT", "ON_QUIT_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 11:
                    Log.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_VOLUME" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 12:
                    Log.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 101:
                    Log.i("USER_EVENT", "ON_CLICK_START_THUMB" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 102:
                    Log.i("USER_EVENT", "ON_CLICK_BLANK" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 14:
					// At the last entry a toast appears and the method returns before logging.
					// Otherwise the index moves forward and the new episode plays in the
					// fullscreen player; with 3 episodes, index 1 goes to 2, and index 2 is
					// refused.
					if (currentVideoIndex == videoCataList.size() - 1) {
						Toast.makeText(LessonViewActivity.this, "已经最后一个节目", Toast.LENGTH_SHORT).show();
						return;
					}
					currentVideoIndex ++;
					setupFullScreen();
					
                    Log.i("USER_EVENT", "ON_CLICK_NEXT" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 13:
					// Mirror of the next case: index 0 is refused with a toast, and any other
					// index moves back one and plays in fullscreen.
					if(currentVideoIndex == 0){
						Toast.makeText(LessonViewActivity.this, "已经第一个节目", Toast.LENGTH_SHORT).show();
						return;
					}
					currentVideoIndex --;
					setupFullScreen();
					
                    Log.i("USER_EVENT", "ON_CLICK_PREV" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                    
                case 15: // 付费节目试看结束，暂停并提示购买
            		// Only a lesson with "isPayable" equal to "1" stops, and only for a
            		// non-member. The fullscreen player is checked first, and only a player in
            		// state 2 is switched to 5. The shared media player is then paused and the buy
            		// prompt shown. In fullscreen, backPress leaves that view before the dialog
            		// opens; the inline player instead redraws its paused controls.
            		if(!isPayableMember && "1".equals(videoMap.get("isPayable"))){
	            		if(JCVideoPlayerManager.getSecondFloor() != null){
		           	      	// 2: 播放中，5: 暂停
		           	      	if(JCVideoPlayerManager.getSecondFloor().currentState == 2){
		           	      		JCVideoPlayerManager.getSecondFloor().currentState = 5;
		           	      		JCMediaManager.instance().mediaPlayer.pause();
		           	      		JCVideoPlayer.backPress();
		           	      		showConfirmDlg();
		           	      	}
	           	      	}else{
		           	      	if(mJcVideoPlayerStandard.currentState == 2){
		           	      		mJcVideoPlayerStandard.currentState = 5;
		           	      		JCMediaManager.instance().mediaPlayer.pause();
		           	      		mJcVideoPlayerStandard.changeUiToPauseShow();
		           	      		showConfirmDlg();
		           	      	}
	           	      	}
            		}
                	break;
                default:
                    Log.i("USER_EVENT", "unknow");
                    break;
            }
        }
    }
    
	/**
	 * Builds the trial-ended prompt. The positive button only dismisses it, and the negative one
	 * dismisses it and calls submitOrder, which again checks network and login.
	 */
	private void showConfirmDlg() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);  
		builder.setType("info")
	    .setTitle("提示信息")
	    .setMessage("本产品为付费产品，您已试看50%，如果您想看全部，请直接购买")
	    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton("购买", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            submitOrder();
	        }
	    });
	    builder.create().show();
	}
	
	/**
	 * Runs silently. It is skipped when there is no network or no stored member ID, and it sets
	 * the flag only on a success response with a non-empty "enddate". A missing "enddate" key
	 * throws inside get and is only printed.
	 */
	private void checkIsMember(){
		if(!NetStateUtil.isNetworkAvailable(this)) return;
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		if(memberID==null || "".equals(memberID)) return;
		HttpUtil.get("http://www.lessons.example/app/user_getUserInfo.action?memberID="+memberID, null, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                try {
                	if("success".equals(response.get("err_msg"))
            				 && response.get("enddate")!=null && !"".equals(response.get("enddate"))){
           				isPayableMember = true;
                	}
                } catch(Exception e) {
                	e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
            }
        }); 
	}
	
	/**
	 * Every String posted to the default bus arrives here, and only "login" triggers a fresh
	 * membership check, so a later trial stop uses the new status.
	 */
	@Subscribe
	public void onEventMainThread(String message) {
		if("login".equals(message)){
			checkIsMember();
		}	
	}
	
    /**
     * Sends a follow request for the lesson's author. The server's "isFocus" reply sets the label:
     * "1" means followed, "0" means not followed, and any other value shows a failure toast and
     * leaves the label unchanged.
     */
    private void addAttend(){
    	if(videoMap == null) return;
    	if(!NetStateUtil.isNetworkAvailable(this)){
    		Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
    		return;
    	}
    	if(!this.checkLogin()) return;
		HttpUtil.get("http://www.lessons.example/app/jauthor_addFocus.action?authorID="+ (String)videoMap.get("author")+"&memberID="+PreferenceUtil.getString(this, "user_memberid"), null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(LessonViewActivity.this);
            @Override
            public void onStart() {
                super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
            }
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
				if(loadDialog!=null) loadDialog.dismiss();
                try {
                	if("1".equals(response.get("isFocus"))){
                		joinAttenTxt.setText("— 关注");
	  				   	Toast.makeText(LessonViewActivity.this, "关注成功", Toast.LENGTH_LONG).show();
                	}else if("0".equals(response.get("isFocus"))){
                		joinAttenTxt.setText("+ 关注");
	  				   	Toast.makeText(LessonViewActivity.this, "取消关注成功", Toast.LENGTH_LONG).show();
                	}else{
	  				   	Toast.makeText(LessonViewActivity.this, "操作失败", Toast.LENGTH_LONG).show();
                	}
                } catch(Exception e) {
                }
            }
            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
				if(loadDialog!=null) loadDialog.dismiss();
            }
        }); 
    }
    
    /**
     * Sends a collect or uncollect request for this lesson. An "ifCollect" of "1" marks it
     * collected, any other value is treated as removed, and an exception while reading the reply
     * shows the failure toast.
     */
    private void addOrRemoveCollect(){
    	if(videoMap == null) return;
    	if(!NetStateUtil.isNetworkAvailable(this)){
    		Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
    		return;
    	}
    	if(!this.checkLogin()) return;
		HttpUtil.get("http://www.lessons.example/app/user_addOrRemoveCollect.action?memberID="+PreferenceUtil.getString(this, "user_memberid")+"&targetID="+videoMap.get("id")+"&collectType=3", null, new JsonHttpResponseHandler() {
			private LoadDialog loadDialog = new LoadDialog(LessonViewActivity.this);
            @Override
            public void onStart() {
                super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false); 
            }
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
				if(loadDialog!=null) loadDialog.dismiss();
                try {
                	if("1".equals(response.get("ifCollect"))){
                		collectBtnTxt.setText("— 收藏");
	  				  	Toast.makeText(LessonViewActivity.this, "添加收藏成功", Toast.LENGTH_LONG).show();
                	}else{
                		collectBtnTxt.setText("+ 收藏");
	  				  	Toast.makeText(LessonViewActivity.this, "删除收藏成功", Toast.LENGTH_LONG).show();
                	}
                } catch(Exception e) {
					Toast.makeText(LessonViewActivity.this, "操作失败", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);
				if(loadDialog!=null) loadDialog.dismiss();
            }
        }); 
    }
    
	/**
	 * A user counts as logged in only when the "user_islogin" preference equals "1". Otherwise a
	 * hint appears, the login screen opens and false is returned, so the caller stops; the
	 * interrupted action is not retried after login.
	 */
	private boolean checkLogin() {   
		if(!"1".equals(PreferenceUtil.getString(this, "user_islogin"))){
			SvoToast.showHint(LessonViewActivity.this, "请您登录后操作", 5);  
            Intent intent = new Intent();
            intent.setClass(LessonViewActivity.this, UserLoginActivity.class);
            startActivity(intent);
            LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			return false;
		}
		return true;
	}
	
    /**
     * Chooses the destination screen from the target string. Books pass the ID as "bookId" and the
     * others as "id"; "video" opens another instance of this activity on top, and an unmatched
     * target does nothing.
     */
    private void openTo(String target, String id){
		 if("article".equals(target)){
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(this, ArticleReadActivity.class);
            startActivity(intent);
            LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("book".equals(target)){
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(this, BookDetailActivity.class);
            startActivity(intent);
            LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("suitbook".equals(target)){
            Intent intent = new Intent();
            intent.putExtra("bookId", id);
            intent.setClass(this, BookSuitDetailActivity.class);
            startActivity(intent);
            LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("audio".equals(target)){
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(this, LessonAudioViewActivity.class);
            startActivity(intent);
            LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("video".equals(target)){
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(this, LessonViewActivity.class);
            startActivity(intent);
            LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}else if("tool".equals(target)){
            Intent intent = new Intent();
            intent.putExtra("id", id);
            intent.setClass(this, ToolViewActivity.class);
            startActivity(intent);
            LessonViewActivity.this.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
		}
    }
    
	@Override
	public void onResume(){
		super.onResume();
		
		// Pairs with the end call in onPause, so each stretch in the foreground is logged
		// separately under the same type and lesson ID.
		StudyLogManager.begin(this, "3", id); //学习记录
	}
    
}
