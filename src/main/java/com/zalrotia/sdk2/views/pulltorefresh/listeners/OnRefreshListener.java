/*
 * Each call must be answered with stopRefresh or stopLoadMore, or the list starts no further
 * request.
 */
package com.zalrotia.sdk2.views.pulltorefresh.listeners;

/**
 * Requests of a LvgRefreshList: the first page again, or the next page.
 */
public interface OnRefreshListener {
    void onRefresh();

    void onLoadMore();
}
