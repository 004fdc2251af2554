/*
 * Binds a list of AddressVo records to rows that show contact name, phone and a combined
 * area-plus-address line. Each row has edit, delete and select controls whose listeners find their
 * record through the position stored in the control's tag. Edit opens AddressAddActivity in update
 * mode with the record's fields as extras, delete hands the id to the host's delete(), and select
 * posts the record on the default EventBus and closes the host. The context is cast to
 * AddressListActivity for all three actions, so the adapter only works when that activity hosts
 * it.
 */
package com.gardefen.shop.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.reader.R;
import com.gardefen.shop.activity.AddressAddActivity;
import com.gardefen.shop.activity.AddressListActivity;
import com.gardefen.shop.common.AddressVo;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AddressListAdapter extends BaseAdapter
{
	private List<AddressVo> addressList;
	private Context context;

	public AddressListAdapter(Context context, List<AddressVo> addressList)
	{
		this.context = context;
		this.addressList = addressList;
	}
	
	public int getCount()
	{
		return addressList.size();
	}
	
	public Object getItem(int position)
	{
		return addressList.get(position);
	}
	
	public long getItemId(int position)
	{
		// Row ids are plain positions, so they change whenever the list's order or contents
		// change.
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// New rows are inflated once and their views cached in a holder on the row's tag; recycled
		// rows reuse that holder.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_address_item, null);
			holder.linkPerson = (TextView) convertView.findViewById(R.id.address_linker);
			holder.phone = (TextView) convertView.findViewById(R.id.address_phone);
			holder.detail = (TextView) convertView.findViewById(R.id.address_detail);
			holder.LinearLayout_edit=(LinearLayout)convertView.findViewById(R.id.LinearLayout_edit);
			holder.LinearLayout_delete=(LinearLayout)convertView.findViewById(R.id.LinearLayout_delete);
			holder.LinearLayout_select=(LinearLayout)convertView.findViewById(R.id.LinearLayout_select);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		AddressVo addressVo = addressList.get(position);
		String localArea = addressVo.getArea();
		String phone = addressVo.getLinkPhone();
		String linkPerson = addressVo.getLinkName();
		String detail = addressVo.getAddress();
		holder.linkPerson.setText(linkPerson);
		holder.phone.setText(phone);
		// Area and address are joined with two spaces, e.g. area "Haidian" and address "No. 5"
		// show as "Haidian  No. 5".
		holder.detail.setText(localArea + "  " + detail);
		
		//编辑
		holder.LinearLayout_edit.setTag(position);
		// The tag is reset on every bind, so a recycled row's listener reads the position it
		// currently shows rather than the one it was built for.
		holder.LinearLayout_edit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The tag is turned into text and parsed back to an int to index addressList.
				int postion = Integer.valueOf("" + view.getTag());
				AddressVo addressVo = addressList.get(postion);
				String localArea = addressVo.getArea();
				String phone = addressVo.getLinkPhone();
				String linkPerson = addressVo.getLinkName();
				String detail = addressVo.getAddress();
				String id = addressVo.getId();
				String isDefault=addressVo.getIsDefault();
				// The "update" optype plus the record's fields and id are passed as extras for the
				// add/edit screen.
				Intent intent = new Intent();
				intent.putExtra("optype","update");
				intent.putExtra("area",localArea);
				intent.putExtra("linkPhone",phone);
				intent.putExtra("linkPerson",linkPerson);
				intent.putExtra("address",detail);
				intent.putExtra("id",id);
				intent.putExtra("isDefault",isDefault);
				// The cast below throws ClassCastException if the adapter's context is any
				// activity other than AddressListActivity.
				intent.setClass(context,AddressAddActivity.class);
				((AddressListActivity) context).startActivity(intent);
				((AddressListActivity) context).overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
			}
		});
		
		//删除
		holder.LinearLayout_delete.setTag(position);
		holder.LinearLayout_delete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				int postion = Integer.valueOf("" + view.getTag());
				AddressVo addressVo = addressList.get(postion);
				// Deletion is left to the host activity; the adapter only supplies the record id.
				String id = addressVo.getId();
				((AddressListActivity) context).delete(id);
			}
		});
		
		//选择
		holder.LinearLayout_select.setTag(position);
		holder.LinearLayout_select.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
			    int postion = Integer.valueOf("" + view.getTag());
				AddressVo addressVo = addressList.get(postion);
				// Subscribers of the default EventBus receive the chosen record; the address list
				// screen then closes.
				EventBus.getDefault().post(addressVo);
				((AddressListActivity) context).finish();
			}
		});
		
		return convertView;
	}

	class ViewHolder
	{
		TextView linkPerson;
		TextView phone;
		TextView detail;
		LinearLayout LinearLayout_edit;
		LinearLayout LinearLayout_delete;
		LinearLayout LinearLayout_select;
	}
}
