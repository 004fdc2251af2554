/*
 * Builds a bookshelf grid with one cell for each BookShelfVo plus one trailing restore cell. Every
 * cell uses the same layout, which holds a single-book frame and a group frame. Type "f" shows the
 * single-book frame with cover, status badge and a reading-progress bar taken from the FBReader
 * library database. Type "d" shows up to four sub-book covers in the group frame. Title and listen
 * taps keep the cell position in the view tag and pass the matching BookShelfVo to callbacks that
 * the caller registers with the two setter methods.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.util.ToolUtil;

import java.util.List;

import org.geometerplus.android.fbreader.library.SQLiteBooksDatabase;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/**
 * 书架列表adapter，最后一项为恢复图书
 */
public class BookShelfAdapter extends BaseAdapter {

	private List<BookShelfVo> bookList;
	private Context mContext;
	private LayoutInflater inflater;

	public BookShelfAdapter(Context mContext, List<BookShelfVo> bookList) {
		this.mContext = mContext;
		this.bookList = bookList;
		this.inflater = LayoutInflater.from(mContext);
	}

	/**
	 * The extra item is the restore cell, so a null list still yields that one cell.
	 */
	public int getCount() {
		if(bookList != null){
			return bookList.size()+1;
		}else{
			return 1;
		}
	}

	/**
	 * Valid only for positions below the list size, because the trailing restore cell has no
	 * BookShelfVo.
	 */
	public BookShelfVo getItem(int position) {
		return bookList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * getItemViewType returns 0 for book positions and 1 for the trailing cell, so the list
	 * recycles book cells and the restore cell separately.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public int getItemViewType(int position) {
		return (bookList != null && position < bookList.size()) ? 0 : 1;
	}


	class ViewHolder {
		FrameLayout bookshelf_item_file;
		public TextView title;
		public ImageView image;
		public ImageView tryLogo;

		public TextView readProgress;
		LinearLayout listen_book;

		FrameLayout bookshelf_item_group;
		ImageView topLeftImage;
		ImageView topRightImage;
		ImageView bottomLeftImage;
		ImageView bottomRightImage;
	}

	/**
	 * Both view types use the same layout and holder; the branches below only switch which frame
	 * is visible and what it shows.
	 */
	public View getView(final int position, View convertView,ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.tab_bookshelf_item, null);
			holder.bookshelf_item_file= (FrameLayout)convertView.findViewById(R.id.bookshelf_item_file);
			holder.title = (TextView) convertView.findViewById(R.id.bookshelf_title);
			holder.image = (ImageView) convertView.findViewById(R.id.bookshelf_image);
			holder.tryLogo = (ImageView) convertView.findViewById(R.id.bookshelf_tryread_logo);
			holder.readProgress = (TextView) convertView.findViewById(R.id.read_progress);

			holder.listen_book = (LinearLayout) convertView.findViewById(R.id.listen_book);

			holder.bookshelf_item_group= (FrameLayout)convertView.findViewById(R.id.bookshelf_item_group);
			holder.topLeftImage = (ImageView)convertView.findViewById(R.id.group_topleftimage);
			holder.topRightImage= (ImageView)convertView.findViewById(R.id.group_toprightimage);
			holder.bottomLeftImage= (ImageView)convertView.findViewById(R.id.group_bottomleftimage);
			holder.bottomRightImage = (ImageView)convertView.findViewById(R.id.group_bottomrightimage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(bookList != null && position < bookList.size()) {
			BookShelfVo book = bookList.get(position);
			// Try-read "2" entries and groups show the plain name, with listener, tag and
			// background cleared because a recycled title may still have the button form. Every
			// other entry shows a fixed button label that calls the study callback.
			if ("2".equals(book.getIsTryRead()) || "d".equals(book.getType())) {
				holder.title.setOnClickListener(null);
				holder.title.setClickable(false);
				holder.title.setTag(null);
				holder.title.setBackground(null);
				holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.black_333333));
				holder.title.setText(book.getName());
			} else {
				holder.title.setText("本书线上读书会");
				holder.title.setBackgroundResource(R.drawable.buttonyellow_round);
				holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.bg_white));
				holder.title.setClickable(true);
				holder.title.setTag(position);
				holder.title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is parsed back from the tag's string form, and the callback
						// receives the entry at that position when the tap happens.
						Integer position=Integer.valueOf(v.getTag()+"");
						BookShelfVo book = BookShelfAdapter.this.getItem(position);
						mStudyBtnListener.onStudyBtnClick(book);
					}
				});
			}
			if("f".equals(book.getType())){
				holder.bookshelf_item_file.setVisibility(View.VISIBLE);
				holder.bookshelf_item_group.setVisibility(View.GONE);


				// isTryRead "1", "3" and "4" each choose their own badge drawable; any other value
				// hides the badge.
				if("1".equals(book.getIsTryRead())){
					//试读
					holder.tryLogo.setVisibility(View.VISIBLE);
					holder.tryLogo.setImageResource(R.drawable.tryread_logo);
				}else if("3".equals(book.getIsTryRead())){
					//包月
					holder.tryLogo.setVisibility(View.VISIBLE);
					holder.tryLogo.setImageResource(R.drawable.baoyue_status);
				}else if("4".equals(book.getIsTryRead())){
					holder.tryLogo.setVisibility(View.VISIBLE);
					holder.tryLogo.setImageResource(R.drawable.affix_status);
				}else{
					holder.tryLogo.setVisibility(View.GONE);
				}

				// For isTryRead "2" the image URL is used as given; other values get the fixed
				// host prefix added in front.
				if("2".equals(book.getIsTryRead())){
					PicUtil.displayImage(mContext, book.getImgurl(), holder.image);
				}
				else{
					String bookCover = "http://www.bookstore.example"+book.getImgurl();
					PicUtil.displayImage(mContext, bookCover, holder.image);
				}

				// If SQLiteBooksDatabase.Instance() returns null, a database named "LIBRARY" is
				// created before Book.getByFile runs. A missing file, a book not yet in the
				// library, or any exception hides the progress bar.
				try{
					ZLFile file = ZLFile.createFileByPath(book.getFilePath());
					if(file != null){
						if(SQLiteBooksDatabase.Instance() == null){
							new SQLiteBooksDatabase(mContext, "LIBRARY");
						}
						Book b = Book.getByFile(file);
						if(b != null){
							//读过的书，显示阅读进度
							holder.readProgress.setVisibility(View.VISIBLE);
							double progress = b.getStoredProgress(b.getId());
							ViewGroup.LayoutParams lp = holder.readProgress.getLayoutParams();
							// The bar is progress × 0.94 dp wide. For example, a stored progress
							// of 50 gives 47 dp and 100 gives 94 dp, the same width used for the
							// restore cell.
							lp.width = ToolUtil.dip2px(mContext, (float)(progress*0.94));
							holder.readProgress.setLayoutParams(lp);
						}else{
							//没读过的书
							holder.readProgress.setVisibility(View.GONE);
						}
					}else{
						holder.readProgress.setVisibility(View.GONE);
					}
				}catch (Exception e){
					holder.readProgress.setVisibility(View.GONE);
				}

				// Works like the title tap: the position in the tag is resolved to its BookShelfVo
				// when tapped and passed to the listen callback.
				holder.listen_book.setTag(position);
				holder.listen_book.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Integer position=Integer.valueOf(v.getTag()+"");
						BookShelfVo book = BookShelfAdapter.this.getItem(position);
						mListenBtnListener.onListenBtnClick(book);
					}
				});
			}
			if("d".equals(book.getType())){
				holder.bookshelf_item_file.setVisibility(View.GONE);
				holder.bookshelf_item_group.setVisibility(View.VISIBLE);
				// This local holds the group's sub-books and hides the adapter's field within this
				// block.
				List<BookShelfVo> bookList = book.getSubList();
				if(bookList != null){
					// All four slots are cleared first, so a group with fewer than four books
					// leaves the remaining slots empty instead of showing covers from a recycled
					// cell.
					holder.topLeftImage.setImageDrawable(null);
					holder.topRightImage.setImageDrawable(null);
					holder.bottomLeftImage.setImageDrawable(null);
					holder.bottomRightImage.setImageDrawable(null);
					//显示封面
					if(!bookList.isEmpty()){
						BookShelfVo topLeft = bookList.get(0);

						// The URL form follows the group's isTryRead, not the sub-book's own
						// value.
						if("2".equals(book.getIsTryRead())){
							PicUtil.displayImage(mContext, topLeft.getImgurl(), holder.topLeftImage);
						}
						else{
							String bookCover = "http://www.bookstore.example"+topLeft.getImgurl();
							PicUtil.displayImage(mContext, bookCover, holder.topLeftImage);
						}
					}

					// Slots are filled in list order from indexes 0 to 3; books after the fourth
					// are not shown.
					if(bookList.size() > 1){
						BookShelfVo topRight = bookList.get(1);
						if("2".equals(book.getIsTryRead())){
							PicUtil.displayImage(mContext, topRight.getImgurl(), holder.topRightImage);
						}
						else{
							String bookCover = "http://www.bookstore.example"+topRight.getImgurl();
							PicUtil.displayImage(mContext, bookCover, holder.topRightImage);
						}
					}

					if(bookList.size() > 2){
						BookShelfVo bottomLeft = bookList.get(2);
						if("2".equals(book.getIsTryRead())){
							PicUtil.displayImage(mContext, bottomLeft.getImgurl(), holder.bottomLeftImage);
						}
						else{
							String bookCover = "http://www.bookstore.example"+bottomLeft.getImgurl();
							PicUtil.displayImage(mContext, bookCover, holder.bottomLeftImage);
						}
					}

					if(bookList.size() > 3){
						BookShelfVo bottomRight = bookList.get(3);
						if("2".equals(book.getIsTryRead())){
							PicUtil.displayImage(mContext, bottomRight.getImgurl(), holder.bottomRightImage);
						}
						else{
							String bookCover = "http://www.bookstore.example"+bottomRight.getImgurl();
							PicUtil.displayImage(mContext, bookCover, holder.bottomRightImage);
						}
					}
				}
			}

		}else{
			// The restore cell reuses the group frame at a fixed 94 × 127 dp with the add-group
			// background and a plain title.
			holder.bookshelf_item_file.setVisibility(View.GONE);
			holder.bookshelf_item_group.setVisibility(View.VISIBLE);
			holder.title.setText("恢复图书");
			holder.title.setBackground(null);
			holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.black_333333));
			//group高宽
			ViewGroup.LayoutParams layout = holder.bookshelf_item_group.getLayoutParams();
			layout.width = ToolUtil.dip2px(mContext, 94);
			layout.height = ToolUtil.dip2px(mContext, 127);
			holder.bookshelf_item_group.setBackgroundResource(R.drawable.addgroup);
		}
		return convertView;
	}

	//定义接口,学习接口的回调
	public interface MyStudyBtnListener {
		public void onStudyBtnClick(BookShelfVo book);
	}
	//定义接口,有声书接口的回调
	public interface MyListenBtnListener {
		public void onListenBtnClick(BookShelfVo book);
	}

	/**
	 * Both callbacks must be set before a title or listen button is tapped; each receives the
	 * BookShelfVo at the tapped position.
	 */
	private MyStudyBtnListener mStudyBtnListener;//学习接口回调
	private MyListenBtnListener mListenBtnListener;//有声书接口回调

	//初始化学习按钮回调
	public void setOnStudyBtnClickListener(MyStudyBtnListener listener) {
		this.mStudyBtnListener = listener;
	}

	//初始化有声书按钮回调
	public void setOnListenBtnClickListener(MyListenBtnListener listener) {
		this.mListenBtnListener = listener;
	}
}
