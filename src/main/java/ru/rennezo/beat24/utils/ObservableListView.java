package ru.rennezo.beat24.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that reports how far its content moved on each scroll step: negative when the content
 * moves up (scrolling down the list), positive when it moves down. It works beside the ordinary
 * OnScrollListener, which callers keep setting themselves.
 */
public class ObservableListView extends ListView {

    public interface ListViewObserver {
        void onScroll(float deltaY);
    }

    private ListViewObserver observer;

    /**
     * Adapter position and top of the row measured at the last step, -1 when none.
     */
    private int trackedPosition = -1;
    private int trackedTop;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setObserver(ListViewObserver observer) {
        this.observer = observer;
    }

    /**
     * AbsListView calls this after every scroll step, also when the rows move without View's own
     * scroll changing.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (getChildCount() == 0) {
            trackedPosition = -1;
            return;
        }
        int first = getFirstVisiblePosition();
        float deltaY = 0;
        if (trackedPosition != -1) {
            // The row measured last time, if it is still on screen, tells how far the rows moved.
            int index = trackedPosition - first;
            if (index >= 0 && index < getChildCount()) {
                deltaY = getChildAt(index).getTop() - trackedTop;
            } else {
                // It left the screen in one step: estimated with rows as high as the first one.
                View row = getChildAt(0);
                deltaY = (trackedPosition - first) * (row.getHeight() + getDividerHeight()) + row.getTop() - trackedTop;
            }
        }
        View firstChild = getChildAt(0);
        trackedPosition = first;
        trackedTop = firstChild.getTop();
        if (deltaY != 0 && observer != null) {
            observer.onScroll(deltaY);
        }
    }
}
