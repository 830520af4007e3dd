/*
 * Drives the app's Net calls through Robolectric against TestServer and reads each answer back by
 * the NetMetaData that was passed in with the call. Answers are polled: TestServer.await repeats
 * until TestServer.answer has something for that metadata. Failed calls do not answer; they post
 * an EventAlert, which a subscriber registered on the default EventBus collects for the test's
 * length. Only a session that a test logs in or stores itself is in force.
 */
package com.zalrotia.sdk2.net;

import com.google.gson.JsonObject;
import com.zalrotia.TestServer;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.LvgStream;
import com.zalrotia.sdk2.common.LvgBaseApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.BaseModel;
import restmodule.models.NetMetaData;
import restmodule.models.Pagination;
import restmodule.models.Session;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.notes.Note;
import restmodule.net.rest.RestTicket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The network facade against the replacement server: answers as sticky events for the screen
 * that asked, failures as alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainNetManagerTest {

    private Net net;

    /**
     * The server is started before the Net is fetched, and SessionPrefs is cleared so that no test
     * inherits another test's login.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
        SessionPrefs.clear();
        net = LvgBaseApplication.getApp(LvgApplication.getContext()).getNet();
    }

    @Test
    public void loginAndTicketsAreAnsweredToTheirCaller() throws Exception {
        NetMetaData login = new NetMetaData(3, "login-screen");
        net.login(login, "inspector@insurer.example", "Inspect0r!");
        // Blocks until the server has answered this exact metadata, so the session read here
        // belongs to this login and not to an earlier call.
        Session session = (Session) answerTo(login);
        assertEquals(Integer.valueOf(101), session.getId());
        // The ticket and report calls below run with this stored session; without it they would
        // have none, since setUp cleared it.
        SessionPrefs.setSession(session);

        NetMetaData tickets = new NetMetaData(7, "claims-screen");
        net.getTickets(tickets, RestTicket.Sort.CREATED_AT, 10, 0, null, null);
        List<Ticket> list = (List<Ticket>) answerTo(tickets);
        assertFalse(list.isEmpty());
        // The latest sticky NetEvent is the tickets answer, so it carries the caller's hash code
        // "claims-screen" and not "login-screen".
        assertEquals("claims-screen", sticky().getMetaData().getHashCode());

        NetMetaData posted = new NetMetaData(30, "report-screen");
        net.postReport(posted, 101, list.get(0).getId(), new ArrayList<>(), new ArrayList<>());
        NetMetaData report = new NetMetaData(31, "report-screen");
        // getReport needs the result_id from the postReport answer, so the two calls must run in
        // this order and the first must have been answered.
        net.getReport(report, ((JsonObject) answerTo(posted)).get("result_id").getAsInt());
        assertEquals("ready", ((JsonObject) answerTo(report)).get("status").getAsString());
    }

    @Test
    public void notesComePageByPage() throws Exception {
        TestServer.logIn();
        NetMetaData first = new NetMetaData(23, "notes");
        net.getNotes(first, 1001, 2, 0);
        Pagination<Note> page = (Pagination<Note>) answerTo(first);
        assertEquals(2, page.getData().size());
        assertFalse(page.isEnd());

        NetMetaData next = new NetMetaData(24, "notes");
        // The offset moves on by the first page's size, 2, so this page holds the one remaining
        // note and isEnd turns true.
        net.getNotes(next, 1001, 2, 2);
        page = (Pagination<Note>) answerTo(next);
        assertEquals(1, page.getData().size());
        assertTrue(page.isEnd());
    }

    @Test
    public void anExpiredSessionIsAlertedWith401() throws Exception {
        // A session with the token "expired" is stored directly, so the call fails and its result
        // arrives as an ERROR alert with code 401 rather than as an answer.
        SessionPrefs.setSession(BaseModel.getGson().fromJson("{\"id\":101,\"token\":\"expired\"}", Session.class));
        Alerts alerts = new Alerts();
        EventBus.getDefault().register(alerts);
        try {
            net.getTickets(new NetMetaData(7, "claims-screen"), RestTicket.Sort.CREATED_AT, 10, 0, null, null);
            TestServer.await(() -> alerts.error != null);
            assertEquals(401, alerts.error.errorCode);
        } finally {
            // Unregistering in finally keeps the collector off the shared default bus even when an
            // assertion fails.
            EventBus.getDefault().unregister(alerts);
        }
    }

    @Test
    public void configurationIsAcceptedOnlyWithAnApiKey() throws Exception {
        // Passing the configuration already held back to init must leave that same instance in
        // place; an empty built LvgConf must then be rejected with a message naming the API key.
        LvgConf valid = CommonSingleton.getInstance().getLvgConf();
        LvgStream.init(LvgApplication.getContext(), valid);
        assertSame(valid, CommonSingleton.getInstance().getLvgConf());
        try {
            LvgStream.init(LvgApplication.getContext(), new LvgConf.Builder().build());
            fail("a configuration without API key was accepted");
        } catch (LvgConfException expected) {
            assertTrue(expected.getMessage().contains("API key"));
        }
    }

    /**
     * The answer is read a second time after the wait, because the condition only reports that one
     * exists.
     */
    private static Object answerTo(NetMetaData metaData) throws InterruptedException {
        TestServer.await(() -> TestServer.answer(metaData) != null);
        return TestServer.answer(metaData);
    }

    /**
     * Gives null when no NetEvent has been posted sticky yet.
     */
    private static NetEvent sticky() {
        return EventBus.getDefault().getStickyEvent(NetEvent.class);
    }

    /**
     * Collects the error alerts the failed calls post.
     */
    public static class Alerts {
        EventAlert error;

        @Subscribe
        public void onAlert(EventAlert alert) {
            // Alerts of other types are ignored, and a later error replaces an earlier one.
            if (alert.type == EventAlert.Type.ERROR) {
                error = alert;
            }
        }
    }
}
