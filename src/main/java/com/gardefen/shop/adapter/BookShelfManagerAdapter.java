/*
 * Shows the bookshelf being managed, where each entry is either a single book (type "f") or a
 * group (type "d"). One row layout holds both forms, and getView shows one frame and hides the
 * other. Books show a cover, badge and check mark. Groups show up to four covers from their
 * sub-list and a checked count asked from BookShelfManagerActivity, so the context must be that
 * activity. The isUpdate flag ties the calls together: onDataModelMove and setIsUpdate(true) let
 * getView clear group covers before redrawing, while changeState turns it off.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.activity.BookShelfManagerActivity;
import com.gardefen.shop.common.BookShelfVo;

import java.util.List;

public class BookShelfManagerAdapter extends DragAdapter {

    private List<BookShelfVo> bookList;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts true, so the first pass clears group covers before loading them.
     */
    private Boolean isUpdate = true;

    public BookShelfManagerAdapter(Context context, List<BookShelfVo> data) {
        this.context = context;
        bookList = data;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Removes, then inserts: moving 3 to 1 in [A, B, C, D] gives [A, D, B, C]. Rows now hold other
     * entries, so isUpdate is set for the redraw.
     */
    @Override
    public void onDataModelMove(int startPosition, int endPosition) {
        //把拖动的条目移到新位置
        BookShelfVo startData = bookList.remove(startPosition);
        bookList.add(endPosition, startData);
        isUpdate = true;
    }

    public int getCount() {

        return bookList.size();
    }

    public BookShelfVo getItem(int i) {

        return bookList.get(i);
    }

    public long getItemId(int i) {

        return 0;
    }

    /**
     * The first five fields belong to the single-book frame and the rest to the group frame. Both
     * sets are looked up once per inflated row.
     */
    class ViewHolder {
        public FrameLayout bookshelf_item_file;
        public ImageView image;  //封面
        public TextView title;    //图书名称
        public ImageView tryLogo; //试读标志
        public ImageView checkImage;  //选择批量移除图书

        public FrameLayout bookshelf_item_group;
        public ImageView topLeftImage; //左上角 封面
        public ImageView topRightImage; //右上角 封面
        public ImageView bottomLeftImage; //左下角 封面
        public ImageView bottomRightImage; //右下角 封面
        public TextView group_checkednum;  //分组勾选的数量

    }

    @Override
    public View getView(final int position, View conView, ViewGroup parent) {
        ViewHolder viewHold = null;
        View view = conView;
        if (null == conView) {
            viewHold = new ViewHolder();
            view = inflater.inflate(R.layout.activity_bookshelfmanager_item, null);
            viewHold.bookshelf_item_file = (FrameLayout) view.findViewById(R.id.bookshelf_item_file);
            viewHold.image = (ImageView) view.findViewById(R.id.bookshelf_image);
            viewHold.title = (TextView) view.findViewById(R.id.bookshelf_title);
            viewHold.tryLogo = (ImageView) view.findViewById(R.id.bookshelf_tryread_logo);
            viewHold.checkImage = (ImageView) view.findViewById(R.id.bookshelf_itemcheckimg);

            viewHold.bookshelf_item_group = (FrameLayout) view.findViewById(R.id.bookshelf_item_group);
            viewHold.topLeftImage = (ImageView) view.findViewById(R.id.group_topleftimage);
            viewHold.topRightImage = (ImageView) view.findViewById(R.id.group_toprightimage);
            viewHold.bottomLeftImage = (ImageView) view.findViewById(R.id.group_bottomleftimage);
            viewHold.bottomRightImage = (ImageView) view.findViewById(R.id.group_bottomrightimage);
            viewHold.group_checkednum = (TextView) view.findViewById(R.id.group_checkednum);
            view.setTag(viewHold);
        } else {
            viewHold = (ViewHolder) conView.getTag();
        }

        BookShelfVo book = bookList.get(position);
        // The title is set for both types before the type branches.
        viewHold.title.setText(book.getName());
        // Single book: show its frame, then set the badge, cover and check mark the same way as
        // the group detail list.
        if ("f".equals(book.getType())) {
            viewHold.bookshelf_item_file.setVisibility(View.VISIBLE);
            viewHold.bookshelf_item_group.setVisibility(View.GONE);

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
            if ("2".equals(book.getIsTryRead())) {
                PicUtil.displayImage(context, book.getImgurl(), viewHold.image);
            } else {
                PicUtil.displayImage(context, "http://www.bookstore.example" + book.getImgurl(), viewHold.image);
            }
            if (book.getIsChecked()) {
                viewHold.checkImage.setImageResource(R.drawable.checkbox_yesred);
            } else {
                viewHold.checkImage.setImageResource(R.drawable.checkbox_nogray);
            }
        }

        // Group: swap to the mosaic frame, whose four corners map to the first four sub-list
        // entries.
        if ("d".equals(book.getType())) {
            viewHold.bookshelf_item_file.setVisibility(View.GONE);
            viewHold.bookshelf_item_group.setVisibility(View.VISIBLE);

            List<BookShelfVo> subList = book.getSubList();
            // With a null sub-list no corner is touched, and only the checked count below is
            // updated.
            if (subList != null) {
                // Covers are only cleared when rows may have changed identity. A check toggle
                // keeps them, so the images do not blank out and reload. A corner without a book
                // is always cleared, so a recycled row keeps no cover of another group.
                if (isUpdate) {
                    viewHold.topLeftImage.setImageDrawable(null);
                    viewHold.topRightImage.setImageDrawable(null);
                    viewHold.bottomLeftImage.setImageDrawable(null);
                    viewHold.bottomRightImage.setImageDrawable(null);
                }
                if (!subList.isEmpty()) {
                    BookShelfVo b0 = subList.get(0);
                    // Each corner follows the cover URL rule by that sub-book's own status: "2" as
                    // stored, others joined to the site host. For example, a group of two books
                    // fills the top row and clears both bottom corners.
                    if ("2".equals(b0.getIsTryRead())) {
                        PicUtil.displayImage(context, b0.getImgurl(), viewHold.topLeftImage);
                    } else {
                        PicUtil.displayImage(context, "http://www.bookstore.example" + b0.getImgurl(), viewHold.topLeftImage);
                    }
                } else {
                    viewHold.topLeftImage.setImageDrawable(null);
                }
                if (subList.size() > 1) {
                    BookShelfVo b1 = subList.get(1);
                    if ("2".equals(b1.getIsTryRead())) {
                        PicUtil.displayImage(context, b1.getImgurl(), viewHold.topRightImage);
                    } else {
                        PicUtil.displayImage(context, "http://www.bookstore.example" + b1.getImgurl(), viewHold.topRightImage);
                    }
                } else {
                    viewHold.topRightImage.setImageDrawable(null);
                }
                if (subList.size() > 2) {
                    BookShelfVo b2 = subList.get(2);
                    if ("2".equals(b2.getIsTryRead())) {
                        PicUtil.displayImage(context, b2.getImgurl(), viewHold.bottomLeftImage);
                    } else {
                        PicUtil.displayImage(context, "http://www.bookstore.example" + b2.getImgurl(), viewHold.bottomLeftImage);
                    }
                } else {
                    viewHold.bottomLeftImage.setImageDrawable(null);
                }
                if (subList.size() > 3) {
                    BookShelfVo b3 = subList.get(3);
                    if ("2".equals(b3.getIsTryRead())) {
                        PicUtil.displayImage(context, b3.getImgurl(), viewHold.bottomRightImage);
                    } else {
                        PicUtil.displayImage(context, "http://www.bookstore.example" + b3.getImgurl(), viewHold.bottomRightImage);
                    }
                } else {
                    viewHold.bottomRightImage.setImageDrawable(null);
                }
            }
            // The checked count is asked from the activity by group id rather than computed here.
            // The cast needs the adapter's context to be BookShelfManagerActivity.
            BookShelfManagerActivity activity = (BookShelfManagerActivity) context;
            viewHold.group_checkednum.setText("" + activity.getGroupCheckedNum(book.getId()));
        }

        return view;
    }

    /**
     * A check toggle keeps row identities, so isUpdate is cleared before the redraw to spare group
     * covers from being blanked. It stays off until a move or setIsUpdate(true).
     */
    public void changeState(int position, Boolean isChecked) {
        bookList.get(position).setIsChecked(isChecked);
        isUpdate = false;
        notifyDataSetChanged();
    }

    /**
     * Lets the owner turn cover clearing back on, for example before redrawing after the list
     * itself has changed.
     */
    public void setIsUpdate(Boolean b) {
        isUpdate = b;
    }

}
