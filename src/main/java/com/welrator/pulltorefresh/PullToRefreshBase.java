/*
 * Puts a subclass-built scrolling view in as its only child and turns vertical drags on it into
 * listener calls. onInterceptTouchEvent watches the events going to the child, and once a move
 * passes the touch slop in a direction the subclass reports as ready, it takes the gesture over.
 * onTouchEvent then fires the listener on release. A pull-down needs Mode.BOTH and
 * isReadyForPullStart, while a pull-up needs only isReadyForPullEnd. While mRefreshing is set, no
 * new drag starts until onRefreshComplete clears it.
 */
package com.welrator.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Wraps a scrolling view T. A drag down while T shows its start calls onPullDownToRefresh, a drag
 * up while T shows its end calls onPullUpToRefresh, each only where the mode allows it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_END,
        BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_END;
    private OnRefreshListener2<T> mOnRefreshListener;
    private boolean mRefreshing;
    private final int mTouchSlop;
    private float mDownY;
    private boolean mDragging;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This call runs inside the superclass constructor, so a subclass must set up anything its
        // view needs within createRefreshableView, not in its own constructor or field
        // initializers.
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /**
     * Shows or hides the refreshing state.
     */
    protected abstract void onRefreshingChanged(boolean refreshing);

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Shows the refreshing state without calling the listener.
     */
    public void setRefreshing() {
        mRefreshing = true;
        onRefreshingChanged(true);
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        onRefreshingChanged(false);
    }

    private void startDragIfReady(float y) {
        float dy = y - mDownY;
        if (!mRefreshing && !mDragging && Math.abs(dy) > mTouchSlop) {
            // The direction is decided once per gesture. With a slop of 8, a move of +10 from the
            // down point starts a pull-down only in BOTH mode with the start showing, and a move
            // of -10 starts a pull-up when the end shows. PULL_FROM_END mode never starts a
            // downward drag.
            mDragging = dy > 0 ? mMode == Mode.BOTH && isReadyForPullStart() : isReadyForPullEnd();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            mDragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            startDragIfReady(event.getY());
        }
        // Returning true takes the rest of the gesture from the child, so the later events come to
        // onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no row took the touch, e.g. on an empty list.
                mDownY = event.getY();
                mDragging = false;
                // Claiming the down event keeps the following moves coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfReady(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging && mOnRefreshListener != null) {
                    // The direction is read from the release point against the down point. Only a
                    // pull-down shows the refreshing state first; a pull-up leaves mRefreshing
                    // unchanged.
                    if (event.getY() > mDownY) {
                        setRefreshing();
                        mOnRefreshListener.onPullDownToRefresh(this);
                    } else {
                        mOnRefreshListener.onPullUpToRefresh(this);
                    }
                }
                mDragging = false;
                return true;
            default:
                // Cancel and any other action drop the drag without calling the listener.
                mDragging = false;
                return true;
        }
    }
}
