/*
 * Edits or creates one delivery address and saves it to the shop server. onCreate fills the form
 * from intent extras, so the same screen serves a new address (no id) and an existing one (id
 * set). The save row calls addAddress, which posts the form fields with the stored member id. On a
 * success reply the screen sends an EventBus message chosen by the optype extra and closes, so the
 * opener learns the result through the bus and not through an activity result.
 */
package com.gardefen.shop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.widget.LoadDialog;
import com.gardefen.reader.R;
import com.gardefen.shop.common.AddressVo;
import com.gardefen.shop.common.BaseActivity;
import com.gardefen.shop.common.ClearEditText;
import com.gardefen.shop.common.province.ChangeAddressDialog;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AddressAddActivity extends BaseActivity{
	private ClearEditText linkPhoneTxt;
	private ClearEditText linkPersonTxt;
	private ClearEditText addressTxt;
	private TextView areaView;
	private ImageView defaultimgView;
	/**
	 * Default flag kept as text; "1" means default, and any other value, null included, is treated
	 * as not default.
	 */
	private String isdefault;
	/**
	 * Server id of the address being edited; null or empty selects the add endpoint in addAddress.
	 */
	private String id;
	
	private String pLinkPhone;
	private String pLinkPerson;
	private String pArea;
	private String pAddress;
	/**
	 * Chooses the success action: "select", "add" or "update"; any other value leaves the screen
	 * open after saving.
	 */
	private String optype;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addaddress);
		
		Intent intent=getIntent();
		pLinkPhone=intent.getStringExtra("linkPhone");
		pLinkPerson=intent.getStringExtra("linkPerson");
		pArea=intent.getStringExtra("area");
		pAddress=intent.getStringExtra("address");
		isdefault=intent.getStringExtra("isDefault");
		id=intent.getStringExtra("id");
		optype=intent.getStringExtra("optype");
		
		linkPersonTxt=(ClearEditText)findViewById(R.id.address_link_person);
		linkPhoneTxt=(ClearEditText)findViewById(R.id.address_link_phone);
		areaView=(TextView)findViewById(R.id.address_area);
		addressTxt=(ClearEditText)findViewById(R.id.address_address);
		defaultimgView=(ImageView)findViewById(R.id.address_defaultimg);
		linkPersonTxt.setText(pLinkPerson);
		linkPhoneTxt.setText(pLinkPhone);
		areaView.setText(pArea);
		addressTxt.setText(pAddress);
		// Only "1" switches the checkbox image; otherwise the image set in the layout stays.
		if("1".equals(isdefault)){
            defaultimgView.setImageResource(R.drawable.checkbox_yesbig);
        }
		LinearLayout defaultLayout = (LinearLayout) findViewById(R.id.address_default);
		defaultLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between "1" and "0"; a null flag from a missing extra becomes "1" on the
				// first tap.
				if("1".equals(isdefault)){
                    defaultimgView.setImageResource(R.drawable.checkbox_nobig);
                    isdefault = "0";
                }else
                {
                	defaultimgView.setImageResource(R.drawable.checkbox_yesbig);
                    isdefault = "1";
                }
			}
		});
		areaView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeAddressDialog mChangeAddressDialog = new ChangeAddressDialog(AddressAddActivity.this);
				// The dialog starts at this fixed selection each time, not at the area currently
				// shown.
				mChangeAddressDialog.setAddress("北京", "北京", "朝阳");
				mChangeAddressDialog.show();
				
				mChangeAddressDialog.setAddresskListener(new ChangeAddressDialog.OnAddressCListener() {
					
					@Override
					public void onClick(String province, String city, String area) {
						// The three parts are joined by single spaces, and this text is exactly
						// what addAddress sends as area.
						areaView.setText(province + " " + city + " " + area);
					}
				});
			}
		});
		
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.LinearLayout_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddressAddActivity.this.finish();
				// Called right after finish so the closing screen uses these slide animations.
				overridePendingTransition(R.anim.umeng_fb_slide_in_from_left,R.anim.umeng_fb_slide_out_from_right);
			}
		});
		
		LinearLayout saveLayout = (LinearLayout) findViewById(R.id.LinearLayout_save);
		saveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAddress();
			}
		});
	}
	
	private void addAddress()
	{
		// Connectivity is checked before the form is read, so when offline nothing is sent and the
		// screen stays open.
		if(!NetStateUtil.isNetworkAvailable(this))
		{
			Toast.makeText(this, "网络不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		String area=areaView.getText().toString();
		String address=addressTxt.getText().toString();
		String linkPerson=linkPersonTxt.getText().toString();
		String linkPhone=linkPhoneTxt.getText().toString();
		String memberID = PreferenceUtil.getString(this, "user_memberid");
		
		String url="";
		// Example: the list's add button passes no id extra, so id is null here and the add
		// endpoint is used.
		if(id==null||"".equals(id))
		{
			url="http://www.shop.example/app/user_addAddress.action";
		}
		else
		{
			url="http://www.shop.example/app/user_updateAddress.action";
		}
		
		RequestParams params = new RequestParams();
		params.put("linkPerson", linkPerson);
		params.put("linkPhone", linkPhone);
		params.put("address", address);
		params.put("isDefault",isdefault);
		params.put("memberID", memberID);
		params.put("area",area);
		// id is sent even for a new address, where it is null or empty.
		params.put("id", id);

		HttpUtil.post(url, params, new JsonHttpResponseHandler(){
			
			// Each request gets its own dialog, created with the handler and shown in onStart.
			private LoadDialog loadDialog=new LoadDialog(AddressAddActivity.this);
			
			@Override
			public void onStart() {
				super.onStart();
				loadDialog.show("加载中...");
				loadDialog.setCanceledOnTouchOutside(false);
			}
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				super.onSuccess(jsonObject);
				if(loadDialog!=null)
				{
					loadDialog.dismiss();
				}
				try
				{
					// A reply whose err_msg is not exactly "success" closes the dialog but leaves
					// the screen open with no message.
					if("success".equals(jsonObject.get("err_msg")))
					{
						if("select".equals(optype)){
							//发送选中的地址，再关闭
							JSONObject addressJson=(JSONObject)jsonObject.get("results");
							// Built from the server's results rather than the form, so the
							// subscriber also receives the id assigned on save; a missing key
							// throws and ends in the failure toast.
							AddressVo addressVo=new AddressVo();
							addressVo.setLinkName(addressJson.getString("linkPerson"));
							addressVo.setLinkPhone(addressJson.getString("linkPhone"));
							addressVo.setArea(addressJson.getString("area"));
							addressVo.setAddress(addressJson.getString("address"));
							addressVo.setId(addressJson.getString("id"));
							EventBus.getDefault().post(addressVo);
							AddressAddActivity.this.finish();
						}else if("add".equals(optype)){
							//如果是添加的话，发一条通知，让列表页面重新加载，再关闭
							EventBus.getDefault().post("address_reload");
							AddressAddActivity.this.finish();
						}else if("update".equals(optype)){
							//如果是更新的话，发一条通知，让列表页面重新加载，再关闭
							EventBus.getDefault().post("address_reload");
							AddressAddActivity.this.finish();
						}
					}
					
				}catch(Exception ex)
				{
					Toast.makeText(AddressAddActivity.this, "保存失败", Toast.LENGTH_LONG).show();
					
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				// A network or HTTP failure only closes the dialog; the form keeps its input so
				// the user can save again.
				super.onFailure(error, content);
				if(loadDialog!=null)
				{
					loadDialog.dismiss();
				}
				
			}
			
		});
	}
	
	

}
