/*
 * Lists the books inside one shelf group for the manager screen. Each row has a cover, title,
 * status badge, a check mark for batch moving, and a move-out control. It extends DragAdapter, so
 * dragging reorders the backing list through onDataModelMove, and changeState flips a row's check
 * flag and redraws. The move-out control hands the book to BookShelfManagerActivity, so the
 * context passed in must be that activity.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.BookShelfManagerActivity;
import com.gardefen.shop.common.BookShelfVo;

import java.util.List;

public class BookShelfGroupDetailAdapter extends DragAdapter {

    private List<BookShelfVo> bookList;
    private Context context;
    private LayoutInflater inflater;

    public BookShelfGroupDetailAdapter(Context context, List<BookShelfVo> data) {
        this.context = context;
        bookList = data;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Moves the dragged entry rather than swapping it. For example, moving position 0 to 2 in [A,
     * B, C, D] removes A to give [B, C, D], then inserts it at 2, giving [B, C, A, D].
     */
    @Override
    public void onDataModelMove(int startPosition, int endPosition) {
        //把拖动的条目移到新位置
        BookShelfVo startData = bookList.remove(startPosition);
        bookList.add(endPosition, startData);
    }

    public int getCount() {

        return bookList.size();
    }

    public BookShelfVo getItem(int i) {

        return bookList.get(i);
    }

    /**
     * Every row gets id 0, so ids do not tell rows apart.
     */
    public long getItemId(int i) {

        return 0;
    }

    class ViewHolder {
        public ImageView image;  //封面
        public TextView title;    //图书名称
        public ImageView tryLogo; //试读标志
        public ImageView checkImage;  //选择批量移除图书
        LinearLayout linear_moveout; //操作
    }

    @Override
    public View getView(final int position, View conView, ViewGroup parent) {
        ViewHolder viewHold = null;
        View view = conView;
        if (null == conView) {
            viewHold = new ViewHolder();
            view = inflater.inflate(R.layout.activity_bookshelfmanager_groupdetail_item, null);
            viewHold.image = (ImageView) view.findViewById(R.id.bookshelf_image);
            viewHold.title = (TextView) view.findViewById(R.id.bookshelf_title);
            viewHold.tryLogo = (ImageView) view.findViewById(R.id.bookshelf_tryread_logo);
            viewHold.checkImage = (ImageView) view.findViewById(R.id.bookshelf_itemcheckimg);
            viewHold.linear_moveout = (LinearLayout) view.findViewById(R.id.linear_moveout);
            view.setTag(viewHold);
        } else {
            viewHold = (ViewHolder) conView.getTag();
        }

        BookShelfVo book = bookList.get(position);
        viewHold.title.setText(book.getName());
        if ("1".equals(book.getIsTryRead())) {
            viewHold.tryLogo.setVisibility(View.VISIBLE);
            viewHold.tryLogo.setImageResource(R.drawable.tryread_logo); //试读
        } else if ("3".equals(book.getIsTryRead())) {
            viewHold.tryLogo.setVisibility(View.VISIBLE);
            viewHold.tryLogo.setImageResource(R.drawable.baoyue_status); //包月
        } else if ("4".equals(book.getIsTryRead())) {
            viewHold.tryLogo.setVisibility(View.VISIBLE);
            viewHold.tryLogo.setImageResource(R.drawable.affix_status);
        } else {
            viewHold.tryLogo.setVisibility(View.GONE);
        }
        // Same cover rule as the other shelf lists: status "2" uses the URL as stored, and the
        // others are joined to the site host.
        if ("2".equals(book.getIsTryRead())) {
            PicUtil.displayImage(context, book.getImgurl(), viewHold.image);
        } else {
            PicUtil.displayImage(context, "http://www.bookstore.example" + book.getImgurl(), viewHold.image);
        }
        // The check mark mirrors the entry's own isChecked flag, so the selection survives
        // recycling and reordering.
        if (book.getIsChecked()) {
            viewHold.checkImage.setImageResource(R.drawable.checkbox_yesred);
        } else {
            viewHold.checkImage.setImageResource(R.drawable.checkbox_nogray);
        }

        // The tag carries the row's current position, which is read again when the control is
        // tapped.
        viewHold.linear_moveout.setTag(position);
        viewHold.linear_moveout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                BookShelfVo book = getItem(position);
                ((BookShelfManagerActivity) context).moveout(book);
            }
        });

        return view;
    }

    /**
     * Changes the flag in the shared list and redraws, so the check image updates on the next
     * getView.
     */
    public void changeState(int position, Boolean isChecked) {
        bookList.get(position).setIsChecked(isChecked);
        notifyDataSetChanged();
    }

}
