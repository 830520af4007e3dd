/*
 * Binds the guide steps to rows that show a title and a check box, and reports both kinds of tap
 * to the Callback by adapter position. The adapter never changes a step's checked state itself:
 * the box shows what the model says at each bind, and new models arrive through update.
 */
package com.zalrotia.sdk.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

import java.util.List;

import restmodule.models.AssistanceModel;

/**
 * All steps of the assistance guide, each with its check box. A tap on a row opens that step, a
 * tap on the box checks or unchecks it.
 */
public class AssistanceGuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Callback {
        void onAdapterItemClicked(int position);

        void onAdapterCheckboxClicked(int position);
    }

    /**
     * Held as passed, not copied; update swaps the reference.
     */
    private List<AssistanceModel.Guide> guides;
    private final Callback callback;

    public AssistanceGuideAdapter(List<AssistanceModel.Guide> guides, Callback callback) {
        this.guides = guides;
        this.callback = callback;
    }

    public void update(List<AssistanceModel.Guide> guides) {
        this.guides = guides;
        // Redraws every row; no finer change notice is sent.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lvg_assistance_guide_item, parent, false)) {
        };
        // The listeners are set once per holder, and getAdapterPosition is read at tap time, so a
        // reused holder reports its current row. While the row is being removed it reports
        // RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener(v -> callback.onAdapterItemClicked(holder.getAdapterPosition()));
        holder.itemView.findViewById(R.id.assistance_guide_item_check)
                .setOnClickListener(v -> callback.onAdapterCheckboxClicked(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The box is set from the model on every bind, because holders are reused for other steps.
        AssistanceModel.Guide guide = guides.get(position);
        ((CheckBox) holder.itemView.findViewById(R.id.assistance_guide_item_check)).setChecked(guide.isChecked());
        ((TextView) holder.itemView.findViewById(R.id.assistance_guide_item_title)).setText(guide.getTitle());
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, or this throws.
        return guides.size();
    }
}
