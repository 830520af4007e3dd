/*
 * Gives the capture screens a shared lifecycle. onCreate attaches lifecycle observers through an
 * overridable hook. The screen subscribes to EventBus while started, and call-state events arrive
 * on the main thread at a no-op hook that subclasses override.
 */
package com.zalrotia.sdk.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.helpers.PhoneEventHelper;
import com.zalrotia.sdk.voip.EventCallState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the capture screens (stream, camera, speed test). The screen is on EventBus between
 * onStart and onStop and hears VoIP call states through onCallStateChanged. Subclasses set their
 * layout and call initViews, initListeners and init themselves.
 */
public abstract class LvgBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs inside super.onCreate, so a subclass override of addEventObserver cannot rely on
        // state the subclass sets up after that call.
        addEventObserver(getLifecycle());
    }

    /**
     * Adds the lifecycle observers of the screen; by default the phone call state helper.
     */
    protected void addEventObserver(Lifecycle lifecycle) {
        lifecycle.addObserver(new PhoneEventHelper());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check avoids EventBus's exception when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Paired with onStart, so a stopped screen receives no events.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * MAIN delivers on the UI thread whatever thread posted the event, so overrides may touch
     * views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCallState(EventCallState event) {
        onCallStateChanged(event);
    }

    protected void onCallStateChanged(EventCallState eventCallState) {
    }

    protected void initViews() {
    }

    protected void initListeners() {
    }

    protected void init() {
    }
}
