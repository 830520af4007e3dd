/*
 * Shows each message string as one row built from the platform layout simple_list_item_1.
 */
package com.zalrotia.sdk.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The messages of the assistance help block, one line each.
 */
public class AssistanceHelpsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held as passed; the adapter sends no change notices, so edits to the list appear only when
     * rows are bound again.
     */
    private final List<String> messages;

    public AssistanceHelpsAdapter(List<String> messages) {
        this.messages = messages;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached to it, because RecyclerView does the
        // attaching.
        View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RecyclerView.ViewHolder(row) {
        };
    }

    /**
     * text1 is the TextView inside simple_list_item_1; row i shows messages.get(i).
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
