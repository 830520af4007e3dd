/*
 * Gives a display name for the device from the Build manufacturer and model. One DeviceInfo is
 * built, in init or on the first request, and then shared. request hands it to the callback
 * synchronously and never passes an error. getName leaves out the manufacturer when the model
 * already begins with it.
 */
package com.zalrotia.sdk.utils.device;

import android.content.Context;
import android.os.Build;

/**
 * Readable name of this device, made from the manufacturer and the model, for example
 * "Samsung SM-G991B" (a model that already starts with the manufacturer is kept as it is).
 */
public class DeviceName {

    /**
     * A static cache shared by every Request; init replaces it each time it runs.
     */
    private static DeviceInfo deviceInfo;

    /** Builds the info once, at start-up. */
    public static void init(Context context) {
        deviceInfo = new DeviceInfo(Build.MANUFACTURER, Build.MODEL);
    }

    public static Request with(Context context) {
        return new Request();
    }

    public interface Callback {
        /** info is null when error is set. */
        void onFinished(DeviceInfo info, Exception error);
    }

    public static class Request {
        /** Calls back at once, on the calling thread. */
        public void request(Callback callback) {
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfo(Build.MANUFACTURER, Build.MODEL);
            }
            callback.onFinished(deviceInfo, null);
        }
    }

    public static class DeviceInfo {
        private final String manufacturer;
        public final String model;

        public DeviceInfo(String manufacturer, String model) {
            this.manufacturer = manufacturer;
            this.model = model;
        }

        public String getName() {
            String maker = manufacturer == null ? "" : manufacturer;
            String name = model == null ? "" : model;
            // The match ignores case. Maker "abc" with model "ABC-1" gives "ABC-1", maker "abc"
            // with model "X2" gives "Abc X2", and an empty maker leaves only the model.
            if (maker.isEmpty() || name.toLowerCase().startsWith(maker.toLowerCase())) {
                return capitalize(name);
            }
            return capitalize(maker) + " " + name;
        }

        private static String capitalize(String s) {
            // Only the first character is upper-cased, and the rest keeps its case.
            return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
    }
}
