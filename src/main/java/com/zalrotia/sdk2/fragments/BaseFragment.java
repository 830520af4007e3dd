/*
 * Registers the fragment with the default EventBus between onStart and onStop, so events reach it
 * only while it is started.
 */
package com.zalrotia.sdk2.fragments;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment of the SDK screens. It is on the event bus while started, so subclasses only declare
 * their @Subscribe handlers; every subclass must have at least one.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        // The check keeps a repeated onStart from registering twice, which EventBus rejects with
        // an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }
}
