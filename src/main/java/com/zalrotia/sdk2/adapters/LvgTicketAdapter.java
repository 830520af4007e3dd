/*
 * Shows tickets as rows of name and customer, reports a tapped row's Ticket to the listener given
 * at construction, and lets RemoteControl's controller adjust each row after binding. replace
 * clears the list and then appends through add, so both end in one full redraw. ItemViewHolder is
 * public and exposes its number view and root view, which lets the controller reach them.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.controllers.RemoteControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import restmodule.models.ticket.Ticket;

/**
 * Rows of the ticket list: the ticket's name and customer. Each bound row then goes to the
 * RemoteControl controller with its ticket under "ticket", which may change any of its views.
 */
public class LvgTicketAdapter extends RecyclerView.Adapter<LvgTicketAdapter.ItemViewHolder> {

    public interface OnTicketClickListener {
        void onTicketClick(Ticket ticket);
    }

    private final List<Ticket> items = new ArrayList<>();
    private final OnTicketClickListener listener;

    public LvgTicketAdapter(OnTicketClickListener listener) {
        this.listener = listener;
    }

    public void replace(List<Ticket> tickets) {
        items.clear();
        add(tickets);
    }

    public void add(List<Ticket> tickets) {
        items.addAll(tickets);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lvg_ticket_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        Ticket ticket = items.get(position);
        holder.tvNumber.setText(TextFormatterUtils.ticketName(ticket));
        holder.tvCustomer.setText(TextFormatterUtils.customerDisplayedName(ticket.getCustomer()));
        // The lambda captures the Ticket rather than the position, so a click reports the ticket
        // that was bound to that row.
        holder.itemView.setOnClickListener(v -> listener.onTicketClick(ticket));
        // A new map is built for every bind, so the controller always gets this row's ticket under
        // "ticket".
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("ticket", ticket);
        // The controller runs last, so whatever it sets overrides the text set above; since
        // holders are recycled, anything it changes on one row stays on the holder unless it is
        // set again on the next bind.
        RemoteControl.getController().onRemoteAdapterControl(holder, parameters);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvNumber;
        private final TextView tvCustomer;

        ItemViewHolder(View view) {
            super(view);
            tvNumber = view.findViewById(R.id.tvNumber);
            tvCustomer = view.findViewById(R.id.tvCustomer);
        }

        public TextView getTvNumber() {
            return tvNumber;
        }

        public View getView() {
            return itemView;
        }
    }
}
