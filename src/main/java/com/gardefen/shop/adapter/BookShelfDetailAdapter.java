/*
 * Shows bookshelf entries in a list. getView inflates or recycles a row, then fills a status
 * badge, a title, a cover image, a reading-progress bar and a listen button from the BookShelfVo
 * at that position. Progress comes from the FBReader library: the entry's file path becomes a
 * ZLFile, which is looked up as a Book, and that book's stored progress sets the bar's width. Taps
 * on the title button and the listen area go to the two listener interfaces, which the owner sets
 * through the two setters.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class BookShelfDetailAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so later changes the caller makes to this list are what
     * getCount and getView see.
     */
    private List<BookShelfVo> bookList;
    private Context mContext;
    private LayoutInflater inflater;

    /**
     * Both listeners are called in the click handlers below without a null check, so each must be
     * set before the user can tap a row.
     */
    private MyStudyBtnListener mStudyBtnListener;
    private MyListenBtnListener mListenBtnListener;

    public BookShelfDetailAdapter(Context context, List<BookShelfVo> data) {
        mContext = context;
        bookList = data;
        inflater = LayoutInflater.from(mContext);
    }

    public interface MyStudyBtnListener {
        public void onStudyBtnClick(BookShelfVo book);
    }

    public interface MyListenBtnListener {
        public void onListenBtnClick(BookShelfVo book);
    }

    /**
     * A null list gives an empty adapter instead of failing.
     */
    public int getCount() {
        if(bookList != null){
            return bookList.size();
        }else {
            return 0;
        }
    }

    public BookShelfVo getItem(int i) {

        return bookList.get(i);
    }

    public long getItemId(int i) {

        return i;
    }

    class ViewHolder {
        public ImageView image;
        public TextView title;
        public ImageView tryLogo;
        public TextView readProgress;

        LinearLayout listen_book;

    }

    @Override
    public View getView(int position, View conView, ViewGroup parent) {
        ViewHolder viewHold = null;
        View view = conView;
        if (null == conView) {
            viewHold = new ViewHolder();
            view = inflater.inflate(R.layout.tab_bookshelf_item, null);
            viewHold.title = (TextView) view.findViewById(R.id.bookshelf_title);
            viewHold.image = (ImageView) view.findViewById(R.id.bookshelf_image);
            viewHold.tryLogo = (ImageView) view.findViewById(R.id.bookshelf_tryread_logo);

            viewHold.readProgress = (TextView) view.findViewById(R.id.read_progress);

            viewHold.listen_book = (LinearLayout) view.findViewById(R.id.listen_book);
            view.setTag(viewHold);
        } else {
            viewHold = (ViewHolder) conView.getTag();
        }

        final BookShelfVo book = bookList.get(position);
        // Badge by status code: "1" is try-read, "3" is monthly, "4" has its own icon. Any other
        // value hides the badge, which also clears a badge left on a recycled row.
        if ("1".equals(book.getIsTryRead())) {
            viewHold.tryLogo.setVisibility(View.VISIBLE);
            viewHold.tryLogo.setImageResource(R.drawable.tryread_logo); //试读
        } else if("3".equals(book.getIsTryRead())){
            viewHold.tryLogo.setVisibility(View.VISIBLE);
            viewHold.tryLogo.setImageResource(R.drawable.baoyue_status); //包月
        }  else if("4".equals(book.getIsTryRead())){
            viewHold.tryLogo.setVisibility(View.VISIBLE);
            viewHold.tryLogo.setImageResource(R.drawable.affix_status);
        } else {
            viewHold.tryLogo.setVisibility(View.GONE);
        }

        // For any status but "2", the title view becomes a yellow button with a fixed label
        // instead of the book name. Status "2" shows the plain name.
        if(!"2".equals(book.getIsTryRead())){
            viewHold.title.setText("本书线上读书会");
            viewHold.title.setBackgroundResource(R.drawable.buttonyellow_round);
            viewHold.title.setTextColor(ContextCompat.getColor(mContext,R.color.bg_white));
            viewHold.title.setClickable(true);
            // The position is read back from the tag when the tap happens, so a recycled row
            // reports the book it shows now, not the one it was created for.
            viewHold.title.setTag(position);
            viewHold.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    BookShelfVo book = getItem(position);
                    mStudyBtnListener.onStudyBtnClick(book);
                }
            });
        }else {
            // Undo every button setting, since this row may be a recycled one that was a button
            // before.
            viewHold.title.setBackground(null);
            viewHold.title.setOnClickListener(null);
            viewHold.title.setClickable(false);
            viewHold.title.setTextColor(ContextCompat.getColor(mContext,R.color.black_333333));
            viewHold.title.setText(book.getName());
        }

        // Status "2" covers use the stored image URL as is. All others are relative paths joined
        // to the site host.
        if ("2".equals(book.getIsTryRead())) {
            PicUtil.displayImage(mContext, book.getImgurl(), viewHold.image);
        } else {
            PicUtil.displayImage(mContext, "http://www.bookstore.example" + book.getImgurl(), viewHold.image);
        }

        //根据已保存的阅读进度设置进度条宽度
        ZLFile file = ZLFile.createFileByPath(book.getFilePath());
        if (null != file) {
            // Makes sure an SQLiteBooksDatabase instance exists before Book.getByFile and the
            // stored-progress lookup run. The new object is not kept here.
            if (SQLiteBooksDatabase.Instance() == null) {
                new SQLiteBooksDatabase(mContext, "LIBRARY");
            }
            Book book1 = Book.getByFile(file);
            // A file with no matching library book gets no bar.
            if (null == book1) {
                viewHold.readProgress.setVisibility(View.GONE);
            } else {
                viewHold.readProgress.setVisibility(View.VISIBLE);
                double progress = book1.getStoredProgress(book1.getId());

                ViewGroup.LayoutParams lp = viewHold.readProgress.getLayoutParams();
                // Width is the stored progress scaled by 0.94 and converted from dip to pixels.
                // For example, a progress of 50 gives 47 dip.
                lp.width = ToolUtil.dip2px(mContext, (float) (progress * 0.94));
                viewHold.readProgress.setLayoutParams(lp);
            }
        } else {
            viewHold.readProgress.setVisibility(View.GONE);
        }

        // The listen area is wired for every row, whatever its status, and uses the same
        // tag-position lookup as the title.
        viewHold.listen_book.setTag(position);
        viewHold.listen_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                BookShelfVo book = getItem(position);
                mListenBtnListener.onListenBtnClick(book);
            }
        });

        return view;
    }

    public void setOnStudyBtnClickListener(MyStudyBtnListener textVoiceBtnL) {
        mStudyBtnListener = textVoiceBtnL;
    }

    public void setOnListenBtnClickListener(MyListenBtnListener listenBtnListener) {
        mListenBtnListener = listenBtnListener;
    }

}
