/*
 * Listens for wired plug and Bluetooth headset broadcasts through one receiver held by the
 * singleton. It also answers on-demand questions about connected outputs by scanning the audio
 * output devices. initHeadsetListener and clearHeadsetListener bracket a call screen; the static
 * checks need no listener.
 */
package com.zalrotia.sdk.managers;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;

import org.greenrobot.eventbus.EventBus;

/**
 * Wired and Bluetooth headset state. While a listener is set (a call screen), every plug or
 * Bluetooth headset connection change routes the call's audio and is posted as EventHeadsetState.
 */
public class HeadsetManager {

    private static HeadsetManager instance;
    /**
     * Null while no listener is set; only initHeadsetListener sets it and only
     * clearHeadsetListener clears it.
     */
    private BroadcastReceiver receiver;

    public static synchronized HeadsetManager getInstance() {
        if (instance == null) {
            instance = new HeadsetManager();
        }
        return instance;
    }

    /**
     * Replaces any earlier listener. The plug broadcast is sticky, so the wired state is posted
     * right away.
     */
    public void initHeadsetListener() {
        // Unregisters the previous receiver first, so calling init twice never leaves two
        // receivers running.
        clearHeadsetListener();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For a wired plug, state 1 means plugged in. For Bluetooth, only STATE_CONNECTED
                // counts, so connecting and disconnecting both report false.
                boolean connected = AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())
                        ? intent.getIntExtra("state", 0) == 1
                        : intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED;
                // Audio routing is updated before the event is posted, so subscribers react to the
                // new route.
                WebRTCBaseCall.updateHeadsetOutputState();
                EventBus.getDefault().post(new EventHeadsetState(connected));
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        LvgApplication.getContext().registerReceiver(receiver, filter);
    }

    public static synchronized void clearHeadsetListener() {
        // Does nothing when no listener is set, so it may be called more than once.
        if (instance != null && instance.receiver != null) {
            LvgApplication.getContext().unregisterReceiver(instance.receiver);
            instance.receiver = null;
        }
    }

    public static boolean isHeadsetConnected() {
        // USB headsets count as wired.
        return hasOutput(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET);
    }

    /** A Bluetooth headset with a voice (SCO) channel is connected; the audio may not be routed to it yet. */
    public static boolean isBluetoothHeadsetConnected() {
        return hasOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    }

    private static boolean hasOutput(int... types) {
        AudioManager manager = (AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Returns on the first output whose type is in the list, and false when none matches or no
        // types are given.
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            for (int type : types) {
                if (device.getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }
}
