/*
 * Keeps two parallel lists, ids and subscribers, whose entries at index i describe the same viewer
 * and the same row. addItem, deleteItem and deleteAll always change both lists together and send
 * the matching RecyclerView notice, so only the affected rows update.
 */
package com.zalrotia.sdk.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.activities.events.EventSubscriber;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

/** The live viewers of a stream, in join order, one name per row ("Viewer" when the name is unknown). */
public class SubscriberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Same length and order as subscribers at all times; an id's index is its row number.
     */
    private final List<String> ids = new ArrayList<>();
    private final List<EventSubscriber.UserSubscriber> subscribers = new ArrayList<>();

    /** Adds the viewer, or replaces the one with the same id. */
    public void addItem(String id, EventSubscriber.UserSubscriber subscriber) {
        // A linear search that compares with String.equals.
        int index = ids.indexOf(id);
        if (index >= 0) {
            // For example, with ids [a, b], adding b again replaces row 1 in place, while adding c
            // appends row 2.
            subscribers.set(index, subscriber);
            notifyItemChanged(index);
        } else {
            ids.add(id);
            subscribers.add(subscriber);
            notifyItemInserted(ids.size() - 1);
        }
    }

    public void deleteItem(String id) {
        int index = ids.indexOf(id);
        // An unknown id changes nothing.
        if (index >= 0) {
            ids.remove(index);
            subscribers.remove(index);
            // Later rows shift up by one, and this notice lets RecyclerView move them.
            notifyItemRemoved(index);
        }
    }

    public void deleteAll() {
        ids.clear();
        subscribers.clear();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subscriber, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String name = subscribers.get(position).getUser();
        // The root view of item_subscriber is cast directly, so it must be a TextView.
        TextView row = (TextView) holder.itemView;
        // TextUtils.isEmpty treats both null and "" as a missing name.
        row.setText(TextUtils.isEmpty(name) ? row.getContext().getString(R.string.subscriber_default_name) : name);
    }

    @Override
    public int getItemCount() {
        return ids.size();
    }
}
