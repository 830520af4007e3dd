/*
 * Holds one optional click listener for subclass adapters. Subclasses pass click positions to
 * dispatchItemClick, which forwards a position only when a listener is set and the position is a
 * real one.
 */
package com.zalrotia.sdk2.adapters;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView adapter that reports item clicks to an {@link OnAdapterClickListener}. */
public abstract class LvgBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnAdapterClickListener {
        void onItemClick(int position);
    }

    private OnAdapterClickListener adapterClickListener;

    /** Null: clicks are dropped. */
    public void setAdapterClickListener(OnAdapterClickListener listener) {
        adapterClickListener = listener;
    }

    /** For subclasses: reports a click on the item at position (ignored for RecyclerView.NO_POSITION). */
    protected void dispatchItemClick(int position) {
        // NO_POSITION comes from a holder whose item was removed or is not yet laid out, and such
        // clicks are dropped.
        if (adapterClickListener != null && position != RecyclerView.NO_POSITION) {
            adapterClickListener.onItemClick(position);
        }
    }
}
