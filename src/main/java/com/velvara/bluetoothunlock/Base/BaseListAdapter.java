/*
 * Adapts an ArrayList for list views, recycling row views through holders that subclasses create
 * and fill.
 */
package com.velvara.bluetoothunlock.Base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class BaseListAdapter<E, V extends BaseViewHolder> extends BaseAdapter {

    protected Context context;
    protected ArrayList<E> items;


    /**
     * The list is kept by reference, so changes to the caller's list show up after
     * notifyDataSetChanged.
     */
    public BaseListAdapter(Context context, ArrayList<E> items) {
        this.context = context;
        this.items = items;
    }

    public abstract V createViewHolder(ViewGroup viewGroup);


    public abstract void bindViewHolder(V viewHolder, int position);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        V viewHolder;
        View itemView;

        // A holder is created only for a new row and stored as its tag; a recycled row reuses its
        // tagged holder, and every call rebinds.
        if (convertView == null) {
            viewHolder = createViewHolder(viewGroup);
            itemView = viewHolder.getItemView();
            itemView.setTag(viewHolder);
        } else {
            itemView = convertView;
            viewHolder = (V) itemView.getTag();
        }
        bindViewHolder(viewHolder, position);

        return itemView;
    }
}
