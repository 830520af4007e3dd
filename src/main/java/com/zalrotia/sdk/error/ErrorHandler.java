/*
 * Process-wide singleton that passes each error to every registered observer in the order they
 * registered; there is no way to remove an observer.
 */
package com.zalrotia.sdk.error;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide sink for errors the SDK cannot handle itself. Every registered observer hears of
 * every error, on the thread that reported it.
 */
public class ErrorHandler {

    public interface Observer {
        /**
         * @param message text for the user or the log; may be null
         */
        void onError(Throwable error, String message);
    }

    private static final ErrorHandler INSTANCE = new ErrorHandler();

    /**
     * CopyOnWriteArrayList lets an observer register even while setError is looping; the running
     * loop keeps the list it started with.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    private ErrorHandler() {
    }

    public static ErrorHandler getInstance() {
        return INSTANCE;
    }

    public void registerObserver(Observer observer) {
        observers.add(observer);
    }

    public void setError(Throwable error, String message) {
        // An exception thrown by one observer ends the loop and reaches the caller of setError,
        // and later observers are not called.
        for (Observer observer : observers) {
            observer.onError(error, message);
        }
    }
}
