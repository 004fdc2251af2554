/*
 * Builds a three-level region tree from the fixed DATA rows and shows provinces, cities and
 * districts in three single-choice lists. Every tap, and the constructor's last step, goes through
 * setAddress, which settles on a consistent province-city-district triple, refills the city and
 * district lists in place and checks the chosen rows. OK passes the current triple to the
 * listener, if one is set, and dismisses; cancel only dismisses.
 */
package com.gardefen.shop.common.province;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gardefen.reader.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses a province, a city of it and a district of the city from three lists; "确定" hands the
 * three names to the listener and closes the dialog.
 */
public class ChangeAddressDialog extends Dialog {

	/**
	 * Receives the chosen names; after construction none of them is null, since setAddress falls
	 * back to a first entry whenever a name is missing or unknown.
	 */
	public interface OnAddressCListener {
		void onClick(String province, String city, String area);
	}

	/** province|city|districts, comma separated. */
	private static final String[] DATA = {
			"北京|北京|东城,西城,朝阳,海淀,丰台,石景山",
			"上海|上海|黄浦,徐汇,长宁,静安,普陀,浦东新区",
			"天津|天津|和平,河东,河西,南开,河北,红桥",
			"广东|广州|越秀,海珠,荔湾,天河,白云,番禺",
			"广东|深圳|罗湖,福田,南山,宝安,龙岗",
			"江苏|南京|玄武,秦淮,建邺,鼓楼,栖霞",
			"江苏|苏州|姑苏,虎丘,吴中,相城,吴江",
			"浙江|杭州|上城,拱墅,西湖,滨江,余杭",
			"浙江|宁波|海曙,江北,北仑,镇海,鄞州",
			"四川|成都|锦江,青羊,金牛,武侯,成华",
	};

	/**
	 * Province to city to districts; LinkedHashMap keeps DATA order, so a province's first city is
	 * the one from its earliest row.
	 */
	private final Map<String, Map<String, List<String>>> regions = new LinkedHashMap<String, Map<String, List<String>>>();
	private final ListView provinceList;
	private final ListView cityList;
	private final ListView areaList;
	/**
	 * Provinces in first-seen order; a province is added once even when it has several rows.
	 */
	private final List<String> provinces = new ArrayList<String>();
	/**
	 * cities and areas are the very lists the adapters show, so setAddress must refill them, never
	 * replace them.
	 */
	private final List<String> cities = new ArrayList<String>();
	private final List<String> areas = new ArrayList<String>();
	private final ArrayAdapter<String> cityAdapter;
	private final ArrayAdapter<String> areaAdapter;
	private String province;
	private String city;
	private String area;
	private OnAddressCListener listener;

	public ChangeAddressDialog(Context context) {
		super(context);
		for (String row : DATA) {
			String[] parts = row.split("\\|");
			// Rows sharing a province reuse its city map, so 广东 gets 广州 and then 深圳; a repeated
			// province-city pair would replace that city's districts.
			Map<String, List<String>> cityMap = regions.get(parts[0]);
			if (cityMap == null) {
				cityMap = new LinkedHashMap<String, List<String>>();
				regions.put(parts[0], cityMap);
				provinces.add(parts[0]);
			}
			List<String> list = new ArrayList<String>();
			for (String a : parts[2].split(",")) {
				list.add(a);
			}
			cityMap.put(parts[1], list);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View layout = LayoutInflater.from(context).inflate(R.layout.common_address_dialog, null);
		provinceList = (ListView) layout.findViewById(R.id.common_address_province);
		cityList = (ListView) layout.findViewById(R.id.common_address_city);
		areaList = (ListView) layout.findViewById(R.id.common_address_area);
		int item = android.R.layout.simple_list_item_single_choice;
		provinceList.setAdapter(new ArrayAdapter<String>(context, item, provinces));
		cityAdapter = new ArrayAdapter<String>(context, item, cities);
		cityList.setAdapter(cityAdapter);
		areaAdapter = new ArrayAdapter<String>(context, item, areas);
		areaList.setAdapter(areaAdapter);
		provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Null city and district reset both to the first entries of the tapped province.
				setAddress(provinces.get(position), null, null);
			}
		});
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Keeps the province and takes the tapped city; the district resets to that city's
				// first.
				setAddress(province, cities.get(position), null);
			}
		});
		areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setAddress(province, city, areas.get(position));
			}
		});
		layout.findViewById(R.id.common_address_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		layout.findViewById(R.id.common_address_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(province, city, area);
				}
				dismiss();
			}
		});
		setContentView(layout);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		// Runs last because setAddress uses the lists and adapters set up above; it checks the
		// first province, city and district.
		setAddress(provinces.get(0), null, null);
	}

	/**
	 * Selects a province, city and district; a name that is not in the lists (or null) selects
	 * the first entry of its list instead.
	 */
	public void setAddress(String province, String city, String area) {
		// Null or unknown names fail containsKey or contains and fall back. For example ("广东",
		// "成都", null) becomes 广东, 广州, 越秀, because 成都 is not a city of 广东.
		if (!regions.containsKey(province)) {
			province = provinces.get(0);
		}
		Map<String, List<String>> cityMap = regions.get(province);
		if (!cityMap.containsKey(city)) {
			city = cityMap.keySet().iterator().next();
		}
		List<String> areaNames = cityMap.get(city);
		if (!areaNames.contains(area)) {
			area = areaNames.get(0);
		}
		this.province = province;
		this.city = city;
		this.area = area;
		// Each list is refilled before its adapter is notified, so the adapter redraws from the
		// same list object.
		cities.clear();
		cities.addAll(cityMap.keySet());
		cityAdapter.notifyDataSetChanged();
		areas.clear();
		areas.addAll(areaNames);
		areaAdapter.notifyDataSetChanged();
		// indexOf always finds these names, since each was checked against these same lists above.
		provinceList.setItemChecked(provinces.indexOf(province), true);
		cityList.setItemChecked(cities.indexOf(city), true);
		areaList.setItemChecked(areas.indexOf(area), true);
	}

	/**
	 * Replaces any earlier listener; only the last one set is called by OK.
	 */
	public void setAddresskListener(OnAddressCListener listener) {
		this.listener = listener;
	}
}
