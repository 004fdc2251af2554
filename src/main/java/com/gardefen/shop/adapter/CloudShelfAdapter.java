/*
 * Lists the cloud shelf's books with a cover, a name and a try-read badge, reusing rows through a
 * ViewHolder kept in each row's tag.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BookShelfVo;

import java.util.List;

/**
 * 云书架 或 我的云书架适配器
 */
public class CloudShelfAdapter extends BaseAdapter {

    private List<BookShelfVo> bookList;
    private Context mContext;
    private LayoutInflater inflater;

    public CloudShelfAdapter(Context context, List<BookShelfVo> data) {
        this.mContext = context;
        bookList = data;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is not asked for an entry.
        if (bookList != null) {
            return bookList.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns the BookShelfVo typed as Object, unlike the other shelf adapters, which return
     * BookShelfVo.
     */
    @Override
    public Object getItem(int position) {
        return bookList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        public ImageView image;  //封面
        public TextView title;    //图书名称
        public ImageView tryLogo; //试读标志
    }

    @Override
    public View getView(int position, View conView, ViewGroup parent) {
        ViewHolder viewHold = null;
        View view = conView;
        if (null == conView) {
            viewHold = new ViewHolder();
            view = inflater.inflate(R.layout.activity_cloudshelf_item, null);
            viewHold.title = (TextView) view.findViewById(R.id.bookshelf_title);
            viewHold.image = (ImageView) view.findViewById(R.id.bookshelf_image);
            viewHold.tryLogo = (ImageView) view.findViewById(R.id.bookshelf_tryread_logo);
            view.setTag(viewHold);
        } else {
            viewHold = (ViewHolder) conView.getTag();
        }

        final BookShelfVo book = bookList.get(position);
        // Only status "1" shows the badge, and its image is not set here, so it is whatever the
        // row layout defines. Every other value hides it.
        if ("1".equals(book.getIsTryRead())) {
            viewHold.tryLogo.setVisibility(View.VISIBLE);
        } else {
            viewHold.tryLogo.setVisibility(View.GONE);
        }
        viewHold.title.setText(book.getName());

        // Every cover URL is joined to the site host, with no exception for status "2" as in the
        // other shelf lists.
        PicUtil.displayImage(mContext, "http://www.bookstore.example" + book.getImgurl(), viewHold.image);

        return view;
    }

}
