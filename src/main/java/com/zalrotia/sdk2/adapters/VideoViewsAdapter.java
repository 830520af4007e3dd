/*
 * Fills ListView rows from a list of videos held by reference. Each row is numbered by position
 * and shows the creation date with the upload percentage. Rows are reused through convertView, so
 * every text is set again on each call.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;

import java.util.List;

import restmodule.models.ticket.video.Video;

/**
 * The video list of the player screen: the claim's name with the video's number, its date and
 * its sync progress (layout lvg_video_item).
 */
public class VideoViewsAdapter extends BaseAdapter {

    private final List<Video> videos;
    private final String claimDisplayName;

    public VideoViewsAdapter(List<Video> videos, String claimDisplayName) {
        this.videos = videos;
        this.claimDisplayName = claimDisplayName;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Video getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift if the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rewritten in full below, so reusing it never shows stale text.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.lvg_video_item, parent, false);
        Video video = getItem(position);
        ((TextView) view.findViewById(R.id.video_name)).setText(claimDisplayName + " #" + (position + 1));
        String progress = parent.getContext().getString(R.string.sync_percents, video.getUploadProgress());
        ((TextView) view.findViewById(R.id.video_details)).setText(video.getCreatedAt() == null ? progress
                : DateUtils.dateToDeviceFormat(parent.getContext(), DateUtils.videoListPatternCode(), video.getCreatedAt()) + " · " + progress);
        return view;
    }
}
