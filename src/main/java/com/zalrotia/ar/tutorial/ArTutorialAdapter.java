/*
 * Feeds the AR help carousel. A RecyclerView adapter whose items are title/text resource pairs:
 * four fixed pages, plus a stream page added once at construction in online mode. Every page is
 * inflated from one layout. Its buttons read the holder's current position when tapped and pass it
 * to the Navigation callback, which decides where the carousel goes.
 */
package com.zalrotia.ar.tutorial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.adapters.LvgBaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The help pages of the AR screen (aim, drop points, measure, snapshot, and the live stream in online mode). Each
 * page's back/next/close buttons call {@link Navigation} with its position; a tap elsewhere on a page is an item click.
 */
public class ArTutorialAdapter extends LvgBaseAdapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the carousel's host. Back and next receive the position of the page whose
     * button was pressed; close receives none.
     */
    public interface Navigation {
        void onBackButtonClicked(int itemPosition);

        void onNextButtonClicked(int itemPosition);

        void onCloseButtonClicked();
    }

    /** {title, text} string ids. */
    private static final int[][] PAGES = {
            {R.string.ar_help_aim_title, R.string.ar_help_aim_text},
            {R.string.ar_help_points_title, R.string.ar_help_points_text},
            {R.string.ar_help_measure_title, R.string.ar_help_measure_text},
            {R.string.ar_help_snapshot_title, R.string.ar_help_snapshot_text}};
    private static final int[] STREAM_PAGE = {R.string.ar_help_stream_title, R.string.ar_help_stream_text};

    private final Navigation navigation;
    /**
     * Arrays.asList is fixed-size, so it is copied into an ArrayList that the constructor can
     * append to; PAGES itself stays unchanged.
     */
    private final List<int[]> pages = new ArrayList<>(Arrays.asList(PAGES));

    public ArTutorialAdapter(Navigation navigation, boolean isOnlineMode) {
        this.navigation = navigation;
        if (isOnlineMode) {
            // Pages are only added here, so the count is fixed for the adapter's life: 4 offline,
            // 5 online.
            pages.add(STREAM_PAGE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View page = LayoutInflater.from(parent.getContext()).inflate(R.layout.ar_tutorial_page, parent, false);
        // ViewHolder is abstract, hence the empty anonymous subclass; no per-holder fields are
        // needed because views are looked up on each bind.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(page) {
        };
        page.setOnClickListener(v -> dispatchItemClick(holder.getBindingAdapterPosition()));
        page.findViewById(R.id.ar_tutorial_back).setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            // The position is read at tap time because holders are reused. It is NO_POSITION while
            // the item is detached or awaiting a layout update, and such taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                navigation.onBackButtonClicked(position);
            }
        });
        page.findViewById(R.id.ar_tutorial_next).setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                navigation.onNextButtonClicked(position);
            }
        });
        page.findViewById(R.id.ar_tutorial_close).setOnClickListener(v -> navigation.onCloseButtonClicked());
        return holder;
    }

    /**
     * setText with an int looks up a string resource, so each page shows entries 0 and 1 of its
     * {title, text} pair.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(R.id.ar_tutorial_title)).setText(pages.get(position)[0]);
        ((TextView) holder.itemView.findViewById(R.id.ar_tutorial_text)).setText(pages.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
