/*
 * Runs the reader's full-screen settings panel: page and brightness sliders, chapter jumps,
 * bookmark and note buttons, day/night and background colours, font size, share and gift links,
 * purchase buttons and text-to-speech reading. createControlPanel inflates the layout once per
 * activity and wires every listener; show_ and update keep the two sliders in step with the
 * reader, skipping a slider while the user drags it. Reading aloud starts in selectVoicer, which
 * configures the synthesizer and calls gotoPrePagraph, then startListen, then getNextText. Each
 * finished utterance posts to handlerRecognizer to fetch the next paragraph, and onSpeakProgress
 * turns the page partway through a paragraph that crosses the page end. Remote calls load the
 * book's sale data, fetch and save listening time, and save reading progress when exit leads to
 * exitReader.
 */
package org.geometerplus.android.fbreader;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.gardefen.onekeyshare.OnekeyShare;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.ShopCarActivity;
import com.gardefen.shop.common.BookVo;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.ShopCarManager;
import com.gardefen.shop.common.StudyListen;
import com.gardefen.shop.common.StudyLogManager;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.ToolUtil;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mob.MobSDK;
import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;

import org.geometerplus.android.fbreader.api.Api;
import org.geometerplus.android.fbreader.api.ApiServerImplementation;
import org.geometerplus.android.fbreader.api.TextPosition;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.BookNote;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.library.ZLibrary;
import org.geometerplus.zlibrary.core.util.ZLColor;
import org.geometerplus.zlibrary.core.view.ZLView;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnCenterPosCallback;
import zhy.com.highlight.shape.CircleLightShape;

/**
 * Popup panel registered with the application under ID; its window and views exist only after
 * createControlPanel has run for an activity.
 */
final class SettingsPopup extends PopupPanel {
	/**
	 * Key passed to Application.showPopup in runSettings and returned by getId, so both must stay
	 * equal.
	 */
	final static String ID = "SettingsPopup";
	
	LinearLayout dayView;
	LinearLayout nightView;
	TextView titleTipView;
	TextView pageTipView;
	LinearLayout chapterTipView;
	TextView prevChapterView;
	TextView nextChapterView;
	ImageView bookmarkView;
	ImageView bg1View;
	ImageView bg2View;
	ImageView bg3View;
	ImageView bg4View;

	/**
	 * The four lower panels (main settings, background/font, voice, navigation) are toggled so
	 * that mostly one settings panel shows beside the navigation bar; listen mode keeps navigation
	 * plus voice visible.
	 */
	LinearLayout mainsetView;
	LinearLayout bgFontView;
	LinearLayout voiceSetView;
	LinearLayout navigateView;
	LinearLayout voiceView;
	
	// 语音合成对象
	private SpeechSynthesizer mTts;
	/**
	 * Share id made fresh for each share in shareBook and read back by the share callback, which
	 * passes it to addShareUrl.
	 */
	private String sid;
	/**
	 * Gift code taken from the launching intent; the gift button is shown only when it is
	 * non-empty and not "0", and it is put into the gift link.
	 */
	private String ggkCode;
	/**
	 * Book id from the intent, set when loadbook runs with a network; saveProgress sends it and
	 * getBookid returns it.
	 */
	private String bookid;
	/**
	 * Volatile because it is read from speech-synthesizer callbacks and the handler as well as
	 * from click listeners.
	 */
	private volatile boolean isListenMode = false;
	/**
	 * Index of the next paragraph getNextText will read; getNextText advances it by one per
	 * paragraph, so while a paragraph is spoken it already points one past it.
	 */
	private volatile int currentParagraphIndex = 0;
	/**
	 * lastParaLen, lastParaOfPageLen and isLastPara are set by getNextText for the paragraph that
	 * runs past the page end, and onSpeakProgress uses them to turn the page partway through
	 * speaking it.
	 */
	private volatile int lastParaLen = 0;
	private volatile int lastParaOfPageLen = 0;
	private volatile boolean isLastPara = false;
	/**
	 * True until the first paragraph of a listening session is read, so that reading begins at the
	 * first visible word rather than at the paragraph start; stopListen sets it back to true.
	 */
	private boolean isFirstRead = true;
	
	/**
	 * pageIsInProgress and brightIsInProgress are true while the user drags the page or brightness
	 * slider, so update does not reset the slider under the finger.
	 */
	private volatile boolean pageIsInProgress;
	private volatile boolean brightIsInProgress;
	/**
	 * Bookmark at the start of the current page, or null; it decides the bookmark icon and whether
	 * the bookmark button deletes or adds.
	 */
	private volatile Bookmark thisBookmark;
	
	/**
	 * Sale data filled by loadbook's response; while it is null both purchase buttons refuse with
	 * a network toast.
	 */
	private BookVo book;
	ShopCarManager shopcar;//购物车
	private Button button_buypbook;//购买实体书
	private Button button_buyebook;//购买电子书
	
	private FBReader myActivity; //当前activity
	private HighLight mHightLight;
	
	/**
	 * Spinner labels; index i matches the stored speed value 50 + 5*i, so index 0 is "50" and
	 * index 5 is "75".
	 */
	private static final String[]  speedList = { "1倍速", "1.1倍速", "1.2倍速", "1.3倍速", "1.4倍速","1.5倍速"};  
    private ArrayAdapter<String>  speedAdapter;  
    private Spinner spinner;
    /**
     * Listening record from getListenTime holding "days" and "minutes"; exit reads both and treats
     * a null record as zero.
     */
    private JSONObject listenObj;//某天听书记录
    
	SettingsPopup(FBReaderApp application) {
		super(application);
	}

	@Override
	public String getId() {
		return ID;
	}

	/**
	 * Opens the panel only when its window is absent or hidden. It clears both drag flags, hides
	 * the chapter tip, looks up a bookmark at the page start cursor to pick the icon, then shows
	 * the popup.
	 */
	public void runSettings() {
		if (myWindow == null || myWindow.getVisibility() == View.GONE) {
			pageIsInProgress = false;
			brightIsInProgress = false;
			if(chapterTipView != null)
				chapterTipView.setVisibility(View.GONE);
			initPosition();
			
			thisBookmark = Library.Instance().getBookmark(getReader().Model.Book, getReader().getTextView().getStartCursor());
			if(bookmarkView != null)
			{
				if(thisBookmark != null)
					bookmarkView.setImageResource(R.drawable.selection_bookmark_active);
				else
					bookmarkView.setImageResource(R.drawable.selection_bookmark_default);
					
			}
			
			if(chapterTipView != null)
				chapterTipView.setVisibility(View.GONE);
			Application.showPopup(ID);
		}
	}
	
	@Override
	protected void show_() {
		super.show_();
		if (myWindow != null) {
			setupSettings(myWindow);
			setupBrightSet(myWindow);
		}
	}

	@Override
	protected void update() {
		if (!pageIsInProgress && myWindow != null) {
			setupSettings(myWindow);
		}
		if (!brightIsInProgress && myWindow != null) {
			setupBrightSet(myWindow);
		}
	}

	@Override
	public void createControlPanel(final FBReader activity, RelativeLayout root) {
		myActivity=activity;
		myActivity.setIsListenMode(isListenMode);
		if (myWindow != null && activity == myWindow.getActivity()) {
			if(isListenMode)
			{
				navigateView.setVisibility(View.VISIBLE);
				voiceSetView.setVisibility(View.VISIBLE);
				mainsetView.setVisibility(View.GONE);
				bgFontView.setVisibility(View.GONE);
			}
			return;
		}

		myWindow = new PopupWindow(activity, root, PopupWindow.Location.FullScreen, true);

		final View view = activity.getLayoutInflater().inflate(R.layout.reader_settings, myWindow, false);
		button_buypbook=(Button) view.findViewById(R.id.button_buypbook);
		button_buyebook=(Button) view.findViewById(R.id.button_buyebook);
		
		// Paper-book purchase: needs a "bookId" extra that is non-empty and not the text "null",
		// plus loaded sale data. It adds a cart item of type "1" priced at the discounted price.
		// Only a "success" result posts the cart-changed event and opens the dialog, whose
		// positive button just dismisses while the negative button opens the cart activity.
		button_buypbook.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(shopcar==null)
					shopcar=new ShopCarManager(myWindow.getContext());
				String bookId = myWindow.getActivity().getIntent().getStringExtra("bookId");
				if (bookId != null && !"".equals(bookId) && !"null".equals(bookId))  {
					if(book==null)
					{
						Toast.makeText(myWindow.getContext(), "请您检查您的网络，此书暂无法购买", Toast.LENGTH_LONG).show();
						return;
					}
					HashMap<String, String> map = new HashMap<String, String>();
				    map.put("bookName", book.getTitle());
				    MobclickAgent.onEvent(myWindow.getContext(), "buyRealBook", map);//统计购买实体书
					
					BookVo book_temp=new BookVo();
					book_temp.setBookId(bookId);
					book_temp.setBookType("1");
					book_temp.setTitle(book.getTitle());
					book_temp.setPrice(book.getDisPrice());
					book_temp.setCoverImgPath(book.getCoverImgPath());
					String result = shopcar.add(book_temp);
					if ("success".equals(result)){
						EventBus.getDefault().post("shopcar_changed");//购物车中记录发生变化
						CustomDialog.Builder dialog_builder = new CustomDialog.Builder(myWindow.getContext());
						dialog_builder.setType("info").setTitle("提示信息").setMessage("图书已添加到购物车，是否立即完成购买？")
								.setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}

								}).setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										android.content.Intent intent = new android.content.Intent();
										intent.setClass(myWindow.getContext(), ShopCarActivity.class);
										myWindow.getActivity().startActivity(intent);
										myWindow.getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
									}
								});
						CustomDialog dia = dialog_builder.create();
						dia.show();
					}
				}else{
					Toast.makeText(myWindow.getContext(),
							"此书无法在商城购买", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// E-book purchase works like the paper-book handler but uses type "0" and the e-book
		// price; any result other than "success" shows a toast that the e-book is already in the
		// cart.
		button_buyebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shopcar==null)
					shopcar=new ShopCarManager(myWindow.getContext());
				
				String bookId = myWindow.getActivity().getIntent().getStringExtra("bookId");
				if (bookId != null && !"".equals(bookId) && !"null".equals(bookId))  {
					if(book==null)
					{
						Toast.makeText(myWindow.getContext(), "请您检查您的网络，此书暂无法购买", Toast.LENGTH_LONG).show();
						return;
					}
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("bookName", book.getTitle());
					MobclickAgent.onEvent(myWindow.getContext(), "buyEpubBook", map);//统计购买电子书
					
					BookVo book_temp=new BookVo();
					book_temp.setBookId(bookId);
					book_temp.setBookType("0");
					book_temp.setTitle(book.getTitle());
					book_temp.setPrice(book.getePrice());
					book_temp.setCoverImgPath(book.getCoverImgPath());
					String result = shopcar.add(book_temp);
					if ("success".equals(result)){
						EventBus.getDefault().post("shopcar_changed");//购物车中记录发生变化
						CustomDialog.Builder dialog_builder = new CustomDialog.Builder(myWindow.getContext());
						dialog_builder.setType("info").setTitle("提示信息").setMessage("图书已添加到购物车，是否立即完成购买？")
								.setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}

								}).setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										android.content.Intent intent = new android.content.Intent();
										intent.setClass(myWindow.getContext(), ShopCarActivity.class);
										myWindow.getActivity().startActivity(intent);
										myWindow.getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
									}
								});
						CustomDialog dia = dialog_builder.create();
						dia.show();
					}else
						Toast.makeText(myWindow.getContext(),"电子书已加入购物车", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(myWindow.getContext(),
							"此书无法在商城购买", Toast.LENGTH_LONG).show();
				}
			}
		});
		// Both purchase buttons start hidden; loadbook's response decides which ones appear.
		button_buyebook.setVisibility(View.GONE);
		button_buypbook.setVisibility(View.GONE);
		
		final LinearLayout notebtnView = (LinearLayout)view.findViewById(R.id.LinearLayout_notebtn);
		// Hides this panel before opening the note dialog for the current page.
		notebtnView.setOnClickListener(new OnClickListener() {
			public void onClick(final View arg0) {
				hide_();
				showNotewindow("笔记");
			}
		});
		
		chapterTipView = (LinearLayout)view.findViewById(R.id.LinearLayout_tip);
		titleTipView = (TextView)view.findViewById(R.id.tip_title);
		pageTipView = (TextView)view.findViewById(R.id.tip_page);
		
		prevChapterView = (TextView)view.findViewById(R.id.prevChapter);
		nextChapterView = (TextView)view.findViewById(R.id.nextChapter);
		
		// Previous chapter: walks the entries of allSubTrees(1) and remembers the last one whose
		// paragraph differs from the current top-level entry. On reaching the current entry it
		// jumps to the remembered one and shows its title and progress; a remembered entry with no
		// reference gives the first-chapter toast.
		prevChapterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TOCTree currentTree = getCurrentTopTree();
				if(currentTree == null)
					return;
				TOCTree resultTree = null;
				
				//遍历目录，找到上一张
				for (TOCTree tree : getReader().Model.TOCTree.allSubTrees(1)) {
					if (tree.getReference() == null || tree.getReference().ParagraphIndex != currentTree.getReference().ParagraphIndex) {
						resultTree = tree;
		
					} else {
						if(resultTree == null){
		
						} else {
		
							if(resultTree.getReference() != null)
							{
								getReader().getTextView().gotoPosition(resultTree.getReference().ParagraphIndex, 0, 0);
								getReader().getViewWidget().repaint();
								chapterTipView.setVisibility(View.VISIBLE);
								titleTipView.setText(resultTree.getText());
								// Two decimals with at least one integer digit; with LCurrent 3
								// and LTotal 8 the text becomes "37.50%".
								DecimalFormat df2 = new DecimalFormat("######0.00");
								String sss = df2.format(100.0*getReader().getTextView().pageSizePosition().LCurrent/getReader().getTextView().pageSizePosition().LTotal);
								pageTipView.setText(sss + "%");
							} else {
								Toast.makeText(myActivity, "已经第一章", Toast.LENGTH_LONG).show();
							}
		
						}
						break;
		
		
					}
		
		
				}
			}
		});
		
		// Next chapter: with no current TOC entry it jumps to paragraph 1. Otherwise it advances
		// the iterator to the entry matching the current paragraph and moves to the entry that
		// follows it. If nothing follows, it toasts that this is the last chapter.
		nextChapterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TOCTree currentTree = getCurrentTopTree();
				if(currentTree == null){
					getReader().getTextView().gotoPosition(1, 0, 0);
					getReader().getViewWidget().repaint();
					return;
				}
				TOCTree resultTree;
		
				//遍历目录，找到下一张
				Iterator<TOCTree> it = getReader().Model.TOCTree.allSubTrees(1).iterator();
		
				while(it.hasNext()) {
					TOCTree tree = it.next();
					TOCTree.Reference ref = tree.getReference();
					if (ref == null || tree.getReference().ParagraphIndex != currentTree.getReference().ParagraphIndex) {
						continue;
		
					} else {
						if(it.hasNext()){
							resultTree = it.next();
							if(resultTree.getReference() != null)
							{
								getReader().getTextView().gotoPosition(resultTree.getReference().ParagraphIndex, 0, 0);
								getReader().getViewWidget().repaint();
								chapterTipView.setVisibility(View.VISIBLE);
								titleTipView.setText(resultTree.getText());
								DecimalFormat df2 = new DecimalFormat("######0.00");
								String sss = df2.format(100.0*getReader().getTextView().pageSizePosition().LCurrent/getReader().getTextView().pageSizePosition().LTotal);
								pageTipView.setText(sss + "%");
							}
		
						} else {
							Toast.makeText(myActivity, "已经最后一章", Toast.LENGTH_LONG).show();
						}
						break;
		
		
					}
		
		
				}
			}
		});
		
		mainsetView = (LinearLayout)view.findViewById(R.id.LinearLayout_mainset);
		bgFontView = (LinearLayout)view.findViewById(R.id.LinearLayout_bgfontset);
		voiceSetView = (LinearLayout)view.findViewById(R.id.LinearLayout_voicerset);
		
		// Font button swaps the main settings panel for the background/font panel.
		final LinearLayout fontView = (LinearLayout)view.findViewById(R.id.LinearLayout_fontset);
		fontView.setOnClickListener(new OnClickListener() {
			public void onClick(final View arg0) {
				mainsetView.setVisibility(View.GONE);
				bgFontView.setVisibility(View.VISIBLE);
				voiceSetView.setVisibility(View.GONE);
			}
		});
		
		voiceView = (LinearLayout)view.findViewById(R.id.LinearLayout_voice);
		// Voice button shows the voice panel and restarts reading with the saved voice; any saved
		// value other than the three known voices falls back to "x2_xiaohou". It also starts the
		// listen log and fetches today's listening record, which exit uses.
		voiceView.setOnClickListener(new OnClickListener() {
			public void onClick(final View arg0) {
				mainsetView.setVisibility(View.GONE);
				bgFontView.setVisibility(View.GONE);
				voiceSetView.setVisibility(View.VISIBLE);
				String voicer = PreferenceUtil.getString(myWindow.getActivity(), "settings_voicer");
				if(voicer == null || "".equals(voicer) || "null".equals(voicer) || !( "x_jinger".equals(voicer) || "x2_xiaohou".equals(voicer) || "x2_chaoge".equals(voicer) ))
					voicer = "x2_xiaohou";
				selectVoicer(voicer);
				//听书记录
				StudyLogManager.beginListen(myActivity);
				//获取听书记录
				getListenTime();
			}
		});
		
		final LinearLayout backButton = (LinearLayout)view.findViewById(R.id.LinearLayout_back);
		// Back goes through exit, which may first show the listening-progress dialog.
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				exit() ;
			}
		});
		
		final LinearLayout navigateButton = (LinearLayout)view.findViewById(R.id.LinearLayout_navigate);
		navigateView = navigateButton;
		final LinearLayout blankButton = (LinearLayout)view.findViewById(R.id.LinearLayout_blank);
		// Outside listen mode, a tap on the blank area resets the panels to their default layout,
		// hides the popup and clears the text selection. In listen mode, a first tap with the
		// voice panel open hides everything while speech goes on; a later tap brings navigation
		// and the voice panel back.
		blankButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				if(!isListenMode)
				{
					navigateView.setVisibility(View.VISIBLE);
					mainsetView.setVisibility(View.VISIBLE);
					bgFontView.setVisibility(View.GONE);
					voiceSetView.setVisibility(View.GONE);
					Application.hideActivePopup();
					Application.runAction("selectionClear");
					hide_();
				}else{
					if(voiceSetView.getVisibility() == View.VISIBLE)
					{
						navigateView.setVisibility(View.GONE);
						mainsetView.setVisibility(View.GONE);
						bgFontView.setVisibility(View.GONE);
						voiceSetView.setVisibility(View.GONE);
						Application.hideActivePopup();
						hide_();
					}
					else{
						navigateView.setVisibility(View.VISIBLE);
						voiceSetView.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		
		final LinearLayout shareButton = (LinearLayout)view.findViewById(R.id.LinearLayout_share);
		// The share SDK is initialised on each tap before shareBook fetches the book data.
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				//分享
				MobSDK.init(myWindow.getActivity());
				shareBook(myWindow.getActivity().getIntent().getStringExtra("bookId"));
			}
		});

		final LinearLayout giftButton = (LinearLayout)view.findViewById(R.id.LinearLayout_gift);
		// Gift visibility is fixed when the panel is created, from the intent's gift code.
		ggkCode = myWindow.getActivity().getIntent().getStringExtra("ggkCode");
		if(ggkCode != null && !"".equals(ggkCode) && !"0".equals(ggkCode))
			giftButton.setVisibility(View.VISIBLE);
		else
			giftButton.setVisibility(View.GONE);
		giftButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				//赠送
				MobSDK.init(myWindow.getActivity());
				giftBook(myWindow.getActivity().getIntent().getStringExtra("bookId"));
			}
		});
		
		bookmarkView = (ImageView)view.findViewById(R.id.imageview_bookmark);
		if(thisBookmark != null)
			bookmarkView.setImageResource(R.drawable.selection_bookmark_active);
		else
			bookmarkView.setImageResource(R.drawable.selection_bookmark_default);
		
		final LinearLayout bookmarkButton = (LinearLayout)view.findViewById(R.id.LinearLayout_bookmark);
		// Toggles the page bookmark: an existing one is deleted; otherwise one is added with the
		// top-level chapter title, or an empty title when there is none, and saved. The page is
		// repainted afterwards so its bookmark mark updates.
		bookmarkButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				final FBReaderApp Reader = (FBReaderApp)FBReaderApp.Instance();
				
				if(thisBookmark != null){
					thisBookmark.delete();
					bookmarkView.setImageResource(R.drawable.selection_bookmark_default);
					thisBookmark = null;
					SvoToast.showHint(myActivity, "标签已删除", 5);
				} else {
					final TOCTree topTree = getCurrentTopTree();
					final Bookmark bookmark = Reader.addBookmark(topTree != null ? topTree.getText() : "", 50, true);
					bookmark.save();
					bookmarkView.setImageResource(R.drawable.selection_bookmark_active);
					thisBookmark = bookmark;
					
					SvoToast.showHint(myActivity, "标签已添加", 5);
				}
				getReader().getViewWidget().repaint();
			}
		});
		
		// Order matters: initThirdSet sets the visibility of nightView and dayView, which
		// initFirstSet assigns, and initSecondSet builds its speed spinner with myActivity.
		initFirstSet(view);
		initSecondSet(view);
		initThirdSet(view);

		//android 4.4及以下版本不显示新功能提示
		if(Build.VERSION.SDK_INT>19)
			showNextTipViewOnCreated();
		
		// Starts the sale-data request; the purchase buttons change when it answers.
		loadbook();

		// The view is added only after all listeners are wired.
		myWindow.addView(view);
	}
	
	/**
	 * Climbs from the current TOC entry to its level-1 ancestor by following Parent (Level minus
	 * 1) times; a level-3 entry climbs twice. Returns null when the reader has no current entry.
	 */
	private TOCTree getCurrentTopTree(){
		final TOCTree tree = getReader().getCurrentTOCElement();
		if (tree == null) {
			return null;
		}
		int level = tree.Level;
		TOCTree topTree = tree;
		while(level>1){
			topTree=(topTree!=null)?topTree.Parent:null;
			level--;
		}
		return topTree;
	}
	
	/**
	 * Shares the book: with a network, it fetches book data under a loading dialog and builds a
	 * share with a new UUID sid in the link. The summary has "&nbsp;" turned into two spaces and
	 * "<br>" into CRLF. A completed share reports the sid through addShareUrl. Parse errors are
	 * printed and the share is dropped; the dialog is dismissed on success or failure.
	 */
	private void shareBook(final String bookId){
		if(!NetStateUtil.isNetworkAvailable(myWindow.getActivity())){
			Toast.makeText(myWindow.getActivity(), "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://www.ebook-store.example/app/book_getBook.action?bookID="+bookId;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(myWindow.getActivity());
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog != null)
					loadDialog.dismiss();
				try{
					JSONObject book = (JSONObject) response.get("results");
					OnekeyShare oks = new OnekeyShare();
					
					sid = ToolUtil.makeUUID();
					
					String bookName = book.getString("bookName");
					String bookId = book.getString("bookID");
					String summary = book.getString("summary");
					String url_rel = "http://www.ebook-store.example/m/book/detail?from=share&id="+ bookId +"&sid="+sid;
					//关闭sso授权
					oks.disableSSOWhenAuthorize(); 

					oks.setTitle(bookName);
					oks.setTitleUrl(url_rel);
					oks.setText(summary.replaceAll("&nbsp;", "  ").replaceAll("<br>", "\r\n"));
					oks.setImageUrl("http://www.ebook-store.example"+book.getString("coverImgPath"));
					oks.setUrl(url_rel);
					oks.setCallback(new PlatformActionListener() {
						@Override
						public void onError(Platform arg0, int arg1, Throwable arg2) {
							Toast.makeText(myWindow.getActivity(), "分享失败", 5).show();
						}
						@Override
						public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
							addShareUrl(sid);
						}
						@Override
						public void onCancel(Platform arg0, int arg1) {
							Toast.makeText(myWindow.getActivity(), "分享取消", 5).show();
						}
						
					});
					// 启动分享GUI
					oks.show(myWindow.getActivity());
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if(loadDialog != null)
					loadDialog.dismiss();
			}
		});
	}
	
	/**
	 * Records a completed share, but only with a network and a logged-in user (preference "1").
	 * The link uses the loaded book's id, or the intent's "bookId" when sale data has not arrived;
	 * the response is ignored.
	 */
	private void addShareUrl(final String sid){
		if(!NetStateUtil.isNetworkAvailable(myWindow.getActivity())){
			return;
		}
		if(!"1".equals(PreferenceUtil.getString(myWindow.getActivity(), "user_islogin")))
			return;//未登录
		String memberid = PreferenceUtil.getString(myWindow.getActivity(), "user_memberid");
		
		RequestParams requestParams = new RequestParams();
		requestParams.put("memberId", memberid);
		requestParams.put("sid", sid);
		requestParams.put("url", "http://www.ebook-store.example/m/book/detail?from=share&id="+ (book != null ? book.getBookId() : myWindow.getActivity().getIntent().getStringExtra("bookId")) +"&sid="+sid);
		
		String url = "http://www.ebook-store.example/app/jarticle_share.action";
		HttpUtil.post(url, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
			}
		});
	}
	
	/**
	 * Gift share: the same book fetch as shareBook, but with a fixed greeting, a link carrying
	 * ggkCode, three platforms hidden, and no completion callback.
	 */
	private void giftBook(final String bookId){
		if(!NetStateUtil.isNetworkAvailable(myWindow.getActivity())){
			Toast.makeText(myWindow.getActivity(), "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String url = "http://www.ebook-store.example/app/book_getBook.action?bookID="+bookId;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			private LoadDialog loadDialog = new LoadDialog(myWindow.getActivity());
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				if(loadDialog != null)
					loadDialog.dismiss();
				try{
					JSONObject book = (JSONObject) response.get("results");
					OnekeyShare oks = new OnekeyShare();
					
					String bookName = book.getString("bookName");
					String bookId = book.getString("bookID");
					String summary = "您的好友赠送您一本电子书，请收取礼物。";
					String url_rel = "http://www.ebook-store.example/wap/bookWapAction_sharecode.action?bookID="+ bookId +"&ggkCode="+ggkCode;
					oks.addHiddenPlatform(WechatMoments.NAME); // 去除“朋友圈”平台
					oks.addHiddenPlatform(QZone.NAME); // 去除“QQ空间”平台
					oks.addHiddenPlatform(WechatFavorite.NAME);// 去除微信“微信收藏”平台
					
					//关闭sso授权
					oks.disableSSOWhenAuthorize(); 

					oks.setTitle(bookName);
					oks.setTitleUrl(url_rel);
					oks.setText(summary.replaceAll("&nbsp;", "  ").replaceAll("<br>", "\r\n"));
					oks.setImageUrl("http://www.ebook-store.example"+book.getString("coverImgPath"));
					oks.setUrl(url_rel);
					// 启动分享GUI
					oks.show(myWindow.getActivity());
					
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				if(loadDialog != null)
					loadDialog.dismiss();
			}
		});
	}
	
	/**
	 * Page slider progress is zero-based while pages start at 1, so progress 4 opens page 5; only
	 * user moves navigate.
	 */
	private void initFirstSet(View view){
		final SeekBar slider = (SeekBar)view.findViewById(R.id.book_position_slider);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				pageIsInProgress = false;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				pageIsInProgress = true;
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
				if (fromUser) {
					gotoPage(position + 1);
				}
			}
		});
		
		LinearLayout catalogView = (LinearLayout)view.findViewById(R.id.LinearLayout_catalog);
		// Opens the table-of-contents activity with a slide-in animation.
		catalogView.setOnClickListener(new OnClickListener() {
			public void onClick(final View arg0) {
				android.content.Intent intent = new android.content.Intent();
				intent.setClass(myWindow.getActivity(), BookNavigateActivity.class);
				myWindow.getActivity().startActivity(intent);
				myWindow.getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
			}
		});	
		
		nightView = (LinearLayout)view.findViewById(R.id.LinearLayout_night);
		dayView = (LinearLayout)view.findViewById(R.id.LinearLayout_day);

		// Night: switches to the dark profile, sets its background to black, resets and repaints
		// the view, and sets brightness to 0.
		nightView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				nightView.setVisibility(View.GONE);
				dayView.setVisibility(View.VISIBLE);
				getReader().setColorProfileName("defaultDark");
				getReader().getColorProfile().BackgroundOption.setValue(new ZLColor(0,0,0));
				getReader().getViewWidget().reset();
				getReader().getViewWidget().repaint();
				
				ZLibrary.Instance().setScreenBrightness(0);
			}
		});
		
		// Day: switches to the light profile and sets brightness to 30; any exception from the
		// brightness call is ignored.
		dayView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				nightView.setVisibility(View.VISIBLE);
				dayView.setVisibility(View.GONE);
				getReader().setColorProfileName("defaultLight");
				getReader().getViewWidget().reset();
				getReader().getViewWidget().repaint();
				
				try {
					myWindow.getActivity().getContentResolver();
					
					ZLibrary.Instance().setScreenBrightness(30);
				} catch (Exception e) {
				}
			}
		});
	}
	
	LinearLayout voicer1View;
	LinearLayout voicer2View;
	LinearLayout voicer3View;
	LinearLayout videoStopView;
	LinearLayout videoPlayPrevView;
	LinearLayout videoPlayNextView;
	
	/**
	 * Wires the voice panel: each of the three voice buttons calls selectVoicer with its voice
	 * name, and the playback buttons continue, step back or stop reading. It then restores the
	 * saved speed into the spinner.
	 */
	private void initSecondSet(View view){
		voicer1View = (LinearLayout)view.findViewById(R.id.LinearLayout_x_jinger);
		voicer2View = (LinearLayout)view.findViewById(R.id.LinearLayout_x2_xiaohou);
		voicer3View = (LinearLayout)view.findViewById(R.id.LinearLayout_x2_chaoge);
		voicer1View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				selectVoicer("x_jinger");
			}
		});
		voicer2View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				selectVoicer("x2_xiaohou");
			}
		});
		voicer3View.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				selectVoicer("x2_chaoge");
			}
		});
		
		videoPlayNextView = (LinearLayout)view.findViewById(R.id.LinearLayout_playnext);
		videoPlayPrevView = (LinearLayout)view.findViewById(R.id.LinearLayout_playprev);
		videoStopView = (LinearLayout)view.findViewById(R.id.LinearLayout_stop);
		videoPlayNextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				startListen();
			}
		});
		// Steps back two because currentParagraphIndex already points past the paragraph being
		// spoken: reading paragraph 10 leaves it at 11, and 11 − 2 restarts at 9.
		videoPlayPrevView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				gotoPrePagraph(2);
			}
		});
		videoStopView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				stopListen();
			}
		});
		
		spinner = (Spinner) view.findViewById(R.id.voice_speed);
		//将可选内容与ArrayAdapter连接起来  
        speedAdapter = new ArrayAdapter<String>(myActivity, R.layout.select_item, R.id.contentTextView, speedList);  
        spinner.setAdapter(speedAdapter);
        // Maps the stored speed back to a spinner index (for example "60" selects index 2); an
        // unknown value leaves the spinner's default selection. The listener is attached after
        // this.
        String speed = PreferenceUtil.getString(myWindow.getActivity(), "settings_speed");
        if(speed == null || "".equals(speed))
        	spinner.setSelection(0, true);
        else if("50".equals(speed))
        	spinner.setSelection(0, true);
        else if("55".equals(speed))
        	spinner.setSelection(1, true);
        else if("60".equals(speed))
        	spinner.setSelection(2, true);
        else if("65".equals(speed))
        	spinner.setSelection(3, true);
        else if("70".equals(speed))
        	spinner.setSelection(4, true);
        else if("75".equals(speed))
        	spinner.setSelection(5, true);
        spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinner.setVisibility(View.VISIBLE);
	}
	
	//Spinner 选择语速
	class SpinnerSelectedListener implements OnItemSelectedListener {  
        @Override  
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {  
        	String speed = "50";
        	if(position == 0)
        		speed = "50";
        	else if(position == 1)
        		speed = "55";
        	else if(position == 2)
        		speed = "60";
        	else if(position == 3)
        		speed = "65";
        	else if(position == 4)
        		speed = "70";
        	else if(position == 5)
        		speed = "75";
        	PreferenceUtil.putString(myWindow.getActivity(), "settings_speed", speed);
        	String voicer = PreferenceUtil.getString(myWindow.getActivity(), "settings_voicer");
        	if("x_jinger".equals(voicer))//径儿
        	{
            	int s_speed = Integer.valueOf(speed);
            	s_speed = (int)(s_speed * 1.2);
            	speed = ""+ s_speed;
        	}
        	if (mTts != null){
				mTts.setParameter("speed", speed);
				mTts.stopSpeaking();
				gotoPrePagraph(1);
			}
        }  
  
        @Override  
        public void onNothingSelected(AdapterView<?> parent) {  
        }  
    } 

	/**
	 * Wires the brightness slider, the system-brightness button, the font size limits and the four
	 * background buttons. It then sets the day/night toggle and the selected background to match
	 * the reader's current profile and colour.
	 */
	private void initThirdSet(View view){
		final SeekBar slider_bright = (SeekBar)view.findViewById(R.id.reader_brightness_slider);
		slider_bright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				brightIsInProgress = false;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				brightIsInProgress = true;
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
				if (fromUser) {
					ZLibrary.Instance().setScreenBrightness(position);
				}
			}
		});
		
		ImageView bright = (ImageView)view.findViewById(R.id.read_toolbar_systembrightness);
		// Applies the system's SCREEN_BRIGHTNESS setting to the reader; a missing setting leaves
		// brightness unchanged.
		bright.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int brightnessMode = 0;
				try {
					brightnessMode = Settings.System.getInt(myWindow.getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
					ZLibrary.Instance().setScreenBrightness(brightnessMode);
				} catch (Settings.SettingNotFoundException e) {
				}
			}
		});
		
		LinearLayout fontMinus = (LinearLayout)view.findViewById(R.id.LinearLayout_fontminus);
		// Refuses to shrink when the size after a step of 2 would be 40 or less: size 42 is
		// refused, size 44 goes to the decrease action.
		fontMinus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				ZLTextStyleCollection styleCollection = ZLTextStyleCollection.Instance();
				int fontsize = styleCollection.getBaseStyle().FontSizeOption.getValue();
				if(fontsize-2<=40){
					SvoToast.showHint(myWindow.getContext(), "已经不能再小了", 1);
				}else{
					Application.runAction("decreaseFont");
				}
			}
		});
		
		LinearLayout fontAdd= (LinearLayout)view.findViewById(R.id.LinearLayout_fontadd);
		// Refuses to grow when the size after a step of 2 would be 80 or more: size 78 is refused,
		// size 76 goes to the increase action.
		fontAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				ZLTextStyleCollection styleCollection = ZLTextStyleCollection.Instance();
				int fontsize = styleCollection.getBaseStyle().FontSizeOption.getValue();
				if(fontsize+2>=80){
					SvoToast.showHint(myWindow.getContext(), "已经不能再大了", 1);
				}else{
					Application.runAction("increaseFont");
				}
			}
		});
		
		bg1View = (ImageView)view.findViewById(R.id.reader_bgcolor1);
		bg1View.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setBgColor(1);
			}
		});
		bg2View = (ImageView)view.findViewById(R.id.reader_bgcolor2);
		bg2View.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setBgColor(2);
			}
		});
		bg3View = (ImageView)view.findViewById(R.id.reader_bgcolor3);
		bg3View.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setBgColor(3);
			}
		});
		bg4View = (ImageView)view.findViewById(R.id.reader_bgcolor4);
		bg4View.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setBgColor(4);
			}
		});
	
		// The light profile shows the night button; any other profile shows the day button and
		// sets brightness to 0.
		if("defaultLight".equals(getReader().getColorProfileName()))
		{
			nightView.setVisibility(View.VISIBLE);
			dayView.setVisibility(View.GONE);
			
			try {
				myWindow.getActivity().getContentResolver();
			} catch (Exception e) {
			}
		}
		else
		{
			nightView.setVisibility(View.GONE);
			dayView.setVisibility(View.VISIBLE);
			ZLibrary.Instance().setScreenBrightness(0);
		}
		
		// Marks the background button whose colour matches the current background exactly; these
		// four RGB values must match those in setBgColor, and any other colour leaves all four
		// unmarked.
		ZLColor color = getReader().getColorProfile().BackgroundOption.getValue();
		if(color.Red ==246 && color.Green == 245 && color.Blue==241)
		{
			bg1View.setImageResource(R.drawable.toolbar_color_1_s);
		} else if(color.Red ==240 && color.Green == 226 && color.Blue==205)
		{
			bg2View.setImageResource(R.drawable.toolbar_color_2_s);
		} else if(color.Red ==198 && color.Green == 223 && color.Blue==200)
		{
			bg3View.setImageResource(R.drawable.toolbar_color_3_s);
		} else if(color.Red ==202 && color.Green == 222 && color.Blue==239)
		{
			bg4View.setImageResource(R.drawable.toolbar_color_4_s);
		}
	}
	
	/**
	 * Marks button idx (1–4) and applies its colour. A colour always moves the reader to the light
	 * profile and shows the night toggle, since the background is set on that profile. Any other
	 * idx only clears the marks.
	 */
	private void setBgColor(int idx){
		clearBgSelected();
		ZLColor color = null;
		switch(idx){
		case 1:
			bg1View.setImageResource(R.drawable.toolbar_color_1_s);
			color = new ZLColor(246, 245, 241);
			break;
		case 2:
			bg2View.setImageResource(R.drawable.toolbar_color_2_s);
			color = new ZLColor(240, 226, 205);
			break;
		case 3:
			bg3View.setImageResource(R.drawable.toolbar_color_3_s);
			color = new ZLColor(198, 223, 200);
			break;
		case 4:
			bg4View.setImageResource(R.drawable.toolbar_color_4_s);
			color = new ZLColor(202, 222, 239);
			break;
		}
		
		if(color != null){
			nightView.setVisibility(View.VISIBLE);
			dayView.setVisibility(View.GONE);
			getReader().setColorProfileName("defaultLight");
			getReader().getColorProfile().BackgroundOption.setValue(color);
			getReader().getViewWidget().reset();
			getReader().getViewWidget().repaint();
		}
	}
	
	private void clearBgSelected(){
		bg1View.setImageResource(R.drawable.toolbar_color_1);
		bg2View.setImageResource(R.drawable.toolbar_color_2);
		bg3View.setImageResource(R.drawable.toolbar_color_3);
		bg4View.setImageResource(R.drawable.toolbar_color_4);
	}

	/**
	 * Sets the slider to the zero-based page, and only when it differs: 120 pages with page 5
	 * current gives max 119 and progress 4.
	 */
	private void setupSettings(final PopupWindow window) {
		final SeekBar slider = (SeekBar)window.findViewById(R.id.book_position_slider);
		final ZLTextView.PagePosition pagePosition = getReader().getTextView().pagePosition();
		if (slider.getMax() != pagePosition.Total - 1 || slider.getProgress() != pagePosition.Current - 1) {
			slider.setMax(pagePosition.Total - 1);
			slider.setProgress(pagePosition.Current - 1);
		}
	}
	
	/**
	 * The brightness slider always runs 0–100 and shows the level the library reports.
	 */
	private void setupBrightSet(final PopupWindow window) {
		int brightnessLevel = ZLibrary.Instance().getScreenBrightness();
		final SeekBar slider = (SeekBar)window.findViewById(R.id.reader_brightness_slider);
		slider.setMax(100);
		slider.setProgress(brightnessLevel);
	}

	/**
	 * Page 1 goes through gotoHome, other pages through gotoPage; the widget is then reset and
	 * repainted.
	 */
	private void gotoPage(int page) {
		ZLTextView textView = getReader().getTextView();
		if (page == 1) {
			textView.gotoHome();
		} else {
			textView.gotoPage(page);
		}
		getReader().getViewWidget().reset();
		getReader().getViewWidget().repaint();
	}
	
	/**
	 * Returns the text to speak for currentParagraphIndex and advances it by one. The index is
	 * clamped to the first paragraph on screen. If it lies past the last paragraph on screen (but
	 * before the book's end), the view is moved there and the method recurses. Spaces are
	 * stripped, empty paragraphs are skipped by recursion, and the paragraph is highlighted. Any
	 * exception gives "", which ends reading.
	 */
	public String getNextText()
	{
		ZLTextWordCursor cursor = getReader().getTextView().getStartCursor();
		ZLTextWordCursor endCursor = getReader().getTextView().getEndCursor();
		int start_position = cursor.getParagraphIndex();
		int end_position = endCursor.getParagraphIndex();
		int lastParaIdx = getReader().getTextView().getModel().getParagraphsNumber();
		
		try {
			Api api = new ApiServerImplementation();
			// Paging alone may not reach the next paragraph, so the start position is set
			// directly: one past the start when the page holds a single paragraph, else the
			// paragraph just before the target.
			if(currentParagraphIndex > end_position && currentParagraphIndex < lastParaIdx)
			{
				//对于最后一段可能无法通过翻页完成，只能手动调整startcursor
				if(start_position == end_position){
					getReader().getTextView().gotoPosition(start_position + 1, 0, 0);
				}else{
					getReader().getTextView().gotoPosition(currentParagraphIndex - 1, 0, 0);
				}
				return getNextText();
			}
			
			if(currentParagraphIndex < start_position)
				currentParagraphIndex = start_position;
			// On the book's final page, once the last paragraph is done there is nothing left to
			// read.
			if(endCursor.getParagraphCursor().isLast() && currentParagraphIndex>end_position)
				 return "";
			String text = api.getParagraphText(currentParagraphIndex);
			if(text != null){
				text = text.replaceAll(" ", "");
				
				int startelement = cursor.getElementIndex(); 
				// On the first read of a page that begins mid-paragraph, text is cut at the
				// character where the CJK count exceeds startelement − 4; with startelement 10 it
				// starts at the 7th CJK character. Highlighting starts at startelement − 1.
				if(isFirstRead && startelement > 0){
					int count=0;
					for(int i=0;i<text.length();i++)
					{
						if(isChineseByBlock(text.charAt(i)))
							count++;
						if(count>startelement-4)
						{
							text = text.substring(i, text.length());
							break;
						}
					}
					api.highlightArea(
							new TextPosition(currentParagraphIndex, startelement-1, startelement-1),
							new TextPosition(currentParagraphIndex+1, 0, 0)
					);
				} else {
					api.highlightArea(
							new TextPosition(currentParagraphIndex, 0, 0),
							new TextPosition(currentParagraphIndex+1, 0, 0)
					);
				}
				
				isFirstRead = false;
			}
			currentParagraphIndex++;
			if(text == null || "".equals(text)){
				return getNextText();
			} else {
				// When the paragraph just read is the last one on the page and the page is not the
				// book's end, it stores the paragraph length and the element index of the page
				// end, so onSpeakProgress can turn the page partway through.
				if(currentParagraphIndex-1 == end_position && !endCursor.getParagraphCursor().isLast()){
					lastParaLen = text.length();
					lastParaOfPageLen = endCursor.getElementIndex();
					isLastPara = true;
				}
				return text;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 判断一个字符是否是中文
	 */
	private boolean isChineseByBlock(char c) { 
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c); 
		if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || 
				ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || 
				ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B || 
				ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C || 
				ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D || 
				ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || 
				ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT) { 
			return true; 
		} 
		return false; 
	} 
	
	/**
	 * Moves the read position back cout paragraphs and restarts speech; cout 1 replays the
	 * paragraph just read. From index 0 this gives −1, which getNextText clamps to the page start.
	 */
	private void gotoPrePagraph(int cout){
		currentParagraphIndex = currentParagraphIndex - cout;
		startListen();
	}
	
	/**
	 * Created without a looper argument, so it runs on the thread that built the popup; each empty
	 * message from onCompleted reads and speaks the next paragraph. The chain stops when listen
	 * mode is off, the synthesizer is gone, or no text is left.
	 */
	Handler handlerRecognizer = new Handler() {
		@Override
		public void handleMessage (Message message) {
			super.handleMessage(message);
			if(!isListenMode || mTts == null)
				return;
			String text = getNextText();
			if(text != null && !"".equals(text)){
				mTts.startSpeaking(text, mSynListener);
			}
		}
	};
	
	/**
	 * Without a synthesizer it asks the user to pick a voice first; otherwise it stops current
	 * speech and speaks the next text.
	 */
	private void startListen() {
		 if( null == mTts ){
			Toast.makeText(myWindow.getActivity(), "请选择话音", Toast.LENGTH_SHORT).show();
			 return;
		 }
		 
		 mTts.stopSpeaking();
		 String text = getNextText();
		mTts.startSpeaking(text, mSynListener);
	}
	
	/**
	 * Leaves listen mode and resets the read position and page-turn state, but only when a
	 * synthesizer exists; it then clears the highlight (errors ignored) and restores the default
	 * panels. The listen log is ended in every case.
	 */
	private void stopListen()
	{
		isListenMode = false;
		myActivity.setIsListenMode(isListenMode);
		isFirstRead = true;
		if( null != mTts ){
			currentParagraphIndex = 0;
			lastParaLen = 0;
			lastParaOfPageLen = 0;
			isLastPara = false;
			mTts.stopSpeaking();
			try {
				Api api = new ApiServerImplementation();
				api.clearHighlighting();
			} catch (Exception e) {
			}
			navigateView.setVisibility(View.VISIBLE);
			mainsetView.setVisibility(View.VISIBLE);
			bgFontView.setVisibility(View.GONE);
			voiceSetView.setVisibility(View.GONE);
			Application.hideActivePopup();
		}
		
		//听书记录
		StudyLogManager.endListen(myActivity);
	}
	
	/**
	 * Needs a network, since the engine is set to cloud. It marks the chosen voice, saves it,
	 * builds the speed (default "50", scaled by 1.2 for "x_jinger"), and creates the synthesizer
	 * on first use. It then sets all parameters, enters listen mode, and restarts at the current
	 * paragraph.
	 */
	private void selectVoicer(String voicer){
		if(!NetStateUtil.isNetworkAvailable(myWindow.getActivity())){
			Toast.makeText(myWindow.getActivity(), "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		voicer1View.setBackgroundResource(0);
		voicer2View.setBackgroundResource(0);
		voicer3View.setBackgroundResource(0);
		if("x_jinger".equals(voicer))
		{
			voicer1View.setBackgroundResource(R.drawable.corners_bgblack);
		} else if("x2_xiaohou".equals(voicer)){
			voicer2View.setBackgroundResource(R.drawable.corners_bgblack);
		} else if("x2_chaoge".equals(voicer)){
			voicer3View.setBackgroundResource(R.drawable.corners_bgblack);
		}
		
		PreferenceUtil.putString(myWindow.getActivity(), "settings_voicer", voicer);
		String speed = PreferenceUtil.getString(myWindow.getActivity(), "settings_speed");
		if(speed == null || "".equals(speed))
			speed = "50";
		if("x_jinger".equals(voicer))//径儿
		{
        	int s_speed = Integer.valueOf(speed);
        	s_speed = (int)(s_speed * 1.2);
        	speed = ""+ s_speed;
		}
		
		// The speech utility must be created before the synthesizer, and the synthesizer is kept
		// for later calls until exitReader destroys it.
		if( null == mTts ){
			SpeechUtility.createUtility(myWindow.getActivity(), "appid=YOUR_IFLYTEK_APP_ID");
			// 创建合成对象
			mTts = SpeechSynthesizer.createSynthesizer(myWindow.getActivity(), mTtsInitListener);
		}
		//合成参数设置
		  mTts.setParameter("params", null);
		//设置使用云端引擎   
		  mTts.setParameter("engine_type", "cloud");
		//设置发音人
		  mTts.setParameter("voice_name", voicer);
		//设置合成语速
		  mTts.setParameter("speed", speed);
		//设置合成音调
		  mTts.setParameter("pitch", "50");
		//设置合成音量
		  mTts.setParameter("volume", "90");
		//设置播放器音频流类型
		  mTts.setParameter("stream_type", "3");
		//设置播放合成音频打断音乐播放
		  mTts.setParameter("request_audio_focus", "true");
		//设置音频格式
		  mTts.setParameter("audio_format","wav");
		  isListenMode = true;
		  mTts.stopSpeaking();
		  gotoPrePagraph(1);
	}
	
	/**
	 * When a local listening record exists, it shows the listening-streak dialog before leaving;
	 * otherwise it exits at once. Minutes = stored milliseconds / 60000 plus the server's minutes
	 * for today. A record of 1,200,000 ms (20 min) plus 15 gives 35, which is at least 30 while 15
	 * was below 30, so days grows by one. The message counts the remaining 7 − days. Confirm exits
	 * and uploads the time; cancel stays in the reader.
	 */
	public void exit() {
		String jsonListenTime=PreferenceUtil.getString(myActivity, Constant.STUDYLOG_LISTEN_KEY, "");//用户听书时间
		if(jsonListenTime != null && !"".equals(jsonListenTime))
		{			
			StudyListen studyListen = new JSONDeserializer<StudyListen>().deserialize(jsonListenTime);
            
			if(isListenMode)//还未结束听书，挂起
			{
				StudyLogManager.endListen(myActivity);
			}
			
			int days = 0;//已听天数
			int minutes = 0;//当天听书时间
			try{
				if(listenObj != null){
					days = listenObj.getInt("days");
					minutes = listenObj.getInt("minutes");
				}
			}catch(Exception e){		}
			
			// Integer division drops partial minutes, so 1,199,999 ms counts as 19.
			long timelen = studyListen.getTimeLength()/1000/60;
			timelen += minutes;
			if(timelen>=30 && minutes<30)//当天听书时间超过30分钟,且之前未达到30分钟
				days ++;
			int still7 = 7-days;
			String tipString = "再连续听"+still7+"天，每天30分钟，就能免费获赠价值45元的月会员啦，加油吧少年！";
			if(days == 0)
				tipString = "连续听"+still7+"天，每天30分钟，就能免费获赠价值45元的月会员啦，加油吧少年！";
			else if(days == 7)
				tipString = "太棒了，您已连续7天听书满30分钟，恭喜获赠月会员！学以致用，继续加油!";
            
			CustomDialog.Builder builder = new CustomDialog.Builder(myActivity);
			builder.setType("info").setTitle("提示信息").setMessage(tipString)
				.setPositiveButton("取消", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).setNegativeButton("确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isListenMode)//还未结束听书，挂起
							StudyLogManager.endListen(myActivity);
						
						exitReader();
						saveListenTime();
					}
				});
			CustomDialog dia = builder.create();
			dia.show();
		}else
			exitReader();
	}
	
	/**
	 * Stops reading if it is active, destroys and clears the synthesizer so a later selectVoicer
	 * rebuilds it, sends progress, and runs the application's exit action.
	 */
	private void exitReader()
	{
		if(isListenMode)
			stopListen();
		isListenMode = false;
		myActivity.setIsListenMode(isListenMode);
		currentParagraphIndex = 0;
		if( null != mTts ){
			mTts.destroy();
			mTts = null;
		}
		
		saveProgress();
		
		Application.hideActivePopup();
		Application.runAction("exit");
	}
	
	/**
	 * 初始化监听。
	 */
	private InitListener mTtsInitListener = new InitListener() {
		// Any non-zero init code is shown as a failure toast with that code.
		@Override
		public void onInit(int code) {
			if (code != 0) {
				Toast.makeText(myWindow.getActivity(), "初始化失败,错误码："+code, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * 合成回调监听。
	 */
	private SynthesizerListener mSynListener = new SynthesizerListener() {
		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
		}
		
		// A clean finish posts the message that reads the next paragraph; an error only logs its
		// code and description, which ends the reading chain.
		@Override
		public void onCompleted(SpeechError error) {
			if (error != null) {
				Log.d("mySynthesiezer complete code:", error.getErrorCode()+"");
				Log.d("mySynthesiezer complete code:", error.getErrorDescription()+"");
			}else
			{
				handlerRecognizer.sendEmptyMessage(0);
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {}

		@Override
		public void onSpeakBegin() {
			
		}

		@Override
		public void onSpeakPaused() {
			
		}

		@Override
		public void onSpeakProgress(int percent, int beginPos, int endPos) {
			//播放进度超过本页最后一段在本页内的部分则翻页
			if(isLastPara && percent > lastParaOfPageLen*100/lastParaLen){
				isLastPara = false;
				getReader().getViewWidget().startAnimatedScrolling(
						ZLView.PageIndex.next,
						ZLView.Direction.rightToLeft, 10);//以动画的方式切换分页
			}
		}

		@Override
		public void onSpeakResumed() {
			
		}
	};
	
	/**
	 * With a network, it fetches sale data for the intent's book and the saved member id, and
	 * fills book. Sale type "1" shows only the paper-book button, "2" only the e-book button, and
	 * anything else both. The e-book button is then hidden unless the intent's "BookPath" ends in
	 * "_free.epub". Parse errors are ignored.
	 */
	private void loadbook()
	{
		if(!NetStateUtil.isNetworkAvailable(myWindow.getActivity())){
			return;
		}
		bookid = myWindow.getActivity().getIntent().getStringExtra("bookId");
		String url = "http://www.ebook-store.example/app/book_getBook.action?memberID="+PreferenceUtil.getString(myWindow.getActivity(), "user_memberid")+"&bookID="+bookid;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try{
					JSONObject jobject = (JSONObject) response.get("results");

					book=new BookVo();
					
					book.setBookId(jobject.getString("bookID"));
					book.setTitle(jobject.getString("bookName"));
					book.setPrice(jobject.getDouble("price"));
					book.setDisPrice(jobject.getDouble("disPrice"));
					book.setePrice(jobject.getDouble("ebookPrice"));
					book.setDiscount(jobject.getString("discount"));
					book.setPubDate(jobject.getString("pubDate"));
					book.setAuthor(jobject.getString("author"));
					book.setSaleType(jobject.getString("saleType"));
					book.setCoverImgPath(jobject.getString("coverImgPath"));
					book.setPubState(jobject.getString("pubState"));
					if("1".equals(book.getSaleType())){
						button_buyebook.setVisibility(View.GONE);
						button_buypbook.setVisibility(View.VISIBLE);
					}else if("2".equals(book.getSaleType())){
						button_buyebook.setVisibility(View.VISIBLE);
						button_buypbook.setVisibility(View.GONE);
					}else{
						button_buyebook.setVisibility(View.VISIBLE);
						button_buypbook.setVisibility(View.VISIBLE);
					}
					if(!myWindow.getActivity().getIntent().getStringExtra("BookPath").endsWith("_free.epub"))
						button_buyebook.setVisibility(View.GONE);
						
				}catch(Exception e){		}
				
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
			}
		});
	}
	
	/**
	 * Opens the note dialog anchored at the page start cursor, labelled with the top-level chapter
	 * title or an empty title; a null cursor does nothing. The tab argument is not read.
	 */
	private void showNotewindow(String tabtag){
        final ZLTextWordCursor cursor = getReader().getTextView().getStartCursor();
        if (cursor.isNull()) {
            return;
        }

        final TOCTree tree = getCurrentTopTree();
        final BookNote bookNote;
        if(tree == null)
        	bookNote = new BookNote(getReader().Model.Book, getReader().getTextView().getModel().getId(), cursor, 50, "", "");
        else
        	bookNote = new BookNote(getReader().Model.Book, getReader().getTextView().getModel().getId(), cursor, 50, tree.getText(), "");

        FragmentManager fManager = myActivity.getFragmentManager();
        BookNoteAddFragment dialog = new BookNoteAddFragment(bookNote);
        dialog.show(fManager, "bookNoteDialog");
	}
	
	/**
	 * Lets other code switch listen mode without the synthesizer and view changes that stopListen
	 * and selectVoicer make.
	 */
	public void setIsListenMode(boolean mode){
		isListenMode = mode;
	}
	
	public boolean getIsListenMode(){
		return isListenMode;
	}
	
	public String getBookid(){
		return bookid;
	}
	
	/**
	 * 创建activity后显示新功能提示
	 */
	public void showNextTipViewOnCreated(){
        // Builds a guide overlay that waits for layout, then circles the voice button with the
        // listening tip; autoRemove is off, so the overlay stays until a tap advances it with
        // next.
        mHightLight = new HighLight(myActivity)
          .autoRemove(false)//设置点击后是否自动移除高亮
          .enableNext()//开启连续显示的功能
          .setOnLayoutCallback(new HighLightInterface.OnLayoutCallback() {
              @Override
              public void onLayouted() {
                  mHightLight
                        .addHighLight(R.id.LinearLayout_voice, R.layout.guide_info_listen
                                ,new OnCenterPosCallback(100f),new CircleLightShape())
                        .show();
              }
          })
          .setClickCallback(new HighLightInterface.OnClickCallback() {//设置点击高亮区域的回调
              @Override
              public void onClick() {
                  mHightLight.next();//显示下一个
              }
          });
    }
	/**
	 * 获取听书时间
	*/
	private void getListenTime(){
		// Only with a network and a logged-in user; a "success" reply carrying a studyListen
		// object replaces listenObj, and anything else leaves it as it was.
		if(!NetStateUtil.isNetworkAvailable(myActivity)){
			return;
		}
		if(!"1".equals(PreferenceUtil.getString(myActivity, "user_islogin")))
			return;//未登录
		//获取听书记录
		String memberid = PreferenceUtil.getString(myActivity, "user_memberid");
		String url = "http://www.ebook-store.example/app/jstudy_getListenTime.action?memberID="+memberid;
		HttpUtil.get(url, null, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try{
					String msg = (String) response.get("err_msg");
					if("success".equals(msg)){
						if(response.get("studyListen") != null && !"".equals(response.get("studyListen"))){
							 JSONObject jobject = (JSONObject) response.get("studyListen");
							 listenObj = jobject;
						}
					}
				}catch(Exception e){		}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
			}
		});
	}
	
	/**
	 * 保存听书时间
	*/
	private void saveListenTime(){
		// Uploads whole minutes from the local record (125,000 ms sends "2") for a logged-in user.
		// The local record is cleared only when the server answers "success" or "finish", so a
		// failed upload keeps it for the next exit.
		if(!NetStateUtil.isNetworkAvailable(myActivity)){
			return;
		}
		if(!"1".equals(PreferenceUtil.getString(myActivity, "user_islogin")))
			return;//未登录
		String jsonListenTime=PreferenceUtil.getString(myActivity, Constant.STUDYLOG_LISTEN_KEY, "");//用户听书时间
		if(jsonListenTime == null || "".equals(jsonListenTime))
			return;
		StudyListen studyListen = new JSONDeserializer<StudyListen>().deserialize(jsonListenTime);//数据模型类
		//提交服务器
		String memberid = PreferenceUtil.getString(myActivity, "user_memberid");
		
		RequestParams requestParams = new RequestParams();
		requestParams.put("memberID", memberid);
		requestParams.put("minutes", ""+studyListen.getTimeLength()/1000/60);
		String url = "http://www.ebook-store.example/app/jstudy_saveListenTime.action";
		HttpUtil.post(url, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try{
					String msg = (String) response.get("err_msg");
					if("success".equals(msg) || "finish".equals(msg)){//提交成功，清空本地听书记录
						PreferenceUtil.putString(myActivity, Constant.STUDYLOG_LISTEN_KEY, "");
					}
				}catch(Exception e){		}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
			}
		});
	}
	
	/**
	 * 保存阅读进度
	*/
	private void saveProgress(){
		// Sends the page-size position as a percentage with two decimals (LCurrent 3 of LTotal 8
		// gives "37.50"), together with the member and book ids, and only for a logged-in user
		// with a network; the reply is ignored.
		if(!NetStateUtil.isNetworkAvailable(myActivity)){
			return;
		}
		if(!"1".equals(PreferenceUtil.getString(myActivity, "user_islogin")))
			return;//未登录
		String memberid = PreferenceUtil.getString(myActivity, "user_memberid");
		
		ZLTextView.PageSizePosition ppp = getReader().getTextView().pageSizePosition();
		
		DecimalFormat df2 = new DecimalFormat("######0.00");
		String sss = df2.format(100.0*ppp.LCurrent/ppp.LTotal);
		
		RequestParams requestParams = new RequestParams();
		requestParams.put("memberID", memberid);
		requestParams.put("targetID", bookid);
		requestParams.put("progress", sss);
		String url = "http://www.ebook-store.example/app/jstudy_saveProgress.action";
		HttpUtil.post(url, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
			}
		});
	}
}
