/*
 * Lists (text, phone) pairs as rows with a call button and hands the phone of a tapped button to
 * the OnCallListener given at construction. replace swaps the whole list, and setVoipButtonColor
 * only changes a flag; both redraw every row, and each bind reads the flag to colour the buttons.
 * The listener is called whatever the colour, so whether a call goes ahead is up to the listener.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts of a claim on the claim screen: the contact's text and a VoIP call button for its phone
 * (no button without a phone). Items are (text, phone) pairs.
 */
public class LvgContactsAdapter extends RecyclerView.Adapter<LvgContactsAdapter.ContactHolder> {

    public interface OnCallListener {
        void onCall(String phone);
    }

    private final List<Pair<String, String>> contacts = new ArrayList<>();
    private final OnCallListener callListener;
    /**
     * Starts true, so buttons are drawn in the enabled colour until setVoipButtonColor says
     * otherwise.
     */
    private boolean voipEnabled = true;

    public LvgContactsAdapter(OnCallListener callListener) {
        this.callListener = callListener;
    }

    public void replace(List<Pair<String, String>> items) {
        contacts.clear();
        // The pairs are copied into the adapter's own list, so later changes to the caller's list
        // do not show here.
        contacts.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The call buttons' colour: true draws them enabled, false grey. LvgClaimDetailActivity passes
     * true exactly where its phoneCall lets the call through; a grey button still
     * calls phoneCall, which then shows why calls are off.
     */
    public void setVoipButtonColor(boolean enabled) {
        voipEnabled = enabled;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContactHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lvg_claim_contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
        Pair<String, String> contact = contacts.get(position);
        holder.text.setText(contact.first);
        // A null or empty phone hides the button; a phone of only spaces still shows it.
        boolean hasPhone = contact.second != null && !contact.second.isEmpty();
        holder.call.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        holder.call.setBackgroundColor(ContextCompat.getColor(holder.call.getContext(),
                voipEnabled ? R.color.EaFab_Buttons_colorNormal : R.color.fab_gray));
        // The listener is set on every bind, hidden buttons included, so a recycled holder always
        // calls with the phone of the row it now shows.
        holder.call.setOnClickListener(v -> callListener.onCall(contact.second));
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static class ContactHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final Button call;

        ContactHolder(View view) {
            super(view);
            text = view.findViewById(R.id.contact_text);
            call = view.findViewById(R.id.contact_call);
        }
    }
}
