/*
 * Shows the user's locally stored bookshelf in a grid and sends taps to reading, group discussion,
 * a group detail popup or the cloud shelf. The shelf lives as one JSON string in preferences under
 * Constant.BOOKSHELF_KEY. loadBookShelf parses it into bookList, which booksAdapter displays, and
 * every reorder or rename writes the whole list back as JSON. Opening a book first checks storage
 * permission, and entries whose isTryRead is "3" first pass a server check of the member's monthly
 * subscription. The field book holds the last tapped shelf entry, and the group popup and
 * saveTitle write into it, so it must be set before the popup opens.
 */
package com.gardefen.shop.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoToast;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.BookShelfManagerActivity;
import com.gardefen.shop.activity.CloudShelfActivity;
import com.gardefen.shop.activity.MainActivity;
import com.gardefen.shop.activity.StudyGroupActivity;
import com.gardefen.shop.activity.UserLoginActivity;
import com.gardefen.shop.adapter.BookShelfAdapter;
import com.gardefen.shop.adapter.BookShelfDetailAdapter;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.ExtendGridView;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class StudyBookFragment extends Fragment {

	private View view;
	/**
	 * Request code passed to EasyPermissions; each of the three permission requests in this class
	 * uses this same value.
	 */
	private static final int RC_STORAGE_PERM = 123;

	private Activity activity;

	/**
	 * booksAdapter is constructed with this list object, so loadBookShelf clears and refills it in
	 * place instead of assigning a new list, and each change is followed by notifyDataSetChanged.
	 */
	private List<BookShelfVo> bookList = new ArrayList<BookShelfVo>();
	/**
	 * Children of the group currently shown in the detail popup, handed to groupDetailAdapter;
	 * refilled from the tapped group's sublist each time a group opens.
	 */
	private List<BookShelfVo> groupDetailList = new ArrayList<BookShelfVo>();
	private ExtendGridView myBooksGridview;
	private BookShelfAdapter booksAdapter;
	private BookShelfDetailAdapter groupDetailAdapter;

	// 定义PopupWindow对象
	private View contentView;
	/**
	 * Both popups are created lazily on their first show and reused afterwards; contentView ends
	 * up pointing at whichever popup layout was inflated last.
	 */
	private PopupWindow popupGroupDetailWindow;
	private PopupWindow popupMenuWindow;

	private ClearEditText text_group_title;
	private TextView textview_group_title;
	private LinearLayout LinearLayout_close;
	private LinearLayout LinearLayout_save;

	// popmenu
	private LinearLayout bookshelf_menu_goshop;
	private LinearLayout bookshelf_menu_import;
	/**
	 * Shelf entry last tapped in the main grid; the group popup stores reordered children in it,
	 * saveTitle renames it, and loadBookShelf re-points it after a reload.
	 */
	private BookShelfVo book;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity is kept for the toasts, intents, transition animations and window
		// alpha changes used throughout.
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tab_studycenter_book_fragment,
				container, false);

		// Registration here pairs with unregister in onDestroyView, so reload events are handled
		// only while the view exists.
		EventBus.getDefault().register(this);
		// 我的书架
		myBooksGridview = (ExtendGridView) view
				.findViewById(R.id.myBooksGridView);
		myBooksGridview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Any position at or past the end of bookList is treated as the
						// cloud-shelf cell rather than a book, and it needs a login first.
						if (position < bookList.size()) {
							book = bookList.get(position);
							// 打开阅读器
							if ("f".equals(book.getType())) {
								if ("3".equals(book.getIsTryRead())) {
									checkMonthPayValid(book);
								} else {
									openbook(book, "0");
								}
							} else {
								// Clearing first keeps the previous group's children from
								// lingering; a null sublist leaves the popup grid empty.
								groupDetailList.clear();
								if (book.getSubList() != null) {
									groupDetailList.addAll(book.getSubList());
								}
								showPopGroupDetailwindow(book.getName());
							}
						} else { // 跳转到云书架
							if (!checkLogin())
								return;

							Intent intent = new Intent();
							intent.setClass(activity, CloudShelfActivity.class);
							startActivity(intent);
							activity.overridePendingTransition(
									R.anim.umeng_fb_slide_in_from_right,
									R.anim.umeng_fb_slide_out_from_left);
						}
					}
				});

		myBooksGridview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					// A long press on any cell opens the shelf manager; returning true consumes
					// the event so no item click follows.
					public boolean onItemLongClick(AdapterView<?> parent,
												   View itemView, int position, long id) {
						Intent intent = new Intent();
						intent.setClass(activity, BookShelfManagerActivity.class);
						startActivity(intent);
						activity.overridePendingTransition(
								R.anim.umeng_fb_slide_in_from_right,
								R.anim.umeng_fb_slide_out_from_left);
						return true;
					}
				});

		booksAdapter = new BookShelfAdapter(getActivity(), bookList);
		myBooksGridview.setAdapter(booksAdapter);

		// 开始交流,跳转到群组
		booksAdapter.setOnStudyBtnClickListener(new BookShelfAdapter.MyStudyBtnListener() {
			@Override
			public void onStudyBtnClick(BookShelfVo book) {
				// The book moves to the front and its isExitGroup becomes "0" before the list is
				// saved, so the new order persists; for example [A, B, C] with the button pressed
				// on C becomes [C, A, B].
				bookList.remove(book);
				book.setIsExitGroup("0");
				bookList.add(0,book);
				booksAdapter.notifyDataSetChanged();
				String bookListStr = BookShelfManager.bookListToJson(bookList);
				PreferenceUtil.putString(activity, Constant.BOOKSHELF_KEY,
						bookListStr);
				// 跳转到研讨区群组
				Intent intent = new Intent();
				intent.putExtra("bookID", book.getId());
				intent.putExtra("bookName", book.getName());
				intent.putExtra("bookCover", book.getImgurl());
				intent.setClass(activity, StudyGroupActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(
						R.anim.umeng_fb_slide_in_from_right,
						R.anim.umeng_fb_slide_out_from_left);
			}
		});

		// 开始阅读,跳转到阅读器
		booksAdapter.setOnListenBtnClickListener(new BookShelfAdapter.MyListenBtnListener() {
			@Override
			public void onListenBtnClick(BookShelfVo book) {

				// Same routing as the item click, except that openbook gets "1" here where the
				// item click passes "0".
				if ("3".equals(book.getIsTryRead())) {
					checkMonthPayValid(book);
				} else {
					openbook(book, "1");
				}
			}
		});

		// Must run after booksAdapter is created, because loadBookShelf calls notifyDataSetChanged
		// on it.
		loadBookShelf();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Only the string "bookshelf_reload" triggers a reload; saveTitle posts it too, so this
	 * fragment reparses its own saved list after a rename.
	 */
	@Subscribe
	public void onEventMainThread(String name) {
		if ("bookshelf_reload".equals(name)) {
			loadBookShelf();
		}
	}

	/**
	 * The user counts as logged in only when the preference "user_islogin" is exactly "1";
	 * otherwise a hint is shown, the login screen opens, and false tells the caller to stop.
	 */
	private boolean checkLogin() {
		if (!"1".equals(PreferenceUtil.getString(getActivity(),
				"user_islogin"))) {
			SvoToast.showHint(activity, "请您登录后查看", 5);
			Intent intent1 = new Intent();
			intent1.setClass(activity, UserLoginActivity.class);
			startActivity(intent1);
			activity.overridePendingTransition(
					R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left);

			return false;
		}
		return true;
	}

	/**
	 * Without read-storage permission nothing opens: the request is made and this call does not
	 * retry the open. With permission the book opens, an analytics event with its name is logged,
	 * and the shelf is saved.
	 */
	private void openbook(BookShelfVo book, String type) {
		if (hasStoragePermission()) {
			BookShelfManager.openBook(getActivity(), book, type);
			HashMap<String, String> map = new HashMap<java.lang.String, java.lang.String>();
			map.put("bookName", book.getName());
			MobclickAgent.onEvent(getActivity(), "readBook", map);
			// The book moves to the front only when remove finds it, so a book that is not in
			// bookList is never added to the shelf.
			if (bookList.remove(book)) {
				bookList.add(0, book);
			}
			booksAdapter.notifyDataSetChanged();
			String bookListStr = BookShelfManager.bookListToJson(bookList);
			PreferenceUtil.putString(activity, Constant.BOOKSHELF_KEY,
					bookListStr);
			// The recommendation reload is posted only when the shelf holds two or more books.
			if (bookList.size() > 1) {
				EventBus.getDefault().post("recommand_books_reload");
			}
		} else {
			EasyPermissions.requestPermissions(activity,
					getString(R.string.rationale_ask), RC_STORAGE_PERM,
					Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}

	/**
	 * 校验包月权限
	 *
	 * @param book
	 */
	private void checkMonthPayValid(final BookShelfVo book) {
		// A network connection and a stored member id are both needed; if either is missing, a
		// toast is shown and no request is sent.
		if (!NetStateUtil.isNetworkAvailable(activity)) {
			Toast.makeText(activity, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		String memberid = PreferenceUtil.getString(activity, "user_memberid");
		if (memberid == null || "".equals(memberid)) {
			Toast.makeText(activity, "包月书籍需登录后阅读", Toast.LENGTH_LONG).show();
			return;
		}

		// The loading dialog belongs to this handler: it appears in onStart and is dismissed in
		// both onSuccess and onFailure. An err_msg of "success" opens the book with "0", whichever
		// button started the check, and "overdue" shows the end date from the response. "notopen"
		// and every other value each show their own toast.
		HttpUtil.get("http://www.bookshop.example/app/user_getUserMonthRent.action?memberID=" + memberid,
				null, new JsonHttpResponseHandler() {

					private LoadDialog loadDialog = new LoadDialog(activity);

					@Override
					public void onStart() {
						super.onStart();
						loadDialog.show("加载中...");
						loadDialog.setCanceledOnTouchOutside(false);
					}

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
						// A missing key or a value that is not a string throws here, and the
						// exception is swallowed after the dialog has already closed.
						try {
							String err_msg = (String) response.get("err_msg");
							if ("success".equals(err_msg)) {
								openbook(book, "0");
							} else if ("overdue".equals(err_msg)) {
								String enddate = (String) response
										.get("enddate");
								Toast.makeText(activity,
										"包月服务于" + enddate + "已到期",
										Toast.LENGTH_LONG).show();
							} else if ("notopen".equals(err_msg)) {
								Toast.makeText(activity, "您还没有开通包月权限",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity,
										"系统暂无法查看包月书籍，请稍后再试",
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
						}

					}

					@Override
					public void onFailure(Throwable e, String content) {
						super.onFailure(e, content);
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
					}
				});
	}

	// ///////////////////////////////////////////////////////////////////////////
	// //我的书架
	public void loadBookShelf() {
		// A missing, empty or literal "null" stored string returns early and leaves bookList and
		// the grid as they are.
		String bookListStr = PreferenceUtil.getString(getActivity(),
				Constant.BOOKSHELF_KEY, "");
		if (bookListStr == null || "null".equals(bookListStr)
				|| "".equals(bookListStr))// 初始没数据
			return;

		List<BookShelfVo> list = BookShelfManager
				.jsonToBookList(bookListStr);
		// The current entry's position is taken before the list is replaced so book can point at
		// the freshly parsed object. For example, a book at index 2 of a five-entry shelf becomes
		// the new element 2. If the new list is shorter, or book was not found, book keeps the old
		// object.
		int index = bookList.indexOf(book);
		bookList.clear();
		bookList.addAll(list);
		if (index >= 0 && index < bookList.size()) {
			book = bookList.get(index);
		}

		booksAdapter.notifyDataSetChanged();
	}

	// PopupWindow内容设置
	private void showPopGroupDetailwindow(String title) {
		// The popup and all of its listeners are built once; later calls only reset the title, dim
		// the window and refresh the grid.
		if (popupGroupDetailWindow == null) { // 创建弹出详情

			contentView = LayoutInflater.from(activity).inflate(
					R.layout.tab_bookshelf_groupdetail, null);

			LinearLayout_close = (LinearLayout) contentView
					.findViewById(R.id.LinearLayout_close);
			LinearLayout_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupGroupDetailWindow.dismiss();
				}
			});
			LinearLayout_save = (LinearLayout) contentView
					.findViewById(R.id.LinearLayout_save);
			LinearLayout_save.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// A blank name shows a hint and stays in edit mode. Otherwise view mode
					// returns, and the name is saved only when the trimmed text differs from the
					// label shown.
					String oldname = textview_group_title.getText().toString();
					String newname = text_group_title.getText().toString();
					if ("".equals(newname.trim())) {
						SvoToast.showHint(activity, "请输入分组名称", 5);
						return;
					}

					textview_group_title.setVisibility(View.VISIBLE);
					text_group_title.setVisibility(View.GONE);
					LinearLayout_save.setVisibility(View.GONE);
					LinearLayout_close.setVisibility(View.VISIBLE);
					text_group_title.clearFocus();

					if (!oldname.equals(newname.trim())) { // 名称有修改,保存到我的书架
						textview_group_title.setText(newname);
						saveTitle(newname);
					}
				}
			});
			text_group_title = (ClearEditText) contentView
					.findViewById(R.id.text_group_title);

			textview_group_title = (TextView) contentView
					.findViewById(R.id.textview_group_title);
			// Tapping the label switches to edit mode: the editor and save button appear and the
			// close button hides until saving.
			textview_group_title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					textview_group_title.setVisibility(View.GONE);
					text_group_title.setVisibility(View.VISIBLE);
					LinearLayout_save.setVisibility(View.VISIBLE);
					LinearLayout_close.setVisibility(View.GONE);
					text_group_title.requestFocus();
				}
			});


			GridView gridView = (GridView) contentView
					.findViewById(R.id.groupGridView);
			groupDetailAdapter = new BookShelfDetailAdapter(activity,
					groupDetailList);
			gridView.setAdapter(groupDetailAdapter);
			//分组内点击研讨区进入讨论区
			groupDetailAdapter
					.setOnStudyBtnClickListener(new BookShelfDetailAdapter.MyStudyBtnListener() {
						@Override
						public void onStudyBtnClick(BookShelfVo book) {
							Intent intent = new Intent();
							intent.putExtra("bookID", book.getId());
							intent.putExtra("bookName", book.getName());
							intent.putExtra("bookCover", book.getImgurl());
							intent.setClass(activity, StudyGroupActivity.class);
							startActivity(intent);
							activity.overridePendingTransition(
									R.anim.umeng_fb_slide_in_from_right,
									R.anim.umeng_fb_slide_out_from_left);
						}
					});

			groupDetailAdapter
					.setOnListenBtnClickListener(new BookShelfDetailAdapter.MyListenBtnListener() {
						public void onListenBtnClick(BookShelfVo book) {

							// For a child, the popup moves it to the front of the group and stores
							// a copy of groupDetailList as the parent entry's sublist. Then it
							// saves the whole shelf, so the group remembers its last-read order.
							if ("3".equals(book.getIsTryRead())) {
								checkMonthPayValid(book);
							} else {
								if (hasStoragePermission()) {
									BookShelfManager.openBook(getActivity(),
											book, "1");
									HashMap<String, String> map = new HashMap<java.lang.String, java.lang.String>();
									map.put("bookName", book.getName());
									MobclickAgent.onEvent(getActivity(),
											"readBook", map);
									groupDetailList.remove(book);
									groupDetailList.add(0, book);
									groupDetailAdapter
											.notifyDataSetChanged();
									// A new list is stored so that later changes to
									// groupDetailList do not alter the parent's sublist directly.
									List<BookShelfVo> sublist = new ArrayList<BookShelfVo>();
									sublist.addAll(groupDetailList);
									StudyBookFragment.this.book
											.setSubList(sublist);
									booksAdapter.notifyDataSetChanged();
									String bookListStr = BookShelfManager
											.bookListToJson(bookList);
									PreferenceUtil.putString(activity,
											Constant.BOOKSHELF_KEY, bookListStr);
								} else {
									EasyPermissions
											.requestPermissions(
													getActivity(),
													getString(R.string.rationale_ask),
													RC_STORAGE_PERM,
													Manifest.permission.WRITE_EXTERNAL_STORAGE);
								}
							}
						}
					});

			// Tapping a child does the same as its listen button but passes "0" and has no
			// isTryRead branch.
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
										int position, long id) {

					if (hasStoragePermission()) {
						BookShelfVo book = groupDetailList.get(position);
						BookShelfManager.openBook(getActivity(), book, "0");
						HashMap<String, String> map = new HashMap<java.lang.String, java.lang.String>();
						map.put("bookName", book.getName());
						MobclickAgent.onEvent(getActivity(), "readBook", map);
						groupDetailList.remove(book);
						groupDetailList.add(0, book);
						groupDetailAdapter.notifyDataSetChanged();

						List<BookShelfVo> sublist = new ArrayList<BookShelfVo>();
						sublist.addAll(groupDetailList);
						StudyBookFragment.this.book.setSubList(sublist);
						booksAdapter.notifyDataSetChanged();

						String bookListStr = BookShelfManager.bookListToJson(bookList);
						PreferenceUtil.putString(activity,
								Constant.BOOKSHELF_KEY,
								bookListStr);
					} else {
						EasyPermissions.requestPermissions(
								getActivity(),
								getString(R.string.rationale_ask),
								RC_STORAGE_PERM,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);

					}
				}
			});

			gridView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// The back key closes the popup while the grid has key focus; other keys are
					// not consumed.
					if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
							&& (popupGroupDetailWindow != null)
							&& (popupGroupDetailWindow.isShowing())) {
						popupGroupDetailWindow.dismiss();
						return true;
					}
					return false;
				}
			});

			popupGroupDetailWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			popupGroupDetailWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							// The popup dims the window to 0.5 when shown, and every dismiss, by
							// button, back key or outside touch, restores full opacity here.
							setBackgroundAlpha(1f);
						}
					});

			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int heightPixels = metrics.heightPixels;
			// Integer math multiplies before dividing: a 1920-pixel-high screen gives 1280, and a
			// 1000-pixel one gives 666.
			popupGroupDetailWindow.setHeight(heightPixels * 2 / 3);
			// Focusable with a background drawable and outside touch enabled lets the back key and
			// touches outside the popup dismiss it.
			popupGroupDetailWindow.setFocusable(true);
			popupGroupDetailWindow.setBackgroundDrawable(new BitmapDrawable());
			popupGroupDetailWindow.setOutsideTouchable(true);
			popupGroupDetailWindow.setTouchable(true);
		}
		// Both the editor and the label take the title, so either mode starts from the current
		// group name.
		text_group_title.setText(title);
		textview_group_title.setText(title);

		setBackgroundAlpha(0.5f);
		popupGroupDetailWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupGroupDetailWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		groupDetailAdapter.notifyDataSetChanged();
	}

	public void setBackgroundAlpha(float bgAlpha) {
		// Alpha applies to the whole activity window, so the dimming covers everything behind the
		// popups.
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = bgAlpha;
		activity.getWindow().setAttributes(lp);
	}

	private void saveTitle(String name) {
		// book was taken from bookList, so the serialized list already carries the new name. The
		// reload event then makes this fragment reparse it.
		book.setName(name);
		String bookListStr = BookShelfManager.bookListToJson(bookList);
		PreferenceUtil.putString(activity, Constant.BOOKSHELF_KEY, bookListStr);
		EventBus.getDefault().post("bookshelf_reload");
	}

	private void showPopMenu() {
		// The menu is a fixed 300 pixels high at the bottom of the screen and is built once.
		if (popupMenuWindow == null) { // 创建弹出菜单

			contentView = LayoutInflater.from(activity).inflate(
					R.layout.tab_bookshelf_menu, null);

			bookshelf_menu_goshop = (LinearLayout) contentView
					.findViewById(R.id.bookshelf_menu_goshop);
			bookshelf_menu_goshop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu closes before the host switches to tab 1; the cast requires the
					// host to be a MainActivity, or a ClassCastException is thrown.
					popupMenuWindow.dismiss();
					// 跳转到书城
					((MainActivity) activity).setIndexSelected(1);
				}
			});

			bookshelf_menu_import = (LinearLayout) contentView
					.findViewById(R.id.bookshelf_menu_import);
			bookshelf_menu_import.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu closes before the login check, so it disappears even when the login
					// screen opens instead of the cloud shelf.
					popupMenuWindow.dismiss();

					if (!checkLogin())
						return;

					Intent intent = new Intent();
					intent.setClass(activity, CloudShelfActivity.class);
					startActivity(intent);
					activity.overridePendingTransition(
							R.anim.umeng_fb_slide_in_from_right,
							R.anim.umeng_fb_slide_out_from_left);
				}
			});

			popupMenuWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			popupMenuWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							setBackgroundAlpha(1f);
						}
					});
			popupMenuWindow.setHeight(300);
			popupMenuWindow.setFocusable(true);
			popupMenuWindow.setBackgroundDrawable(new BitmapDrawable());
			popupMenuWindow.setOutsideTouchable(true);
			popupMenuWindow.setTouchable(true);
		}
		setBackgroundAlpha(0.5f);
		popupMenuWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupMenuWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
	}

	private boolean hasStoragePermission() {
		// Only read access is checked here, and every open path in this class goes through this
		// test.
		return EasyPermissions.hasPermissions(getContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the register in onCreateView, so a rebuilt view registers again without a
		// duplicate subscriber.
		EventBus.getDefault().unregister(this);
	}
}
