package com.gardefen.shop.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 具有拖拽排序功能的Adapter需要继承此类
 */
public abstract class DragAdapter extends BaseAdapter {

	/**
	 * 所有可拖拽排序的Adapter子类，需要实现，调整modelItem数据，用于正常展示
	 *
	 * @param oldPosition 拖拽的item
	 * @param newPosition 拖拽的交换item
	 */
	public abstract void onDataModelMove(int oldPosition, int newPosition);

	/**
	 * 所有可拖拽排序的Adapter子类，需要按需实现，是否需要providerView展示
	 * @return 是否使用copyView，默认不使用
	 */
	public boolean isUseCopyView() {
		return false;
	}

	/**
	 * 所有可拖拽排序的Adapter子类，需要按需实现，providerView 数据填充显示
	 */
	public View copyView(int position, View convertView, ViewGroup parent) {
		// Null by default, because copyView is only used when isUseCopyView returns true.
		return null;
	}

}
