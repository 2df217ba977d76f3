/*
 * Base for list adapters over an ArrayList that keeps one holder in each row view's tag. getView
 * asks the subclass for a new holder through onCreateViewHolder only when no recycled view is
 * offered, then always calls onBindViewHolder, so subclasses build their views once and fill them
 * for each position.
 */
package com.velvara.bluetoothunlock.Base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 自定义Adapter基类
 */

public abstract class LockBaseAdapter<E, V extends ViewHolder>  extends BaseAdapter {

    protected Context context;
    /**
     * Shared with subclasses; count, items and ids are all read from this list, so it must not be
     * null.
     */
    protected ArrayList<E> data;

    public LockBaseAdapter(Context context, ArrayList<E> data) {
        this.context = context;
        this.data = data;
    }

    /** 
    * onCreateViewHolder方法是创建了一个ViewHolder对象 从布局文件中将各个相应控件赋值给该ViewHolder对象，最后返回该对象 
    */ 
    public abstract V onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(V holder, int position);

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        V viewHolder;
        View itemView;
        if (convertView == null) {
            viewHolder = onCreateViewHolder(parent);
            itemView = viewHolder.getView();
            itemView.setTag(viewHolder);
        } else {
            itemView = convertView;
            viewHolder = (V) convertView.getTag();
        }
        onBindViewHolder(viewHolder, position);
        return itemView;
    }
}
