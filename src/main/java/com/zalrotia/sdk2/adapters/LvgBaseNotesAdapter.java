/*
 * Keeps its own list of notes and binds each note to a single TextView row that shows its content.
 * Callers fill it with replace, put one note on top with addAsFirst or append a batch with add.
 * Each change sends the matching notify call, so only the changed rows are redrawn, except after
 * replace, which redraws all of them.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.notes.Note;

/**
 * Notes of a ticket, newest first, one text row each (layout lvg_note_item). Notes screens give it
 * through provideAdapter.
 */
public class LvgBaseNotesAdapter extends RecyclerView.Adapter<LvgBaseNotesAdapter.NoteHolder> {

    private final List<Note> items = new ArrayList<>();

    public void addAsFirst(Note note) {
        // Index 0 is the top row, so a new note appears first, which keeps the newest-first order.
        items.add(0, note);
        notifyItemInserted(0);
    }

    /**
     * A null list (a ticket without notes) empties the adapter.
     */
    public void replace(List<Note> notes) {
        items.clear();
        if (notes != null) {
            items.addAll(notes);
        }
        notifyDataSetChanged();
    }

    public void add(List<Note> notes) {
        int start = items.size();
        items.addAll(notes);
        // start is the old size, so the range covers exactly the appended notes; for example, 3
        // items plus 2 new ones notify start 3, count 2.
        notifyItemRangeInserted(start, notes.size());
    }

    /**
     * A copy of the items.
     */
    public List<Note> getItems() {
        return new ArrayList<>(items);
    }

    @NonNull
    @Override
    public NoteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires the root of lvg_note_item to be a TextView.
        return new NoteHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.lvg_note_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NoteHolder holder, int position) {
        holder.content.setText(items.get(position).getContent());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class NoteHolder extends RecyclerView.ViewHolder {
        final TextView content;

        NoteHolder(TextView view) {
            super(view);
            content = view;
        }
    }
}
