/*
 * One mutable event type covers several UI updates: each static helper creates it for one Element,
 * fills only that element's fields and posts it on the default EventBus. Fields that do not belong
 * to the element keep Java defaults (null, 0, false), so a receiver must switch on element before
 * reading any of them.
 */
package com.zalrotia.sdk.activities.events;

import com.zalrotia.sdk.helpers.online.StreamState;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the stream, camera and upload screens to refresh a part of their UI. {@link #element}
 * tells which part; only the fields that belong to it are set.
 */
public class EventUpdateUI {

    public enum Element {
        /** Stream button state, see {@link #streamState}. */
        BTN_STREAM,
        /** Stream timer and demonstration code, see {@link #timer}, {@link #seconds}, {@link #code}. */
        INFO_STREAM,
        /** A snapshot has started. */
        TAKE_SNAPSHOT,
        /** A snapshot ended, see {@link #result}. */
        TAKE_SNAPSHOT_RESULT,
        /** A snapshot could not be written to storage. */
        SAVE_SNAPSHOT_ERROR,
        /** The count of snapshots waiting for upload changed. */
        UPDATE_SNAPSHOT_UPLOAD_COUNT,
        /** A GSM call started or ended, see {@link #callState}. */
        CALL_STATE
    }

    public enum CallState { OFF_CALL_STATUS, ON_CALL_STATUS }

    public final Element element;
    /**
     * Set only for BTN_STREAM.
     */
    public StreamState streamState;
    public String timer;
    /**
     * Set only for INFO_STREAM, alongside the text form in timer.
     */
    public int seconds;
    public String code;
    /**
     * Set only for TAKE_SNAPSHOT_RESULT; the stream screen shows the success text when true and
     * the failure text when false.
     */
    public boolean result;
    /**
     * Set only for CALL_STATE.
     */
    public CallState callState;

    public EventUpdateUI(Element element) {
        this.element = element;
    }

    public static void postStreamState(StreamState streamState) {
        EventUpdateUI event = new EventUpdateUI(Element.BTN_STREAM);
        event.streamState = streamState;
        EventBus.getDefault().post(event);
    }

    /**
     * duration is stored as given in timer; the helper does not derive it from seconds.
     */
    public static void postUpdateStreamInfo(String duration, int seconds, String demoCode) {
        EventUpdateUI event = new EventUpdateUI(Element.INFO_STREAM);
        event.timer = duration;
        event.seconds = seconds;
        event.code = demoCode;
        EventBus.getDefault().post(event);
    }

    public static void postTakeSnapshot() {
        // The bare elements carry no fields; the element itself is the whole message.
        EventBus.getDefault().post(new EventUpdateUI(Element.TAKE_SNAPSHOT));
    }

    public static void postTakeSnapshotResult(boolean result) {
        EventUpdateUI event = new EventUpdateUI(Element.TAKE_SNAPSHOT_RESULT);
        event.result = result;
        EventBus.getDefault().post(event);
    }

    public static void postSaveSnapshotError() {
        EventBus.getDefault().post(new EventUpdateUI(Element.SAVE_SNAPSHOT_ERROR));
    }

    public static void postUpdateSnapshotUploadCount() {
        EventBus.getDefault().post(new EventUpdateUI(Element.UPDATE_SNAPSHOT_UPLOAD_COUNT));
    }

    public static void postCallState(CallState callState) {
        EventUpdateUI event = new EventUpdateUI(Element.CALL_STATE);
        event.callState = callState;
        EventBus.getDefault().post(event);
    }
}
