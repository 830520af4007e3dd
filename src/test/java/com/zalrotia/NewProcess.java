/*
 * Clears EventBus's default instance before each test's application is set up, so subscribers
 * registered by an earlier test stay on the old bus and the next getDefault builds a new one.
 */
package com.zalrotia;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts as a new process of the app would: the screens an earlier test left started
 * (never stopped, as a device would stop them) no longer hear the event bus, so an answer that
 * comes late reaches none of them.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
