/*
 * An Android screen for editing a bookshelf that is kept as JSON in preferences. loadBookShelf
 * fills bookList, and a drag grid shows it. Entries of type "d" are groups that hold a sub-list,
 * and a tap on one opens a detail popup. Other taps toggle a selection stored in checkedMap, and
 * countCheckedNum sums that map into totalCheckedNum, which gates delete and move. Delete, move
 * into an existing or new group, group rename and moveout each rebuild bookList or checkedMap and
 * then refresh the adapters. finishEdit unchecks top-level books, writes the JSON back and posts
 * "bookshelf_reload" on EventBus.
 */
package com.gardefen.shop.activity;

import android.content.DialogInterface;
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

import com.gardefen.platform.utils.SvoToast;
import com.gardefen.reader.R;
import com.gardefen.shop.adapter.BookShelfGroupAdapter;
import com.gardefen.shop.adapter.BookShelfGroupDetailAdapter;
import com.gardefen.shop.adapter.BookShelfManagerAdapter;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.BookShelfManager;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.DragGridView;
import com.gardefen.shop.common.PopInputWindow;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class BookShelfManagerActivity extends BaseActivity {
	
	/**
	 * Adapter for the main grid, bound to bookList. setIsUpdate is called with true before
	 * refreshes that follow a move, delete or moveout, and with false before the others.
	 */
	private BookShelfManagerAdapter dragAdapter;
	private BookShelfGroupAdapter groupAdapter;
	private BookShelfGroupDetailAdapter groupDetailAdapter;
	/**
	 * Top-level shelf entries. Every rebuild refills this list in place with clear/addAll instead
	 * of reassigning it, so it stays the same list object that was passed to dragAdapter.
	 */
	private List<BookShelfVo> bookList=new ArrayList<BookShelfVo>();
	/**
	 * Sum of the sizes of every inner map in checkedMap, recomputed by countCheckedNum. Zero makes
	 * the delete and move buttons show a hint instead of acting.
	 */
	private int totalCheckedNum = 0;
	private TextView selectedNumTxt;
	private TextView subSelectedNumTxt;
	/**
	 * Flipped by the check-all button only; nothing else resets it.
	 */
	private Boolean isCheckAll=false;
	private TextView textview_checkall;
	/**
	 * Group ("d") entries copied from bookList each time the move popup opens. Grid positions at
	 * or past its end open the new-group input.
	 */
	private List<BookShelfVo> groupList=new ArrayList<BookShelfVo>();
	/**
	 * Books of the group being viewed (curBook), rebuilt on each group tap and after moveout.
	 */
	private List<BookShelfVo> groupDetailList=new ArrayList<BookShelfVo>();
	/**
	 * Selection keyed by group id, then item id to item id. A top-level book uses its own id for
	 * both keys. Example: top-level book A plus B and C inside group G checked gives {A:{A:A},
	 * G:{B:B,C:C}}, which countCheckedNum turns into 3.
	 */
	private Map<String, Map<String, String>> checkedMap=new HashMap<String, Map<String,String>>();
	/**
	 * Set on every main-grid tap. The detail popup, saveTitle and moveout treat it as the open
	 * group.
	 */
	private BookShelfVo curBook;//当前正在操作的图书
	private PopupWindow popupGroupDetailWindow;
	private PopupWindow popupGroupWindow;
	private PopInputWindow inputWindow;
	/**
	 * Assigned by whichever popup was built most recently; both show calls pass it as the anchor
	 * view.
	 */
	private View contentView;
	/**
	 * Save and close buttons plus the title editor and label of the detail popup; they swap
	 * visibility between view mode and edit mode.
	 */
	private LinearLayout LinearLayout_save;
	private LinearLayout LinearLayout_close;
	private ClearEditText text_group_title;
	private TextView textview_group_title;
	/**
	 * Wires the grid and the bottom buttons, then loads the shelf. selectedNumTxt must be assigned
	 * before anything calls countCheckedNum, which writes to it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelfmanager);
		DragGridView dragGridView = (DragGridView) findViewById(R.id.dragGridView);
		dragGridView.setDragModel(1);
		dragAdapter = new BookShelfManagerAdapter(BookShelfManagerActivity.this,bookList);
		dragGridView.setAdapter(dragAdapter);
		dragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//分组条目特殊处理：
				//	1、查找所有选中图书，并更新至缓存
				//	2、跳转至分组条目中
				BookShelfVo vo = bookList.get(position);
				curBook = vo;
				// For a group, each sub-book's isChecked is resynced from checkedMap[groupId]
				// before display. Example: with G:{B:B} stored, B shows checked and C unchecked.
				if ("d".equals( vo.getType())) {
					groupDetailList.clear();
					//子列表处理
					if (vo.getSubList()!=null) {
						for (BookShelfVo bookShelfVo : vo.getSubList()) {
							if (checkedMap.get(vo.getId())!=null && checkedMap.get(vo.getId()).containsKey(bookShelfVo.getId())) {
								bookShelfVo.setIsChecked(true);
							}else {
								bookShelfVo.setIsChecked(false);
							}
							groupDetailList.add(bookShelfVo);
						}
					}
					/**
					 * 显示弹框
					 */
					showPopGroupDetailwindow(vo.getName());
				}else {
					// Passing the same id as group and item toggles the entry {id:{id:id}}.
					// Unchecking leaves an empty inner map, which adds 0 to the count.
					Boolean checked=checkOne(vo.getId(), vo.getId());
					dragAdapter.changeState(position,checked);
					/**
					 * 更新选中图书数量
					 */
					countCheckedNum();
				}
			}
		});
		//删除
		LinearLayout linear_delete = (LinearLayout) findViewById(R.id.linear_delete);
		linear_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// totalCheckedNum counts selections anywhere, including inside groups.
				if (totalCheckedNum==0) {
					SvoToast.showHint(BookShelfManagerActivity.this, "请选择要删除的图书",5);
				}else {
					delete();
				}
			}
		});
		//移动
		LinearLayout linear_move = (LinearLayout) findViewById(R.id.linear_move);
		linear_move.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (totalCheckedNum==0) {
					SvoToast.showHint(BookShelfManagerActivity.this, "请选择要移动的图书",5);
				}else {
					showPopGroupwindow();
				}
			}
		});
		//完成
		LinearLayout finish = (LinearLayout) findViewById(R.id.LinearLayout_finish);
		finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//完成编辑
				finishEdit();
			}
		});
		//全选/反选
		textview_checkall = (TextView) findViewById(R.id.textview_checkall);
		LinearLayout checkall = (LinearLayout) findViewById(R.id.LinearLayout_checkall);
		checkall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label shows the action the next tap will perform.
				isCheckAll = !isCheckAll;
				if (isCheckAll) {
					textview_checkall.setText("取消全选");
				}else {
					textview_checkall.setText("全选");
				}
				//全选 设置为true 取消全选 设置为false
				checkAll(isCheckAll);
				//更新选中的图书数量
				countCheckedNum();
				//更新邦定数据
				dragAdapter.setIsUpdate(false);
				dragAdapter.notifyDataSetChanged();
			}
		});
		selectedNumTxt = (TextView) findViewById(R.id.textView_selectednum);
		loadBookShelf();
	}

	/**
	 * 完成编辑，更新选中状态，跳转至书架界面
	 */
	private void finishEdit() {
		// Top-level books are unchecked before serialising, so they are saved with isChecked
		// false. Sub-books inside groups are not touched by checkAll.
		checkAll(false);
		String bookListJson=BookShelfManager.bookListToJson(bookList);
		PreferenceUtil.putString(this, Constant.BOOKSHELF_KEY,bookListJson );
		// A plain string event that other EventBus subscribers can use to reload the shelf from
		// preferences.
		EventBus.getDefault().post("bookshelf_reload");
		finish();
		overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
	}

	/**
	 * 设置所有图书的状态值
	 * @param isCheck 
	 */
	private void checkAll(Boolean isCheck) {
		if (bookList!=null) {
			for (BookShelfVo vo : bookList) {
				//不针对分组状态值进行改变
				if ("f".equals(vo.getType())) {
					if (isCheck) {
						Map<String, String> subCheckMap=new HashMap<String, String>();
						//分组默认为id=自身
						subCheckMap.put(vo.getId(), vo.getId());
						checkedMap.put(vo.getId(), subCheckMap);
						vo.setIsChecked(true);
					}else {
						checkedMap.remove(vo.getId());
						vo.setIsChecked(false);
					}
				}
			}
		}
		countCheckedNum();
	}

	/**
	 * 改变状态 返回boolean
	 * @param groupId
	 * @param itemId
	 * @return
	 */
	public Boolean checkOne(String groupId,String itemId){
		if (checkedMap.containsKey(groupId)) {
			if (checkedMap.get(groupId).containsKey(itemId)) {
				checkedMap.get(groupId).remove(itemId);
				return false;
			}else {
				checkedMap.get(groupId).put(itemId, itemId);
			}
		}else {
			Map<String, String> subCheckMap=new HashMap<String, String>();
			subCheckMap.put(itemId, itemId);
			checkedMap.put(groupId, subCheckMap);
		}
		return true;
	}
	
	/**
	 * 计算出选中的图书数量
	 */
	private void countCheckedNum() {
		// Recounted from scratch each time, so it cannot drift from checkedMap.
		totalCheckedNum=0;
		if (checkedMap!=null) {
			for (String key : checkedMap.keySet()) {
				Map<String, String> subCheckMap=checkedMap.get(key);
				if (subCheckMap!=null) {
					totalCheckedNum += subCheckMap.size();
				}
			}
		}
		selectedNumTxt.setText("" + totalCheckedNum);
	}
	
	/**
	 * Returns the size of the inner map for groupId, or 0 when that group has no entry.
	 */
	public Integer getGroupCheckedNum(String groupId){
		if (checkedMap.get(groupId)!=null) {
			return checkedMap.get(groupId).size();
		}else {
			return 0;
		}
	}
	
	/**
	 * 加载书架
	 */
	private void loadBookShelf() {
		// An empty value, null, or the text "null" leaves bookList unchanged. Otherwise the whole
		// list is replaced with the parsed entries.
		String bookListJson=PreferenceUtil.getString(BookShelfManagerActivity.this, Constant.BOOKSHELF_KEY,"");
		if (bookListJson!=null && !"null".equals(bookListJson) && !"".equals(bookListJson)) {
			List<BookShelfVo> booklist=BookShelfManager.jsonToBookList(bookListJson);
			bookList.clear();
			bookList.addAll(booklist);
			dragAdapter.setIsUpdate(false);
			dragAdapter.notifyDataSetChanged();
		}
	}
	
	
	
	/**
	 * 移动到某个分组或创建分组的popwindow
	 */
	private void showPopGroupwindow() {
		//底部弹出框样式
		if (popupGroupWindow==null) {
			// The popup and its listeners are built only on the first call and reused afterwards.
			contentView = LayoutInflater.from(this).inflate(R.layout.activity_bookshelfmanager_group, null);
			//网格
			GridView groupGridView = (GridView) contentView.findViewById(R.id.groupGridView);
			groupAdapter=new BookShelfGroupAdapter(BookShelfManagerActivity.this,groupList);
			groupGridView.setAdapter(groupAdapter);
			groupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Choosing a group moves all checked books into it. The returned list replaces
					// bookList, and the selection is cleared because it has been used up.
					if (position<groupList.size()) {
						//选择分组 将选中状态条目，移动至所选择的分组中
						BookShelfVo vo = groupList.get(position);
						List<BookShelfVo> booklist=BookShelfManager.moveBooksToGroup(bookList, vo);
						bookList.clear();
						bookList.addAll(booklist);
						dragAdapter.setIsUpdate(true);
						dragAdapter.notifyDataSetChanged();
						checkedMap.clear();
						//更新选中图书数量
						countCheckedNum();
						//关闭弹出框
						popupGroupWindow.dismiss();
					}else {
						showEditPopWin(getWindow().getDecorView());
					}
				}
			});
			groupGridView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back closes only an open popup; otherwise the event is not consumed.
					if (event.getKeyCode()==android.view.KeyEvent.KEYCODE_BACK) {
						if (popupGroupWindow != null && popupGroupWindow.isShowing()) {
							popupGroupWindow.dismiss();
							return true;
						}
					}
					return false;
				}
			});
			//关闭
			LinearLayout LinearLayout_close = (LinearLayout) contentView.findViewById(R.id.LinearLayout_close);
			LinearLayout_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupGroupWindow.dismiss();
				}
			});
			// The WRAP_CONTENT height is replaced below by two-thirds of the screen height, e.g.
			// 1920 px gives 1280 px.
			popupGroupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupGroupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {  
                //在dismiss中恢复透明度  
                public void onDismiss() {  
                	setBackgroundAlpha(1f); //0.0-1.0  
                }  
            });
			 DisplayMetrics dm = new DisplayMetrics();  
			 getWindowManager().getDefaultDisplay().getMetrics(dm);  
			int height=dm.heightPixels * 2 / 3;
			popupGroupWindow.setHeight(height);
			popupGroupWindow.setFocusable(true);//可以接受点击事件
			popupGroupWindow.setBackgroundDrawable(new BitmapDrawable());//设置PopupWindow可以使用
			popupGroupWindow.setOutsideTouchable(true);
			popupGroupWindow.setTouchable(true);
		}
		
        //设置背景色半透明 
		setBackgroundAlpha(0.5f);
		popupGroupWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupGroupWindow.showAtLocation(contentView, Gravity.BOTTOM,0,0);
		
		//加载bookList到groupList
		groupList.clear();
		for (BookShelfVo vo : bookList) {
			if ("d".equals(vo.getType())) {
				groupList.add(vo);
			}
		}
		groupAdapter.notifyDataSetChanged();
	}
	
	/** 
     * 设置添加屏幕的背景透明度 
     * @param bgAlpha 
     */  
    public void setBackgroundAlpha(float bgAlpha){  
        // Alpha applies to the whole activity window, from 0.0 (transparent) to 1.0 (opaque).
        WindowManager.LayoutParams lp = getWindow().getAttributes();  
        lp.alpha = bgAlpha; //0.0-1.0  
        this.getWindow().setAttributes(lp);  
    }
    
	  /**
     * 展示编辑窗口
     * @param v
     */
	public void showEditPopWin(View v) {
		 // A new input window is created on each call; inputWindow keeps the latest one for the
		 // click listener.
		 inputWindow = new PopInputWindow(BookShelfManagerActivity.this, onClickListener);
         //显示窗口
		 inputWindow.showAtLocation(v, Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
	}
	
    private View.OnClickListener onClickListener = new View.OnClickListener() {  
        public void onClick(View v) {  
            // The button with id negativeButton creates the group. The name is trimmed, then
            // rejected if empty or longer than 10 chars. Example: "  Poetry  " trims to "Poetry",
            // 6 chars, which is accepted.
            if (v.getId() == R.id.negativeButton) {
            	//创建文件夹
            	String groupName=inputWindow.textInput.getText().toString().trim();
            	if ("".equals(groupName.trim())) {
            		SvoToast.showHint(BookShelfManagerActivity.this, "分组名称不能为空",5);
				}else if (groupName.trim().length()>10) {
					SvoToast.showHint(BookShelfManagerActivity.this, "分组名称不能超过10个字符",5);
				}else {
					// The new group gets a generated id and type "d" and is handed to
					// moveBooksToGroup like an existing group.
					BookShelfVo vo = new BookShelfVo();
	            	vo.setId( ToolUtil.makeUUID());
					vo.setName(groupName);
					vo.setType("d");
					List<BookShelfVo> booklist=BookShelfManager.moveBooksToGroup(bookList, vo);
					bookList.clear();
					bookList.addAll(booklist);
					dragAdapter.setIsUpdate(true);
					dragAdapter.notifyDataSetChanged();
					//关闭输入框
					inputWindow.dismiss();
					//关闭移动分组框
					popupGroupWindow.dismiss();
					checkedMap.clear();
					//更新选中图书数量
					countCheckedNum();
				}
            }
        }  
    };
    /**
	 * 分组详情的popwindow
	 */
	private void showPopGroupDetailwindow(String title) {
		//底部弹出框样式
		if (popupGroupDetailWindow==null) {
			// Built once. The listeners below read curBook and groupDetailList at tap time, so one
			// popup serves every group.
			contentView = LayoutInflater.from(this).inflate(R.layout.activity_bookshelfmanager_groupdetail, null);
			
			
			//计算popwindow显示高度
			DisplayMetrics dm = new DisplayMetrics();  
			getWindowManager().getDefaultDisplay().getMetrics(dm);  
			int height=dm.heightPixels * 2 / 3;
			//关闭
			LinearLayout_close = (LinearLayout) contentView.findViewById(R.id.LinearLayout_close);
			LinearLayout_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupGroupDetailWindow.dismiss();
				}
			});
			//保存
			LinearLayout_save = (LinearLayout) contentView.findViewById(R.id.LinearLayout_save);
			LinearLayout_save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a trimmed title that differs from the current label is saved. Example:
					// old "Novels" and input " Novels " give no save, though the popup still
					// returns to view mode.
					String oldTitle=textview_group_title.getText().toString();
					String title=text_group_title.getText().toString();
				
		            if ("".equals(title.trim())) {
						SvoToast.showHint(BookShelfManagerActivity.this, "请输入分组名称",5);
					}else {
						textview_group_title.setVisibility(View.VISIBLE);
			            text_group_title.setVisibility(View.GONE);
			            LinearLayout_save.setVisibility(View.GONE);
			            LinearLayout_close.setVisibility(View.VISIBLE);
			            text_group_title.clearFocus();
			            //编辑的标题与现有标题不一致，则保存至书架
			            if (!oldTitle.equals(title.trim())) {
			            	textview_group_title.setText(title);
			            	saveTitle(title);
						}
					}
				}
			});
			//分组标题
			text_group_title = (ClearEditText) contentView.findViewById(R.id.text_group_title);
			textview_group_title = (TextView) contentView.findViewById(R.id.textview_group_title);
			textview_group_title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Enters edit mode: the label and close button hide, and the editor and save
					// button show.
					textview_group_title.setVisibility(View.GONE);
		            text_group_title.setVisibility(View.VISIBLE);
		            LinearLayout_save.setVisibility(View.VISIBLE);
		            LinearLayout_close.setVisibility(View.GONE);
		            text_group_title.requestFocus();
				}
			});
			//删除 
			LinearLayout linear_delete = (LinearLayout) contentView.findViewById(R.id.linear_delete);
			linear_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The guard uses the shelf-wide count, so selections outside this group also
					// allow deletion.
					if (totalCheckedNum==0) {
						SvoToast.showHint(BookShelfManagerActivity.this, "请选择要删除的图书",5);
					}else {
						delete();
					}
				}
			});
			subSelectedNumTxt = (TextView) contentView.findViewById(R.id.textView_selectednum);
			//移动
			LinearLayout linear_move = (LinearLayout) contentView.findViewById(R.id.linear_move);
			linear_move.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (totalCheckedNum==0) {
						SvoToast.showHint(BookShelfManagerActivity.this, "请选择要移动的图书",5);
					}else {
						// The detail popup closes before the move popup opens, so only one is
						// shown at a time.
						popupGroupDetailWindow.dismiss();
						showPopGroupwindow();
					}
				}
			});
			//网格
			GridView groupGridView = (GridView) contentView.findViewById(R.id.groupGridView);
			groupDetailAdapter=new BookShelfGroupDetailAdapter(BookShelfManagerActivity.this,groupDetailList);
			groupGridView.setAdapter(groupDetailAdapter);
			groupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					//切换分组内图书的选中状态
					BookShelfVo vo = groupDetailList.get(position);
					// curBook's id is the group key, so the toggle lands in that group's inner
					// map.
					Boolean checked=checkOne(curBook.getId(), vo.getId());
					groupDetailAdapter.changeState(position, checked);
					//更新选中图书数量
					countCheckedNum();
					// Keeps the popup's own counter equal to the main screen's count.
					subSelectedNumTxt.setText(""+totalCheckedNum);
					//更新邦定数据
					dragAdapter.setIsUpdate(false);
					dragAdapter.notifyDataSetChanged();
				}
			});
			groupGridView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getKeyCode()==android.view.KeyEvent.KEYCODE_BACK) {
						if (popupGroupDetailWindow != null && popupGroupDetailWindow.isShowing()) {
							popupGroupDetailWindow.dismiss();
							return true;
						}
					}
					return false;
				}
			});
			popupGroupDetailWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupGroupDetailWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {  
				//在dismiss中恢复透明度  
				public void onDismiss() {  
					setBackgroundAlpha(1f); //0.0-1.0  
				}  
			});
			popupGroupDetailWindow.setHeight(height);
			popupGroupDetailWindow.setFocusable(true);//可以接受点击事件
			popupGroupDetailWindow.setBackgroundDrawable(new BitmapDrawable());//设置PopupWindow可以使用
			// Unlike the move popup, an outside touch does not close this one.
			popupGroupDetailWindow.setOutsideTouchable(false);
			popupGroupDetailWindow.setTouchable(true);
		}
		// Counter and both title views are refreshed on every show, so a reused popup shows the
		// tapped group.
		subSelectedNumTxt.setText(""+totalCheckedNum);
		text_group_title.setText(title);;
		textview_group_title.setText(title);
		
		//设置背景色半透明 
		setBackgroundAlpha(0.5f);
		popupGroupDetailWindow.setAnimationStyle(R.style.popwindow_anim_style);
		popupGroupDetailWindow.showAtLocation(contentView, Gravity.BOTTOM,0,0);
		
		groupDetailAdapter.notifyDataSetChanged();
	}
	/**
	 * 编辑分组名称
	 * @param title
	 */
	private void saveTitle(String title){
		// curBook comes from bookList.get, so renaming it changes the entry in bookList that is
		// serialised next. The rename is saved and announced immediately.
		curBook.setName(title);
		String bookListJson=BookShelfManager.bookListToJson(bookList);
		PreferenceUtil.putString(this, Constant.BOOKSHELF_KEY, bookListJson);
		EventBus.getDefault().post("bookshelf_reload");
		dragAdapter.setIsUpdate(false);
		dragAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 实际删除
	 */
	private void execDelete(){
		// deleteBookFromShelf removes the entries named by checkedMap. The selection is then
		// cleared and recounted.
		List<BookShelfVo> booklist=BookShelfManager.deleteBookFromShelf(bookList,checkedMap);
		bookList.clear();
		bookList.addAll(booklist);
		dragAdapter.setIsUpdate(true);
		dragAdapter.notifyDataSetChanged();
		checkedMap.clear();
		//更新选中图书数量
		countCheckedNum();
		//如果删除操作由二级目录操作，则关闭该目录
		if (popupGroupDetailWindow!=null) {
			// Runs whenever the detail popup was ever built, whether or not it is showing.
			popupGroupDetailWindow.dismiss();
		}
	}
	/**
	 * 删除前确认
	 */
	private void delete(){
		//跳出对话框是否要删除图书
		CustomDialog.Builder alterDiaglog =new CustomDialog.Builder(this);
		// Only the positive button runs execDelete; either button closes the dialog.
		alterDiaglog.setType("confirm").setTitle("确认信息").setMessage("您确认要删除所选图书吗？");
		// 设置提示框的确定按钮
		alterDiaglog.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				execDelete();
				// 删除提示框
				dialog.dismiss();
			}
		});
		alterDiaglog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 删除提示框
				dialog.dismiss();
			}
		});
		// 生成并显示提示框
		alterDiaglog.create().show();
	}

	/**
	 * Takes vo out of curBook's sub-list and carries its selection to a top-level entry. The group
	 * is dropped from bookList once it has no books left, and vo is appended to bookList. Example:
	 * G:{B:B,C:C} with B moved out becomes {B:{B:B}, G:{C:C}}; if only B was checked, G's entry is
	 * removed.
	 */
	public void moveout(BookShelfVo vo) {
		if (curBook!=null) {
			List<BookShelfVo> subList=curBook.getSubList();
			subList.remove(vo);
			//如果选中，则将vo加入选中列表 id=自身key
			if (vo.getIsChecked()) {
				Map<String, String> subCheckedList=checkedMap.get(curBook.getId());
				if (subCheckedList!=null) {
					subCheckedList.remove(vo.getId());
				}
				Map<String, String> newCheckedList=new HashMap<String,String>();
				newCheckedList.put(vo.getId(), vo.getId());
				checkedMap.put(vo.getId(), newCheckedList);
				//加入后，如果原分组仍有选中vo，则再添加回checkedmap
				if (subCheckedList!=null && subCheckedList.size()>0) {
					checkedMap.put(curBook.getId(), subCheckedList);
				}else {
					checkedMap.remove(curBook.getId());
				}
			}
			//刷新分组详情
			if (groupDetailAdapter!=null) {
				groupDetailList.clear();
				if (subList!=null && subList.size()>0) {
					groupDetailList.addAll(subList);
					groupDetailAdapter.notifyDataSetChanged();
				}else {
					//如果移出后，当前分组文件夹中没有任何书籍，则删除当前分组
					bookList.remove(curBook);
					//同时关闭当前分组页
					if (popupGroupDetailWindow!=null) {
						popupGroupDetailWindow.dismiss();
					}
				}
			}
			//刷新书架
			if (dragAdapter!=null) {
				// The moved-out book is appended at the end of the shelf.
				bookList.add(vo);
				dragAdapter.setIsUpdate(true);
				dragAdapter.notifyDataSetChanged();
			}
		}
	}

}
