/*
 * Wraps values and blocking REST calls as Callables that Rx chains can run. The generic class
 * returns the value given to its constructor. Each nested class makes one synchronous request
 * through RestManager when called. No state is shared between them, and each call reads the
 * logged-in user or the current location at the moment it runs.
 */
package com.zalrotia.sdk2.helpers;

import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.managers.LvgLocationManager;

import java.util.List;
import java.util.concurrent.Callable;

import restmodule.models.setting.LvgSettings;
import restmodule.models.ticket.Ticket;
import restmodule.net.RestManager;
import restmodule.net.rest.RestTicket;

/**
 * Callables for Rx chains: a plain value, or a blocking request.
 */
public class RxCallable<T> implements Callable<T> {

    private final T value;

    public RxCallable(T value) {
        this.value = value;
    }

    @Override
    public T call() {
        return value;
    }

    /**
     * The server settings of the logged-in user (the tenant's when nobody is logged in).
     */
    public static class GetSettings implements Callable<LvgSettings> {
        @Override
        public LvgSettings call() {
            Users user = Users.getCurrentUserLogin();
            // A logged-in user gives the "user" table and that user's id; with nobody logged in,
            // both arguments are null.
            return RestManager.getPublic().getSettings(user == null ? null : "user", user == null ? null : user.getUserId());
        }
    }

    /**
     * The newest tickets of the user, up to 100.
     */
    public static class GetTicketsRx implements Callable<List<Ticket>> {
        @Override
        public List<Ticket> call() {
            // Asks for the first page only (offset 0), sorted by creation time, with no priority
            // filter and the location read at call time.
            return RestManager.getTicket().getTickets(RestTicket.Sort.CREATED_AT, 100, 0, null, LvgLocationManager.getCurrentLocation());
        }
    }
}
