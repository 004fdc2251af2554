/*
 * Shows a floating dialog in which a logged-in user enters a code and redeems it for an e-book.
 * submit first runs checkLogin, then sends the member id and the code as an HTTP GET. When the
 * reply's err_msg is "success", it reads the bookshelf saved in preferences and adds the returned
 * book and its epub attachments to it. It then writes the shelf back, posts "bookshelf_reload" on
 * EventBus and opens a confirmation dialog. onResume resizes the dialog window each time the
 * fragment resumes.
 */
package com.gardefen.shop.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.activity.UserRegistActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class LaunchFirstFragment extends DialogFragment {
	private View contentView;
	
	/**
	 * Holds the code the user types. submit reads it, and the field is cleared after a successful
	 * redemption.
	 */
	private TextView ggkcodeTxt;
	private TextView loginBtn;
	private TextView registBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// The style must be set in onCreate, before the dialog is built, so that the FloatDialog
		// theme applies to it.
		setStyle(STYLE_NORMAL, R.style.FloatDialog);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		contentView = inflater.inflate(R.layout.launchfirst_fragment, container);
	
		LinearLayout close_layout = (LinearLayout)contentView.findViewById(R.id.LinearLayout_close);
		close_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LaunchFirstFragment.this.dismiss();
			}
		});
		
		ggkcodeTxt = (TextView)contentView.findViewById(R.id.ggkcode);
		
		loginBtn = (TextView)contentView.findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
		        intent.setClass(getActivity(), UserLoginActivity.class);
				startActivity(intent);
				// overridePendingTransition is called right after startActivity so the slide
				// animation applies to this transition.
				getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			}
		});
		
		registBtn = (TextView)contentView.findViewById(R.id.regist_btn);
		registBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
		        intent.setClass(getActivity(), UserRegistActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			}
		});
		
		Button exchangeBtn = (Button)contentView.findViewById(R.id.button_exchange);
		exchangeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// All checks (login, empty input, network) happen inside submit, so a tap may end
				// in a hint instead of a request.
				submit();
			}
		});
		
		return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Window attributes are adjusted here because the dialog and its window exist by the time
        // the fragment resumes.
        Window dialogWindow = getDialog().getWindow();
        
        // A ColorDrawable of color 0 is fully transparent, so only the layout's own background is
        // visible.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        
        DisplayMetrics d = new DisplayMetrics();;
        
		Display display = getActivity().getWindowManager().getDefaultDisplay();
        
        display.getMetrics(d);// 获取屏幕宽、高用
        
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 
        
        lp.gravity = Gravity.CENTER_VERTICAL;
        
        // The dialog is 100 px narrower than the screen: a 1080 px wide display gives a 980 px
        // wide dialog.
        lp.width = (int) (d.widthPixels-100);
        
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        dialogWindow.setAttributes(lp);
    }
	
	private void submit () {
		// If the user is not logged in, checkLogin has already opened the login screen, so submit
		// simply stops.
		if(!checkLogin()) return;
		String ggkcode = ggkcodeTxt.getText().toString();
		
		// Only an exactly empty string is rejected; the text is not trimmed, so a code made of
		// spaces is still sent.
		if("".equals(ggkcode) || "".equals(ggkcode)) {
			SvoToast.showHint(getActivity(), "请输入刮刮卡", 5);
			return;
		}
		
		// 检查当前网络是否可用
        if(!NetStateUtil.isNetworkAvailable(getActivity())) {
        	SvoToast.showHint(getActivity(), "网络不可用", 5);
			return;
        }
        
        // Both query values are URI-encoded, so characters such as '&' or spaces in the code
        // cannot break the query string.
        String url = "http://www.ebookstore.example/app/user_getEBook.action?memberID=" + android.net.Uri.encode(PreferenceUtil.getString(getActivity(), "user_memberid")) + "&ggkCode=" + android.net.Uri.encode(ggkcode);
        
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			// The loading dialog is created together with the handler. It is shown in onStart and
			// dismissed in both onSuccess and onFailure.
			private LoadDialog loadDialog = new LoadDialog(getActivity());
            @Override
			public void onStart() {
				super.onStart();
				loadDialog.show("正在验证...");
				loadDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);

				if(loadDialog!=null) {
					loadDialog.dismiss();
				}
				
				try {
					
					// response.get throws a JSONException if err_msg is absent; the outer catch
					// turns that into the failure hint.
					if(!"success".equals(response.get("err_msg"))) {
						SvoToast.showHint(getActivity(), "刮刮卡输入错误，请重试", 5);
						return;
					}
								
    				String bookshelf_txt = PreferenceUtil.getString(getActivity(), Constant.BOOKSHELF_KEY);
    				List<BookShelfVo> bookshelf = null;
    				// If the stored shelf text cannot be parsed, or parses to null, an empty list
    				// is used instead, and the stored text is replaced when the shelf is saved.
    				try {
    					bookshelf = BookShelfManager.jsonToBookList(bookshelf_txt);
    				} catch (Exception e) {
    					bookshelf = new ArrayList<BookShelfVo>();
    				}

    				if(bookshelf==null) {
    					bookshelf = new ArrayList<BookShelfVo>();
    				}
    				JSONObject bookInfo = response.getJSONObject("data");
    				JSONDeserializer<List<Map>> deserializer = new JSONDeserializer<List<Map>>();
    				List<Map> affixList = (List<Map>)deserializer.deserialize(response.get("affixList").toString());
    				
    				for(Map affix: affixList) {
    					// Only attachments with affixSortType "2" and affixType ".epub" are added.
    					// Their download path is the upload base plus id plus type, so id "123"
    					// gives ".../123.epub".
    					if("2".equals(affix.get("affixSortType")) && ".epub".equals(affix.get("affixType"))) {
    						String filepath = "http://www.ebookstore.example/upload/book/" + affix.get("affixID") + affix.get("affixType");
							BookShelfVo newbook = new BookShelfVo();
							newbook.setId((String)affix.get("affixID"));
							newbook.setName((String)affix.get("affixName"));
							newbook.setImgurl(bookInfo.getString("coverImgPath"));
							newbook.setFilePath(filepath);
							// Attachments are stored with IsTryRead "4", while the main book below
							// gets "0".
							newbook.setIsTryRead("4");
							newbook.setType("f");
							BookShelfManager.addBookToShelf(bookshelf, newbook);
    					}
    				}
    				

					// The shelf is saved and the reload event posted only inside this branch.
					// Attachments added above are therefore stored only together with the main
					// book. getString throws if bookID is missing, which also leads to the catch.
					if(bookInfo!=null && bookInfo.getString("bookID")!=null) {
						ggkcodeTxt.setText("");
						
						BookShelfVo newbook = new BookShelfVo();
						newbook.setId(bookInfo.getString("bookID"));
						newbook.setName(bookInfo.getString("bookName"));
						newbook.setImgurl(bookInfo.getString("coverImgPath"));
						newbook.setIsTryRead("0");
						newbook.setType("f");
						BookShelfManager.addBookToShelf(bookshelf, newbook);
						
						// The whole shelf is serialized back to JSON under BOOKSHELF_KEY,
						// replacing the previous value.
						PreferenceUtil.putString(getActivity(), Constant.BOOKSHELF_KEY, BookShelfManager.bookListToJson(bookshelf));

						// Subscribers to String events receive "bookshelf_reload" and can refresh
						// their shelf view.
						EventBus.getDefault().post("bookshelf_reload");
						
						showConfirmDialog();	
					}
				} catch(Exception e) {
					e.printStackTrace();
					SvoToast.showHint(getActivity(), "兑换电子书失败，请稍后重试", 5);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if(loadDialog!=null) {
					loadDialog.dismiss();
				}
				SvoToast.showHint(getActivity(), "兑换电子书失败，请稍后重试", 5);
			}
		});
	}
	
	private boolean checkLogin() {
		// The login state is stored as the string "1". Any other value, including a missing
		// preference, counts as logged out.
		if(!"1".equals(PreferenceUtil.getString(getActivity(), "user_islogin"))) {
			SvoToast.showHint(getActivity(), "请您登录后再进行兑换", 5);
			
			Intent intent = new Intent();
	        intent.setClass(getActivity(), UserLoginActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right,R.anim.umeng_fb_slide_out_from_left);
			
			return false;
		}
		return true;
	}
	
	/**
     * 显示确认对话框
     */
    private void showConfirmDialog() {
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        // The positive button only closes the dialog. The negative button also switches
        // MainActivity to index 0, so the host activity must be a MainActivity or the cast fails.
        builder.setType("info")
        	   .setTitle("提示信息")
               .setMessage("已兑换成功，电子书已经添加到您的书架！")
               .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                   }
               })
               .setNegativeButton("去看电子书", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                       ((MainActivity)getActivity()).setIndexSelected(0);
                   }
               });
        builder.create().show();
    }
}
