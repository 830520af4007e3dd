/*
 * Shows a mixed queue of UploadFiles and PhotoFiles, one row each with a name, a line of kind,
 * ticket and percent, the owner's name, and buttons. onBindViewHolder splits on the model's class
 * to read the path, kind, ticket and progress, then fills the shared views the same way for both.
 * Clicks go to the listener given at construction: preview for every row, priority sync only for
 * UploadFiles rows.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import restmodule.models.profile.UserProfile;

/**
 * Rows of the upload queue: UploadFiles (video 0, photo 1, attachment 2) and PhotoFiles
 * (snapshots). Each row has a preview button; UploadFiles rows also a "sync first" button.
 */
public class LvgUploadFileAdapter extends RecyclerView.Adapter<LvgUploadFileAdapter.ViewHolder> {

    public interface OnUploadFileClickListener {
        void onPreviewClicked(Model model);

        void onPrioritySyncClicked(UploadFiles model);
    }

    /**
     * Indexed by UploadFiles.getType(); a type outside 0 to 2 gets an empty kind.
     */
    private static final int[] KIND_NAMES = {R.string.upload_kind_video, R.string.upload_kind_photo, R.string.upload_kind_document};

    /**
     * The signed-in inspector, named as the owner of every row; may be null.
     */
    private final UserProfile profile;
    private final OnUploadFileClickListener listener;
    private List<Model> items = new ArrayList<>();

    public LvgUploadFileAdapter(UserProfile profile, OnUploadFileClickListener listener) {
        this.profile = profile;
        this.listener = listener;
    }

    public void replace(List<Model> items) {
        // The given list is kept, not copied, so changes made to it later show only on rows bound
        // afterwards, until replace is called again.
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lvg_upload_file_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Model model = items.get(position);
        Context context = holder.itemView.getContext();
        String path;
        String kind;
        Integer ticketId;
        // Stays 0 for snapshots and for files whose size is not positive, which also keeps the
        // division below from dividing by zero.
        int percent = 0;
        if (model instanceof UploadFiles) {
            UploadFiles file = (UploadFiles) model;
            // A title takes precedence over the file path when naming the row.
            path = file.getTitle() != null ? file.getTitle() : file.getFilePath();
            kind = file.getType() >= 0 && file.getType() < KIND_NAMES.length ? context.getString(KIND_NAMES[file.getType()]) : "";
            ticketId = file.getClaimId();
            if (file.getFileSize() > 0) {
                // Multiplying by 100 before dividing keeps a whole-number percent, e.g. offset 512
                // of size 2048 gives 25.
                percent = (int) (100 * file.getOffset() / file.getFileSize());
            }
            holder.prioritySync.setVisibility(View.VISIBLE);
            holder.prioritySync.setOnClickListener(v -> listener.onPrioritySyncClicked(file));
        } else {
            // Anything that is not an UploadFiles is cast to PhotoFiles, so the list must hold
            // only these two types.
            PhotoFiles file = (PhotoFiles) model;
            path = file.getPath();
            kind = context.getString(R.string.upload_kind_snapshot);
            ticketId = file.getTicketId();
            // Hidden here because holders are recycled: a holder that last showed an UploadFiles
            // row would otherwise keep its button.
            holder.prioritySync.setVisibility(View.GONE);
        }
        // Without a path the row is named by its kind; otherwise only the last part of the path is
        // shown.
        holder.name.setText(path != null ? new File(path).getName() : kind);
        // A missing ticket shows "-" in place of "#" and the id.
        holder.info.setText(context.getString(R.string.upload_file_info, kind, ticketId != null ? "#" + ticketId : "-", percent));
        // Every row shows the same owner, the adapter's profile, and the owner is blank when there
        // is no profile.
        holder.owner.setText(profile != null ? profile.getFirstName() + " " + profile.getLastName() : "");
        holder.preview.setOnClickListener(v -> listener.onPreviewClicked(model));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView info;
        final TextView owner;
        final View preview;
        final View prioritySync;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvUploadFileName);
            info = itemView.findViewById(R.id.tvUploadFileInfo);
            owner = itemView.findViewById(R.id.tvUploadFileOwner);
            preview = itemView.findViewById(R.id.btnUploadPreview);
            prioritySync = itemView.findViewById(R.id.btnUploadPrioritySync);
        }
    }
}
