/*
 * Gives PullToRefreshBase a ListView with a hidden header TextView that shows a loading text while
 * refreshing, and answers the ready checks from the on-screen children's positions.
 */
package com.welrator.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with one header view, the refreshing indicator, so its rows start at position 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private TextView mHeader;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        ListView listView = new ListView(context);
        // Assigned here rather than in the constructor, because the base constructor calls this
        // method before this class's constructor body runs.
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setText("正在加载...");
        mHeader.setVisibility(View.GONE);
        // The header is added as not selectable, so taps on it don't reach the item listener, but
        // it still counts in getCount and shifts every row's position by one.
        listView.addHeaderView(mHeader, null, false);
        return listView;
    }

    @Override
    protected void onRefreshingChanged(boolean refreshing) {
        mHeader.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isReadyForPullStart() {
        View first = mRefreshableView.getChildAt(0);
        // Ready when the list has no children yet, or when adapter position 0 is on screen with
        // its top not above the list's top.
        return first == null || (mRefreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        int count = mRefreshableView.getCount();
        View last = mRefreshableView.getChildAt(mRefreshableView.getChildCount() - 1);
        // The end check mirrors this: the last adapter position must be on screen, with its bottom
        // within the list's height.
        return last == null || (mRefreshableView.getLastVisiblePosition() == count - 1
                && last.getBottom() <= mRefreshableView.getHeight());
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }
}
