/*
 * Inflates a row layout once, stores itself in the row's tag, and caches findViewById results by
 * id, so an adapter can fill a row through chained setters.
 */
package com.welrator.yixing.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A list row's views, kept in the row's tag so that a recycled row is not inflated again.
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConverView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConverView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // getViewHodler reads this tag back when a row is recycled.
        mConverView.setTag(this);
    }

    /**
     * A non-null convertView must carry a ViewHolder in its tag, so only rows made here may be
     * passed back.
     */
    public static ViewHolder getViewHodler(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId);
        }
        return (ViewHolder) convertView.getTag();
    }

    public View getmConverView() {
        return mConverView;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            // The first lookup of an id searches the row; later lookups come from the array.
            view = mConverView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // The cast is unchecked: the type the caller expects must match the view, or the
        // assignment in setText or setImageDrawable throws ClassCastException.
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder setImageDrawable(int viewId, Drawable drawable) {
        ImageView view = getView(viewId);
        view.setImageDrawable(drawable);
        return this;
    }
}
