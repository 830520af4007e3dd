/*
 * Decides whether the capture screen has stayed in the background past a fixed 30-minute limit,
 * reading the start of that period from the shared app setting.
 */
package camera2;

import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.concurrent.TimeUnit;

/**
 * Helpers of the Camera2 capture screen.
 */
public class Camera2Utils {

    /** A capture screen left in the background longer than this goes back to the claim selection. */
    private static final long IDLE_LIMIT = TimeUnit.MINUTES.toMillis(30);

    /**
     * The capture screen has been in the background (since AppSetting's idle start time) longer
     * than the idle limit.
     */
    public static boolean isIdleTimeOut() {
        long idleStart = CommonSingleton.getInstance().getAppSetting().getIdleStartTime();
        // An idle start of 0 or less means no background period; otherwise 31 minutes (1,860,000
        // ms) after it exceeds the 1,800,000 ms limit.
        return idleStart > 0 && System.currentTimeMillis() - idleStart > IDLE_LIMIT;
    }
}
