/*
 * For the signed-in user, lists each ticket that still has files waiting to upload, with a count
 * of them. The list is rebuilt on resume and whenever the upload-complete or UI-update events
 * arrive. update counts UploadFiles rows by claim id and PhotoFiles rows by ticket id into one
 * ordered map, then hands its entries to the inner adapter. Each row looks up the ticket's local
 * details for a name and opens the claim screen when tapped.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.ticket.TicketDetailed;

/**
 * Claims tab of the upload screen: each claim of the signed-in user that still has queued files
 * (UploadFiles and PhotoFiles rows), with how many. A tap opens the claim.
 */
public class LvgClaimsUploadFragment extends BaseFragment {

    /**
     * Created with the fragment and kept when the view is re-created; onViewCreated attaches it to
     * each new list.
     */
    private final ClaimsAdapter adapter = new ClaimsAdapter();
    /**
     * Set in onViewCreated. Bus registration starts in onStart, which comes later, so it is set
     * before any event or onResume calls update.
     */
    private TextView emptyView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lvg_claims_upload_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        RecyclerView list = view.findViewById(R.id.lvClaims);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        emptyView = view.findViewById(R.id.tvNoClaims);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes each time the screen returns, because events are received only between onStart
        // and onStop and uploads may finish while it is hidden.
        update();
    }

    /**
     * Both events are handled on the main thread because update touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUploadComplete(EventUploadComplete event) {
        update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        update();
    }

    /**
     * Counts the queued files by ticket id, in queue order; files without a ticket are left out.
     */
    private void update() {
        // LinkedHashMap keeps tickets in the order they are first met: every ticket from
        // UploadFiles first, then tickets new to the map from PhotoFiles.
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        Users user = Users.getCurrentUserLogin();
        // With no signed-in user, the list empties and the empty text shows.
        if (user != null) {
            for (UploadFiles file : UploadFiles.getUploadingFilesByUser(user)) {
                // The claim id of UploadFiles and the ticket id of PhotoFiles are counted as the
                // same key, giving one row per id.
                count(counts, file.getClaimId());
            }
            for (PhotoFiles file : PhotoFiles.getUploadingFilesByUser(user)) {
                count(counts, file.getTicketId());
            }
        }
        adapter.rows = new ArrayList<>(counts.entrySet());
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(counts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static void count(Map<Integer, Integer> counts, Integer ticketId) {
        if (ticketId != null) {
            Integer count = counts.get(ticketId);
            // Example: files of tickets 7, 7 and 9 give {7=2, 9=1}.
            counts.put(ticketId, count == null ? 1 : count + 1);
        }
    }

    private class ClaimsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Ticket id and number of queued files.
         */
        List<Map.Entry<Integer, Integer>> rows = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.lvg_claims_upload_item, parent, false);
            // An empty anonymous holder: each bind finds the row's views by id.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final int ticketId = rows.get(position).getKey();
            // Details may be missing locally. The name then falls back to "#" plus the ticket id,
            // such as "#42".
            TicketDetailed details = ClaimDetails.fromLocal(ticketId);
            TextView name = holder.itemView.findViewById(R.id.tvClaimName);
            TextView files = holder.itemView.findViewById(R.id.tvClaimFiles);
            name.setText(details != null && details.getDisplayName() != null ? details.getDisplayName() : "#" + ticketId);
            files.setText(getString(R.string.upload_claim_files, rows.get(position).getValue()));
            // ticketId is captured per bind, so a recycled row opens the ticket it shows now.
            holder.itemView.setOnClickListener(v ->
                    StartClaimDetailActivity.starter((AppCompatActivity) getActivity(), ticketId));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
