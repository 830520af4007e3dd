/*
 * Immutable value posted when an assistance overlay changes visibility.
 */
package com.zalrotia.sdk.activities.events;

/**
 * An assistance overlay was shown or hidden; kind names it (e.g. "HELPS").
 */
public class AssistanceEvent {

    public final String kind;
    public final boolean shown;

    public AssistanceEvent(String kind, boolean shown) {
        this.kind = kind;
        this.shown = shown;
    }
}
