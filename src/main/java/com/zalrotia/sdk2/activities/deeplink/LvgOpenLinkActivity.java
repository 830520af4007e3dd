/*
 * Turns an incoming VIEW intent into app state and then restarts the app at the splash screen.
 * onCreate copies the action and json query parameters into a BaseDeepLink, and ticketId maps the
 * action to a ticket id. Only a positive id stores the link, selects the ticket and writes the
 * audit event. The splash is started in every case, in a new, cleared task, and this screen
 * finishes at once.
 */
package com.zalrotia.sdk2.activities.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.log.audit3.AuditUtils;
import com.zalrotia.sdk.singletons.CommonSingleton;

import restmodule.deeplink.AssignmentAcceptObject;
import restmodule.deeplink.AutoCheckInObject;
import restmodule.deeplink.BaseDeepLink;
import restmodule.deeplink.NoteViewObject;

/**
 * Entry of the deep links, VIEW intents such as
 * https://live.insurer.example/link?action=ticket_view&json={"id":5}. A link to a ticket is kept
 * as the pending deep link, its ticket as the current one, and audited; then the app starts over
 * from the splash, which opens the claim once the login and agreement allow.
 */
public class LvgOpenLinkActivity extends LvgBaseLinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        BaseDeepLink link = new BaseDeepLink();
        if (data != null) {
            link.action = data.getQueryParameter("action");
            link.json = data.getQueryParameter("json");
        }
        int ticketId = ticketId(link);
        // Zero or a negative id leaves the stored deep link and the current ticket as they were.
        if (ticketId > 0) {
            Claims.setSelectCurrentTicketId(ticketId);
            CommonSingleton.getInstance().setBaseDeepLink(link);
            AuditUtils.makeDeeplinkAuditEvent(link);
        }
        Intent splash = new Intent(this, CommonSingleton.getInstance().getLvgConf().getSplashActivityClass());
        // CLEAR_TASK removes every screen already open, so the splash runs the normal start-up
        // again with the stored link.
        splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(splash);
        finish();
    }

    /**
     * The ticket the link points at; 0 for another action or a missing or unreadable payload.
     */
    private static int ticketId(BaseDeepLink link) {
        try {
            // A null action makes the String switch throw NullPointerException, and the catch
            // turns it into 0, as it does for a payload that fails to parse.
            switch (link.action) {
                case "ticket_view":
                case "assignment_accept":
                    // Both actions carry a payload that is read as an AssignmentAcceptObject,
                    // whose id is taken as the ticket id.
                    return AssignmentAcceptObject.fromJson(link.json).id;
                case "note_view":
                    return link.createObject(NoteViewObject.class).getTicketID();
                case "checkin":
                    return link.createObject(AutoCheckInObject.class).getTicketId();
                default:
                    return 0;
            }
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
