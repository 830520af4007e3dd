/*
 * Registers itself as LvgRefreshList's refresh listener. The list calls onRefresh and onLoadMore,
 * and the answers come back through onNewStickyNetEvent, matched by request id. Request 4 stores
 * the settings in CommonSingleton and then starts request 5, so no refresh fetches tickets before
 * the settings arrive. Requests 5 and 6 replace or extend the adapter's contents and tell the list
 * whether more pages remain. A failed request only stops the refresh indicator.
 */
package com.zalrotia.sdk2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.starters.StartClaimDetailActivity;
import com.zalrotia.sdk2.activities.starters.StartSyncActivity;
import com.zalrotia.sdk2.activities.starters.StartSyncFilesActivity;
import com.zalrotia.sdk2.adapters.LvgTicketAdapter;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.views.pulltorefresh.LvgRefreshList;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.OnRefreshListener;

import java.util.List;

import restmodule.models.NetMetaData;
import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Ticket;
import restmodule.net.rest.RestTicket;

/**
 * The claims list: the server's tickets, newest first, a page at a time. A refresh loads the
 * settings (request 4, they name the tickets), then the first page (5); scrolling down loads the
 * next (6). A tap opens the claim; the menu opens search, a new claim and the uploads. A 401
 * opens the login screen (LvgAbstractActivity).
 */
public class LvgMainActivity extends LvgToolbarActivity implements OnRefreshListener {

    /**
     * Page size; a page shorter than this marks the end of the list.
     */
    private static final int LIMIT = 25;

    private LvgRefreshList claimsList;
    private LvgTicketAdapter adapter;
    private TextView tvEmpty;

    /**
     * The claims list as the only screen of a new task.
     */
    public static Intent getIntentNewTask(Context context) {
        Intent intent = new Intent(context, LvgMainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every other screen of the task, so back from
        // the list leaves the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected int obtainResLayoutId() {
        return R.layout.lvg_main_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.lvg_claims_title);
        tvEmpty = findViewById(R.id.tvEmpty);
        adapter = new LvgTicketAdapter(ticket -> StartClaimDetailActivity.starter(this, ticket.getId()));
        claimsList = findViewById(R.id.claims_list);
        claimsList.setAdapter(adapter);
        claimsList.setRefreshListener(this);
        claimsList.refresh(true);
    }

    /**
     * Back in front (a claim may have been created or changed meanwhile): the first page again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only onRestart refreshes again; onResume alone does not reload the list.
        claimsList.refresh(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Inherited; it runs on every resume, separately from the list refresh.
        getClaimsAssignedToMe();
    }

    @Override
    public void onRefresh() {
        Users user = Users.getCurrentUserLogin();
        // With no user or no id, both the "user" scope and the id are sent as null.
        Integer userId = user == null ? null : user.getUserId();
        getNet().getSettings(new NetMetaData(4, hashCode), userId == null ? null : "user", userId);
    }

    @Override
    public void onLoadMore() {
        // The offset is the number of tickets already shown. Example: after two full pages the
        // adapter holds 50, so request 6 asks for 25 tickets starting at offset 50.
        getTickets(6, adapter.getItemCount());
    }

    private void getTickets(int requestId, int offset) {
        getNet().getTickets(new NetMetaData(requestId, hashCode), RestTicket.Sort.CREATED_AT, LIMIT, offset, null,
                LvgLocationManager.getCurrentLocation());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        switch (event.getMetaData().getRequestId()) {
            case 4:
                // The settings are stored first; request 5 then fetches page one at offset 0, so
                // every refresh restarts from the top.
                CommonSingleton.getInstance().setServerSetting((LvgSettings) event.getPayload());
                getTickets(5, 0);
                break;
            case 5:
            case 6:
                List<Ticket> tickets = (List<Ticket>) event.getPayload();
                // Request 5 replaces the whole list and drops pages loaded before the refresh;
                // request 6 appends.
                if (event.getMetaData().getRequestId() == 5) adapter.replace(tickets);
                else adapter.add(tickets);
                // True marks the last page. With LIMIT 25, a page of 25 passes false and a page of
                // 24 or 0 passes true.
                claimsList.stopLoadMore(tickets.size() < LIMIT);
                // Checked after the adapter changes, so an empty first page shows the empty text
                // and any tickets hide it.
                tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * A failed request ends the refresh, so the list can be pulled again.
     */
    @Override
    public void processErrorBeforeMessage(EventAlert event) {
        claimsList.stopRefresh(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lvg_main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            LvgSearchActivity.starter(this);
        } else if (id == R.id.action_new_claim) {
            LvgNewClaimActivity.starter(this);
        } else if (id == R.id.action_uploads) {
            StartSyncActivity.starter(this);
        } else if (id == R.id.action_upload_files) {
            StartSyncFilesActivity.starter(this);
        } else {
            // Other items go to the base class, which decides the return value.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
