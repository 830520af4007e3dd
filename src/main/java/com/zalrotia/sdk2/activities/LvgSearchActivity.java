/*
 * Searches the server's tickets for the typed text and lists the results; tapping a row opens that
 * ticket's claim screen by its id. The keyboard action and the search button both go through
 * search, which shows a spinner and sends request 7. The answer comes back through
 * onNewStickyNetEvent, which hides the spinner, fills the adapter and shows or hides the empty
 * label. The views are looked up in onCreate, so neither path can run before it.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.adapters.LvgTicketAdapter;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.views.LvgDividerItemDecoration;

import java.util.List;

import restmodule.models.NetMetaData;
import restmodule.models.ticket.Ticket;

/**
 * Ticket search: the server's tickets matching the typed text (request 7); a tap opens the claim.
 */
public class LvgSearchActivity extends LvgToolbarActivity {

    private EditText etSearch;
    private TextView tvEmpty;
    private LvgTicketAdapter adapter;

    public static void starter(AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, LvgSearchActivity.class));
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_search_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableBackArrow();
        setTitle(R.string.lvg_search_title);
        etSearch = findViewById(R.id.etSearch);
        tvEmpty = findViewById(R.id.tvEmpty);
        // The adapter's click hands over the whole Ticket; only its id is passed on to the claim
        // screen.
        adapter = new LvgTicketAdapter(ticket -> StartClaimDetailActivity.starter(this, ticket.getId()));
        RecyclerView list = findViewById(R.id.search_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new LvgDividerItemDecoration(this, R.drawable.lvg_list_divider));
        list.setAdapter(adapter);
        // Any editor action, such as the keyboard's search or enter key, runs the search;
        // returning true tells the framework the action was handled.
        etSearch.setOnEditorActionListener((view, actionId, event) -> {
            search();
            return true;
        });
        findViewById(R.id.btnSearch).setOnClickListener(view -> search());
    }

    private void search() {
        String query = etSearch.getText().toString().trim();
        // A blank or whitespace-only query sends nothing and shows no spinner, so the current
        // results stay on screen.
        if (query.isEmpty()) return;
        showSpinnerDialog();
        getNet().getSearchTicket(new NetMetaData(7, hashCode), query);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // Answers to other requests are left alone, so within this class the spinner shown by
        // search is dismissed only by a request-7 answer.
        if (event.getMetaData().getRequestId() != 7) return;
        dismissSpinnerDialog();
        adapter.replace((List<Ticket>) event.getPayload());
        // The label is decided from the adapter after replace, so a search with no hits shows it
        // and any hit hides it.
        tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
