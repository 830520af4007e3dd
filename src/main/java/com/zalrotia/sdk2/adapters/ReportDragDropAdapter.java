/*
 * Binds the report's photos to drag-and-drop grid cells. The drag library moves entries within the
 * shared photo list, and each bound cell asks the presenter from the callback to fill in its
 * image. Item ids come from object identity, so a photo keeps its id while it moves.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.woxthebox.draglistview.DragItemAdapter;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

import java.util.List;

import restmodule.models.ticket.photos.Photo;

/**
 * Grid of the report's photos; a long press drags a photo to another place. The list given is
 * reordered in place.
 */
public class ReportDragDropAdapter extends DragItemAdapter<Photo, ReportDragDropAdapter.ViewHolder> {

    /**
     * Gives the adapter its presenter at each bind, so the adapter stores no presenter of its own.
     */
    public interface Callback {
        ReportPresenter getPresenter();
    }

    private final int itemLayoutRes;
    private final Callback callback;

    public ReportDragDropAdapter(List<Photo> photos, int itemLayoutRes, Callback callback) {
        this.itemLayoutRes = itemLayoutRes;
        this.callback = callback;
        setItemList(photos);
    }

    @Override
    public long getUniqueItemId(int position) {
        // Uses the identity hash of the photo object rather than its position, so the id follows
        // the photo through a drag. Two equal but distinct Photo objects still get different ids.
        return System.identityHashCode(mItemList.get(position));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        callback.getPresenter().showThumbnail(mItemList.get(position), holder.image);
    }

    static class ViewHolder extends DragItemAdapter.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            // The photo view itself is the drag handle, and true makes a long press start the
            // drag.
            super(itemView, R.id.report_photo, true);
            image = itemView.findViewById(R.id.report_photo);
        }
    }
}
