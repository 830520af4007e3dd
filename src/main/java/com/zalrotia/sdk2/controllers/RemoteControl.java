/*
 * Keeps one app-wide hook object that the SDK screens call at lifecycle points and special events.
 * Registering a hook replaces the previous one. The default makes every method a no-op, so callers
 * need no null check unless null itself is registered.
 */
package com.zalrotia.sdk2.controllers;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

/**
 * Holds the app's UI hook, through which an app changes the SDK screens without subclassing
 * them. The screens call the registered controller; with none registered, a controller that does
 * nothing.
 */
public class RemoteControl {

    /**
     * The hooks, all empty by default. onSpecialAction gets action 1 or 2 with the NetEvent of a
     * claim request (12 or 301) under "net_event"; onRemoteAdapterControl gets each bound row of
     * the ticket list with its Ticket under "ticket".
     */
    public interface IRemoteControl {
        default void onCreate(AppCompatActivity activity) {
        }

        default void onStart(AppCompatActivity activity) {
        }

        default void onPause(AppCompatActivity activity) {
        }

        default void onResume(AppCompatActivity activity) {
        }

        default void onStop(AppCompatActivity activity) {
        }

        default void onDestroy(AppCompatActivity activity) {
        }

        default void onSpecialAction(int actionCode, AppCompatActivity activity, Map<String, Object> parameters) {
        }

        default void onRemoteAdapterControl(RecyclerView.ViewHolder holder, Map<String, Object> object) {
        }
    }

    /**
     * An anonymous class that uses only the defaults, so it does nothing for any call.
     */
    private static IRemoteControl controller = new IRemoteControl() {
    };

    public static void registerController(IRemoteControl remoteControl) {
        // Replaces rather than adds, so only the last registered controller is called. Passing
        // null makes getController return null.
        controller = remoteControl;
    }

    public static IRemoteControl getController() {
        return controller;
    }
}
