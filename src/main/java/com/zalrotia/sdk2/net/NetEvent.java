/*
 * Pairs a call's NetMetaData with its result, typed as Object so one event class carries every
 * kind of answer, and a receiver must cast the payload to the type its call returns.
 */
package com.zalrotia.sdk2.net;

import restmodule.models.NetMetaData;

/**
 * The answer of a network call, posted sticky for the screen whose metadata it carries.
 */
public class NetEvent {

    private final NetMetaData metaData;

    private final Object payload;

    public NetEvent(NetMetaData metaData, Object payload) {
        this.metaData = metaData;
        this.payload = payload;
    }

    public NetMetaData getMetaData() {
        return metaData;
    }

    public Object getPayload() {
        return payload;
    }
}
