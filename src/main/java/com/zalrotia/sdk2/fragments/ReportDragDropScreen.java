/*
 * Lets the user reorder the report's chosen photos in a draggable grid. The shared ReportPresenter
 * singleton holds the state. While its sortedPhotos list is null, the photos flagged as selected
 * are copied into it in their current order, and that same list object is handed to the adapter.
 * The column count is read in onCreate because onCreateView needs it for both the grid layout and
 * the spacing decoration.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.adapters.ReportDragDropAdapter;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;
import com.zalrotia.sdk2.views.GridSpacingItemDecoration;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.ticket.photos.Photo;

public class ReportDragDropScreen  extends Fragment implements ReportDragDropAdapter.Callback {

    /**
     * Read from resources in onCreate; the layout manager and the spacing decoration both depend
     * on it.
     */
    private int imageColumnCount;
    private DragListView mDragListView;
    /**
     * Gap passed to the grid spacing decoration together with the column count.
     */
    private int defaultSpace = 2;
    private ReportPresenter presenter = ReportPresenter.getInstance();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View finalView =  inflater.inflate(R.layout.fragment_select_screen, container, false);
        mDragListView = finalView.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        finalView.findViewById(R.id.tvDragTitle).setVisibility(View.VISIBLE);
        mDragListView.setLayoutManager(new GridLayoutManager(getContext(), imageColumnCount));
        mDragListView.getRecyclerView().addItemDecoration(
                new GridSpacingItemDecoration(imageColumnCount, defaultSpace, true));
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
        setupListRecyclerView();
        return finalView;
    }

    private void setupListRecyclerView() {
        // The list is built only once; a non-null sortedPhotos is reused as it is, so reopening
        // the screen keeps the earlier order. Pairs whose flag is null or false are left out, so
        // flags of true, null and true give a two-photo list.
        if(presenter.sortedPhotos == null) {
            presenter.sortedPhotos = new ArrayList<>();
            for(Pair<Photo, Boolean> pair: presenter.selectedPhotos) {
                if (pair.second != null && pair.second) {
                    presenter.sortedPhotos.add(pair.first);
                }
            }
        }
        ReportDragDropAdapter listAdapter = new ReportDragDropAdapter(presenter.sortedPhotos,
                R.layout.grid_item, this);
        mDragListView.setAdapter(listAdapter, false);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts an EventReportUpdate on the default bus.
        EventBus.getDefault().post(new EventReportUpdate());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageColumnCount = getResources().getInteger(R.integer.file_gallery_column_count);
    }

    /**
     * Returns the field, or the singleton when the field is null.
     */
    @Override
    public ReportPresenter getPresenter() {
        if(presenter == null) return ReportPresenter.getInstance();
        return presenter;
    }
}
