/*
 * Tracks the phone's call state for as long as its lifecycle owner is started, and forwards each
 * real change. onStart reads the current state, then registers a TelephonyCallback on API 31 and
 * up, or a PhoneStateListener below it. onStop unregisters whichever of the two was kept in
 * listener. Both routes end in changeState, which drops repeats against the stored state before it
 * posts the event and calls the callback. The helper must be added as an observer to a lifecycle,
 * because nothing else calls onStart or onStop.
 */
package com.zalrotia.sdk.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;

/**
 * Listens to the GSM call state while its lifecycle owner is started (only with READ_PHONE_STATE
 * granted). Each change (TelephonyManager.CALL_STATE_*: 0 idle, 1 ringing, 2 off hook) is posted as
 * an EventPhoneCallState and given to the callback. The state at registration is not reported.
 */
public class PhoneEventHelper implements LifecycleObserver {

    public interface IPhoneCallbackEvent {
        void cellPhoneChangeState(int state);
    }

    /**
     * May be null or replaced at any time; changeState reads it on each change.
     */
    private IPhoneCallbackEvent callback;
    /** PhoneStateListener before API 31, TelephonyCallback from it; null while not listening. */
    private Object listener;
    /**
     * Last state seen, seeded in onStart so that the registration replay of the same value is
     * dropped.
     */
    private int state;

    public void setCallbackActivity(IPhoneCallbackEvent callback) {
        this.callback = callback;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Context context = LvgApplication.getContext();
        // Without the permission no listener is registered, listener stays null, and onStop
        // returns early.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        state = telephonyManager.getCallState();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            CallStateCallback callStateCallback = new CallStateCallback();
            // The main executor runs changeState on the main thread.
            telephonyManager.registerTelephonyCallback(context.getMainExecutor(), callStateCallback);
            listener = callStateCallback;
        } else {
            PhoneStateListener phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int newState, String phoneNumber) {
                    changeState(newState);
                }
            };
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            listener = phoneStateListener;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        if (listener == null) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) LvgApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Below API 31 the stored object is the PhoneStateListener; otherwise it is the
        // CallStateCallback.
        if (listener instanceof PhoneStateListener) {
            telephonyManager.listen((PhoneStateListener) listener, PhoneStateListener.LISTEN_NONE);
        } else {
            telephonyManager.unregisterTelephonyCallback((TelephonyCallback) listener);
        }
        // Cleared so that a second ON_STOP, or one without a matching start, does nothing.
        listener = null;
    }

    /** Both listeners report the current state right after registration; only changes go on. */
    private void changeState(int newState) {
        // Example: state seeded 0, the replayed 0 is dropped, a ring (1) posts 1, and a later 1 is
        // dropped.
        if (newState == state) {
            return;
        }
        state = newState;
        EventPhoneCallState.post(newState);
        if (callback != null) {
            callback.cellPhoneChangeState(newState);
        }
    }

    private class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int newState) {
            changeState(newState);
        }
    }
}
