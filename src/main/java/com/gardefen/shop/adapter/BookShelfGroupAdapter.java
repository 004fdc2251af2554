/*
 * Fills a grid of shelf groups. Each tile shows the group name and up to four covers from its
 * sub-list, one per corner. One extra tile follows the groups and shows an add-group image.
 * getCount counts that extra tile, and getView tells it apart by a position equal to the list
 * size.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardefen.platform.utils.PicUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.BookShelfVo;
import com.gardefen.shop.util.ToolUtil;

import java.util.List;

/**
 * 书架分组信息展示 适配器
 */
public class BookShelfGroupAdapter extends BaseAdapter {

    private List<BookShelfVo> list;
    private Context context;

    public BookShelfGroupAdapter(Context context,List<BookShelfVo> list){
        this.context = context;
        this.list = list;
    }

    /**
     * One more than the number of groups. The last position is the add-group tile and has no
     * BookShelfVo behind it.
     */
    @Override
    public int getCount() {
        return list.size()+1;
    }

    @Override
    public BookShelfVo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The four corner images make up the group's cover mosaic inside groupImageFrm.
     */
    class ViewHolder{
        FrameLayout groupImageFrm;
        TextView title;   //分组名称
        ImageView topLeftImage; //左上角 封面
        ImageView topRightImage; //右上角 封面
        ImageView bottomLeftImage; //左下角 封面
        ImageView bottomRightImage; //右下角 封面
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_bookshelfmanager_group_item,null);
            holder.groupImageFrm = (FrameLayout) convertView.findViewById(R.id.groupImageFrm);
            holder.title = (TextView) convertView.findViewById(R.id.bookshelf_group_title);
            holder.topLeftImage = (ImageView) convertView.findViewById(R.id.group_topleftimage);
            holder.topRightImage = (ImageView) convertView.findViewById(R.id.group_toprightimage);
            holder.bottomLeftImage = (ImageView) convertView.findViewById(R.id.group_bottomleftimage);
            holder.bottomRightImage = (ImageView) convertView.findViewById(R.id.group_bottomrightimage);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // All four corners are cleared first, so a recycled tile does not keep covers from a group
        // that had more books.
        holder.topLeftImage.setImageDrawable(null);
        holder.topRightImage.setImageDrawable(null);
        holder.bottomLeftImage.setImageDrawable(null);
        holder.bottomRightImage.setImageDrawable(null);
        // Positions below the list size are real groups. The single position equal to it is the
        // add tile.
        if(position<list.size()){
            holder.groupImageFrm.setBackgroundResource(R.drawable.group);
            BookShelfVo book = list.get(position);
            holder.title.setText(book.getName());
            List<BookShelfVo> subList = book.getSubList();
            // Corners fill in order (top-left, top-right, bottom-left, bottom-right) from the
            // first four sub-list entries. For example, a group of three books leaves bottom-right
            // empty, and books past the fourth are not shown.
            if(subList!=null && !subList.isEmpty()){
                BookShelfVo b0 = subList.get(0);
                PicUtil.displayImage(context, "http://www.bookstore.example" + b0.getImgurl(), holder.topLeftImage);
                if(subList.size()>1){
                    BookShelfVo b1 = subList.get(1);
                    PicUtil.displayImage(context, "http://www.bookstore.example" + b1.getImgurl(), holder.topRightImage);
                }
                if(subList.size()>2){
                    BookShelfVo b2 = subList.get(2);
                    PicUtil.displayImage(context, "http://www.bookstore.example" + b2.getImgurl(), holder.bottomLeftImage);
                }
                if(subList.size()>3){
                    BookShelfVo b3 = subList.get(3);
                    PicUtil.displayImage(context, "http://www.bookstore.example" + b3.getImgurl(), holder.bottomRightImage);
                }
            }
        }else{
            // The add tile gets a fixed 90 by 130 dip frame and an empty title. The sizes are
            // written straight into the frame's existing layout params object.
            holder.groupImageFrm.getLayoutParams().width = ToolUtil.dip2px(context,90);
            holder.groupImageFrm.getLayoutParams().height = ToolUtil.dip2px(context,130);
            holder.groupImageFrm.setBackgroundResource(R.drawable.addgroup);
            holder.title.setText("");
        }
        return convertView;
    }



}
