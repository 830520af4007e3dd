/*
 * Wraps a RecyclerView and a ProgressBar in a FrameLayout and turns two gestures into listener
 * calls. A touch drag past a density-scaled distance while the list is at its top calls refresh,
 * and a downward scroll that reaches the bottom calls loadMore. Both paths share the loading and
 * end flags. The owner must answer every request with stopRefresh or stopLoadMore, or no further
 * request starts.
 */
package com.zalrotia.sdk2.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.views.LvgDividerItemDecoration;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshListener;

/**
 * Vertical list with pull to refresh and load more. Pulling down from the top asks the listener
 * for the first page, scrolling to the bottom for the next one; a progress bar shows until the
 * owner calls stopRefresh or stopLoadMore. One request runs at a time, and none for more pages
 * once a page was reported as the last.
 */
public class LvgRefreshList extends FrameLayout {

    private final RecyclerView list;
    private final ProgressBar progress;
    private final float pullDistance;
    private OnRefreshListener listener;
    private boolean loading;
    private boolean end;
    private float downY;

    public LvgRefreshList(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 80 dp in pixels, e.g. 160 px at density 2.
        pullDistance = 80 * getResources().getDisplayMetrics().density;
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.addItemDecoration(new LvgDividerItemDecoration(context, R.drawable.lvg_list_divider));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 filters out upward scrolls and the zero-distance calls made after layout;
                // canScrollVertically(1) being false means the last row is fully shown.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadMore();
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        // Added after the list so it draws on top, centred horizontally at the top edge.
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        list.setAdapter(adapter);
    }

    public void setRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the listener for the first page, with the progress bar when showProgress is set.
     */
    public void refresh(boolean showProgress) {
        // Not checked against end, so a pull still works after the last page; the stopRefresh that
        // answers it then sets end anew.
        if (loading || listener == null) return;
        loading = true;
        progress.setVisibility(showProgress ? VISIBLE : GONE);
        listener.onRefresh();
    }

    /**
     * The first page arrived (or failed); isEnd tells that no more pages exist.
     */
    public void stopRefresh(boolean isEnd) {
        // Shares the reset of stopLoadMore, so a refresh answer also replaces end; passing false
        // makes loading more pages possible again.
        stopLoadMore(isEnd);
    }

    public void stopLoadMore(boolean isEnd) {
        loading = false;
        end = isEnd;
        progress.setVisibility(GONE);
    }

    private void loadMore() {
        // Every scroll event at the bottom lands here, and the loading flag turns the repeats into
        // no-ops until the owner answers.
        if (loading || end || listener == null) return;
        loading = true;
        progress.setVisibility(VISIBLE);
        listener.onLoadMore();
    }

    /**
     * Seen before the list handles the touch: a downward drag from the top of the list refreshes.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // downY stays the reference for the whole gesture and is reset only on the next
        // ACTION_DOWN.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getY() - downY > pullDistance
                && !list.canScrollVertically(-1)) {
            // Every further move past the threshold calls refresh again, but the loading flag
            // limits this to one request.
            refresh(true);
        }
        // The event always goes on to the children, so the list keeps scrolling normally during a
        // pull.
        return super.dispatchTouchEvent(event);
    }
}
