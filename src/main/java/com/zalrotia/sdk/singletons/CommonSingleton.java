/*
 * Holds the SDK's process-wide state as one eagerly created instance, plus two static holders for
 * network type and stream duration. Most fields are plain in-memory values set by screens and
 * services and read elsewhere; they are lost when the process dies. Fields touched from several
 * threads are volatile, so a reader sees the latest single write. Compound checks read a volatile
 * field once into a local first. Only AppSetting, a StoreBox proxy over a preferences file, is
 * written to storage. Demonstration state follows a set, stop and clear cycle that separates
 * online and offline demonstrations.
 */
package com.zalrotia.sdk.singletons;

import android.net.ConnectivityManager;
import android.util.Size;

import com.amazonaws.services.s3.AmazonS3;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.exceptions.LvgSettingIsNull;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk.utils.device.DeviceName;
import com.opentok.android.Publisher;

import net.orange_box.storebox.StoreBox;
import net.orange_box.storebox.annotations.method.KeyByString;
import net.orange_box.storebox.annotations.option.SaveOption;
import net.orange_box.storebox.annotations.type.FilePreferences;
import net.orange_box.storebox.enums.SaveMode;

import restmodule.deeplink.BaseDeepLink;
import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.models.setting.LvgSettings;
import restmodule.models.webrtc.remote.RemoteActivationRequest;

/**
 * Process-wide state of the SDK: configuration, server settings, the stream in progress and the
 * device state. Only {@link AppSetting} survives a restart.
 */
public class CommonSingleton {

    /**
     * Only onConnected counts as an active VoIP call in isVOIPCall; the other states all count as
     * no call.
     */
    public enum VOIPStatus { onConnected, onConnecting, onDisconnected, unexpected }

    /** Settings kept across restarts (StoreBox file "APP_SETTINGS"). */
    @SaveOption(SaveMode.APPLY)
    @FilePreferences("APP_SETTINGS")
    public interface AppSetting {
        /** The user accepted the agreement screen. */
        @KeyByString("agree")
        boolean getAgree();

        @KeyByString("agree")
        void setAgree(boolean agree);

        /** Last e-mail typed on the login screen. */
        @KeyByString("entered_email")
        String getEnteredEmail();

        @KeyByString("entered_email")
        void setEnteredEmail(String email);

        /** When the camera screen went idle, in ms since the epoch. */
        @KeyByString("idle_start_time")
        long getIdleStartTime();

        @KeyByString("idle_start_time")
        void setIdleStartTime(long time);
    }

    /** Type of the connection the current stream was requested on. */
    public static class NetworkInfo {
        /**
         * -1 means neither Wi-Fi nor mobile, and is also the value before any stream has set it.
         */
        private volatile int networkType = -1;

        /**
         * @param typeName ConnectivityManager type name such as "WIFI" or "MOBILE"; "NONE" when
         *                 offline
         */
        public void setCurrentNetworkType(String typeName) {
            // Case-insensitive, so "wifi" and "WIFI" both map to TYPE_WIFI.
            if ("WIFI".equalsIgnoreCase(typeName)) {
                networkType = ConnectivityManager.TYPE_WIFI;
            } else if (typeName != null && typeName.toUpperCase().startsWith("MOBILE")) {
                networkType = ConnectivityManager.TYPE_MOBILE;
            } else {
                networkType = -1;
            }
        }

        /** ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for anything else. */
        public int getNetworkType() {
            return networkType;
        }
    }

    public static class StreamInfo {
        /**
         * -1 until setDuration is first called.
         */
        private volatile double duration = -1.0;

        /** Whole minutes streamed so far; -1 when nothing is streaming. */
        public double getDuration() {
            return duration;
        }

        public void setDuration(double minutes) {
            duration = minutes;
        }
    }

    private static final CommonSingleton INSTANCE = new CommonSingleton();
    /**
     * Static and separate from the instance, so these holders can be reached without
     * getInstance().
     */
    private static final NetworkInfo NETWORK_INFO = new NetworkInfo();
    private static final StreamInfo STREAM_INFO = new StreamInfo();

    /** Level 67 gives JPEG quality 90 (70 + 30% of the level, see PhotoHelper). */
    private static final int COMPRESS_LEVEL = 67;
    /**
     * Full HD in landscape order, width 1920 and height 1080.
     */
    private static final Size SNAPSHOT_SIZE = new Size(1920, 1080);

    /**
     * Created lazily in getAppSetting, because the application context may not exist when the
     * class loads.
     */
    private AppSetting appSetting;
    private LvgConf lvgConf;
    /**
     * Volatile because settings arrive on a network thread while screens read them; null until
     * they are loaded.
     */
    private volatile LvgSettings serverSetting;
    private AmazonS3 awsAuditClient;
    private AmazonS3 awsUploadClient;
    private BaseDeepLink baseDeepLink;
    private DeviceName.DeviceInfo deviceInfo;
    /**
     * -1 until the first battery reading is set.
     */
    private volatile int batteryLevel = -1;

    private volatile Demonstration demonstration;
    /**
     * Kept apart from the demonstration itself, so a stopped demonstration can still be read.
     */
    private volatile boolean demonstrationStopped;
    /**
     * Remembers which instance was made offline, so clearOfflineDemonstration can tell it apart
     * from an online one by identity.
     */
    private Demonstration offlineDemonstration;
    private Video video;
    private volatile int videoTimerValue;
    private StreamActivityResult streamActivityResult;
    /**
     * MD until a speed test sets another mode.
     */
    private StreamQualityMode streamQualityMode = StreamQualityMode.MD_MODE;
    private volatile VOIPStatus voipStatus = VOIPStatus.onDisconnected;
    private String wrongAppVersionName;

    private volatile boolean streaming;
    private volatile boolean recording;
    private volatile boolean uploading;
    private volatile boolean gsmCallActive;
    private volatile boolean flashlight;
    private volatile boolean snapshoterBusy;
    private volatile boolean needStartStreamForAR;
    private volatile boolean needChooseDemoFlow;
    private volatile boolean manualStoppedRecord;
    private volatile boolean arScreenActive;
    private volatile boolean foreground;
    private volatile boolean streamActivityOpened;

    private CommonSingleton() {
    }

    public static CommonSingleton getInstance() {
        return INSTANCE;
    }

    public static NetworkInfo getNetworkInfo() {
        return NETWORK_INFO;
    }

    public static StreamInfo getStreamInfo() {
        return STREAM_INFO;
    }

    /** True without server settings too, since WebRTC may be used only when they allow it. */
    public static boolean isWebRTCDisabled() {
        // Reads the volatile field once, so the null check and the flag are taken from the same
        // settings object.
        LvgSettings setting = INSTANCE.serverSetting;
        return setting == null || !setting.getWebRtcAvailability();
    }

    /**
     * synchronized, so concurrent first calls create only one StoreBox proxy.
     */
    public synchronized AppSetting getAppSetting() {
        if (appSetting == null) {
            appSetting = StoreBox.create(LvgApplication.getContext(), AppSetting.class);
        }
        return appSetting;
    }

    public LvgConf getLvgConf() {
        return lvgConf;
    }

    public void setLvgConf(LvgConf lvgConf) {
        this.lvgConf = lvgConf;
    }

    /** Production when the configuration forces it or names the PRODUCTION environment. */
    public boolean isProduction() {
        // A missing configuration counts as not production.
        return lvgConf != null && (lvgConf.isForceProductionMode()
                || lvgConf.getEnvironment() == LvgConf.Environment.PRODUCTION);
    }

    /** Whether the pitch/roll gauge is drawn on the camera screens and into snapshots. */
    public boolean isPitchGauge() {
        return lvgConf != null && lvgConf.isPitchGaugeFeatureEnabled();
    }

    public LibraryVariants getAppType() {
        return LvgAppTypeSettings.LIBRARY_VARIANT;
    }

    /**
     * @throws LvgSettingIsNull while the settings have not been loaded
     */
    public LvgSettings getServerSetting() {
        // Copies the volatile field into a local, so a concurrent reset cannot turn the checked
        // value into null before it is returned.
        LvgSettings setting = serverSetting;
        if (setting == null) {
            throw new LvgSettingIsNull();
        }
        return setting;
    }

    public void setServerSetting(LvgSettings serverSetting) {
        this.serverSetting = serverSetting;
    }

    public AmazonS3 getAwsAuditClient() {
        return awsAuditClient;
    }

    public void setAwsAuditClient(AmazonS3 awsAuditClient) {
        this.awsAuditClient = awsAuditClient;
    }

    public AmazonS3 getAwsUploadClient() {
        return awsUploadClient;
    }

    public void setAwsUploadClient(AmazonS3 awsUploadClient) {
        this.awsUploadClient = awsUploadClient;
    }

    /** The deep link waiting to be opened, or null. */
    public BaseDeepLink getBaseDeepLink() {
        return baseDeepLink;
    }

    public void setBaseDeepLink(BaseDeepLink baseDeepLink) {
        this.baseDeepLink = baseDeepLink;
    }

    /** Ticket id of the selected claim (Claims.setSelectCurrentTicketId), or null. */
    public Long getCurrentTicketId() {
        // Widens the stored Integer to Long and keeps null as null.
        Integer id = Claims.getSelectCurrentTicketId();
        return id == null ? null : id.longValue();
    }

    public DeviceName.DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceName.DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /** Battery percentage; -1 until it is known. */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /** Setting for the snapshot JPEGs (0-100; PhotoHelper turns it into the JPEG quality). */
    public int getCompressLevel() {
        return COMPRESS_LEVEL;
    }

    /** Camera size the snapshots are taken at. */
    public Size getSnapshotSize() {
        return SNAPSHOT_SIZE;
    }

    public void setStreamQualityMode(StreamQualityMode streamQualityMode) {
        this.streamQualityMode = streamQualityMode;
    }

    /** Quality of the mode the speed test chose (MD until a test has run). */
    public Quality getVideoQuality() {
        return Quality.fromMode(streamQualityMode);
    }

    /** The chosen mode as the OpenTok capture resolution: LD low, MD medium, HD high. */
    public Publisher.CameraCaptureResolution getVideoQualityAsCameraCaptureResolution() {
        // Any mode other than LD or HD, MD included, maps to MEDIUM.
        switch (streamQualityMode) {
            case LD_MODE:
                return Publisher.CameraCaptureResolution.LOW;
            case HD_MODE:
                return Publisher.CameraCaptureResolution.HIGH;
            default:
                return Publisher.CameraCaptureResolution.MEDIUM;
        }
    }

    // ---- demonstration ----

    /** The demonstration in use (online stream, or the offline one of the camera screen). */
    public Demonstration getDemonstration() {
        return demonstration;
    }

    public void setDemonstration(Demonstration demonstration) {
        this.demonstration = demonstration;
        // Any new value, null included, starts out not stopped, so a stop flag never carries over
        // to the next demonstration.
        demonstrationStopped = false;
    }

    /** A demonstration known to the server that has not been stopped. */
    public boolean isValidDemonstration() {
        Demonstration current = demonstration;
        // An id of 0 marks a demonstration the server has not assigned, such as the empty offline
        // one, so it never counts as valid.
        return current != null && current.getId() != 0 && !demonstrationStopped;
    }

    /** The current demonstration is over; it stays readable but is no longer valid. */
    public void stopDemonstration() {
        demonstrationStopped = true;
    }

    /**
     * Gives offline captures a demonstration for the claim (ticket 0 without one), unless one is
     * already in use.
     */
    public void startOfflineDemonstration(Claims claim) {
        // An existing demonstration, online or offline, is kept, and no new offline one is made.
        if (demonstration == null) {
            // With no claim, ticket 0 is used. For example, startOfflineDemonstration(null) sets
            // an empty demonstration with ticket 0.
            offlineDemonstration = Demonstration.getEmptyDemo(claim == null ? 0 : claim.getTicketId());
            setDemonstration(offlineDemonstration);
        }
    }

    /** Drops the offline demonstration; an online one is left alone. */
    public void clearOfflineDemonstration() {
        // Identity comparison: if another demonstration was set after the offline one, it stays in
        // place.
        if (offlineDemonstration != null && demonstration == offlineDemonstration) {
            setDemonstration(null);
        }
        // The reference is always dropped, even when the offline demonstration was no longer the
        // current one.
        offlineDemonstration = null;
    }

    /** Heartbeat request of the current demonstration; null when there is none to report. */
    public RemoteActivationRequest getRemoteActivationRequest() {
        Demonstration current = demonstration;
        // A demonstration without a UUID, such as one that only exists locally, produces no
        // heartbeat.
        if (current == null || current.getDemonstrationUUID() == null) {
            return null;
        }
        return new RemoteActivationRequest(current.getDemonstrationUUID());
    }

    // ---- stream ----

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    /** Seconds streamed so far. */
    public int getVideoTimerValue() {
        return videoTimerValue;
    }

    public void setVideoTimerValue(int seconds) {
        this.videoTimerValue = seconds;
    }

    /** Result of the stream screen, made when it first opens; null before. */
    public StreamActivityResult getStreamActivityResult() {
        return streamActivityResult;
    }

    /**
     * The result is made only on the first open and reused on later opens, so data gathered across
     * reopened screens is kept.
     */
    public void streamActivityOpen() {
        streamActivityOpened = true;
        if (streamActivityResult == null) {
            streamActivityResult = new StreamActivityResult();
        }
    }

    public void streamActivityClose() {
        // Closing keeps streamActivityResult, so the next open continues with the same object.
        streamActivityOpened = false;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public boolean isFlashlight() {
        return flashlight;
    }

    public void setIsFlashlight(boolean flashlight) {
        this.flashlight = flashlight;
    }

    /** A snapshot is being taken or saved. */
    public boolean isSnapshoterBusy() {
        return snapshoterBusy;
    }

    public void setSnapshoterBusy(boolean snapshoterBusy) {
        this.snapshoterBusy = snapshoterBusy;
    }

    public boolean isNeedStartStreamForAR() {
        return needStartStreamForAR;
    }

    public void setNeedStartStreamForAR(boolean needStartStreamForAR) {
        this.needStartStreamForAR = needStartStreamForAR;
    }

    public void setNeedChooseDemoFlow(boolean needChooseDemoFlow) {
        this.needChooseDemoFlow = needChooseDemoFlow;
    }

    public void setManualStoppedRecord(boolean manualStoppedRecord) {
        this.manualStoppedRecord = manualStoppedRecord;
    }

    public void setArScreenActive(boolean arScreenActive) {
        this.arScreenActive = arScreenActive;
    }

    public void setIsForeground(boolean foreground) {
        this.foreground = foreground;
    }

    // ---- calls ----

    public boolean isGSMCallActive() {
        return gsmCallActive;
    }

    public void setGSMCallAsActive(boolean active) {
        this.gsmCallActive = active;
    }

    public void setVoipStatus(VOIPStatus voipStatus) {
        this.voipStatus = voipStatus;
    }

    /** A VoIP call is connected. */
    public boolean isVOIPCall() {
        return voipStatus == VOIPStatus.onConnected;
    }

    /** App version the server rejected, or null. */
    public String getWrongAppVersionName() {
        return wrongAppVersionName;
    }

    public void setWrongAppVersionName(String wrongAppVersionName) {
        this.wrongAppVersionName = wrongAppVersionName;
    }
}
