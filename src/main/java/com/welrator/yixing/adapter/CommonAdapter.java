/*
 * Base list adapter that counts and returns rows from a caller-supplied list and leaves filling
 * each row to subclasses. getView gets a ViewHolder for the row from the stored layout id, passing
 * the recycled view along, then calls convert with the item and its position. A null list gives
 * zero rows and null items.
 */
package com.welrator.yixing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter{
    /**
     * The list is stored as given, not copied.
     */
    public List<T> mData;
    public Context mContext;
    private int mLayoutId;

    public CommonAdapter(Context context,List<T> data,int layoutId){
        this.mContext = context;
        this.mData = data;
        this.mLayoutId = layoutId;
    }
    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int i) {
        return mData == null ? null :mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids are not stable when rows move.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = ViewHolder.getViewHodler(mContext,view,viewGroup,mLayoutId,i);
        // Calls get directly; this is safe only because getCount is zero for a null list.
        convert(viewHolder,mData.get(i), i);
        return viewHolder.getmConverView();
    }

    public abstract void convert(ViewHolder helper, T item, int position);
}
