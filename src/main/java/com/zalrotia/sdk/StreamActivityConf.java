/*
 * Serializable settings for a streaming screen: visibility of its controls, title and message text
 * with display time, user profile, picture tag, SDK type and a set of integer flags. A Builder
 * fills in one instance. That instance is passed between components as an Intent extra under TAG
 * and read back with getFromIntent. buildByCopy starts a builder from an existing conf, so a
 * caller can change a few values and keep the rest.
 */
package com.zalrotia.sdk;

import android.content.Intent;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import restmodule.models.profile.UserProfile;

/**
 * Configuration class used for streaming activities.
 * Provides some functionality for tuning of UI and default streaming behavior
 */
public class StreamActivityConf implements Serializable {

    /**
     * Also serves as the Intent extra key for attaching and reading this object.
     */
    public static String TAG = "com.zalrotia.sdk.StreamActivityConf";

    public static final int FLAG_UNDEFINED = -1;
    public static final int FLAG_DEFAULT = 0;
    /**
     * Flag values kept in currentFlags through Builder.addFlag and checked with isContainFlag.
     */
    public static final int FLAG_IS_OPENED_BY_CALL_SCREEN = 1;

    /**
     * Visibility of the speed test on call screen
     */
    private int speedTestVisibility = View.VISIBLE;

    /**
     * Visibility of button to share media while streaming
     */
    private int sharedVisibility = View.VISIBLE;

    /**
     * Visibility of info fields on call screen
     */
    private int infoVisibility = View.VISIBLE;

    /**
     * Visibility of Start/End stream buttons
     */
    private int startStreamVisibility = View.VISIBLE;

    /**
     * Visibility of pitch gauge during stream
     */
    private int pitchGaugeVisibility = View.VISIBLE;

    /**
     * String which displays as title on stream call screen
     */
    private String title = "";

    /**
     * String which displays as message on stream call screen
     */
    private String message = "";

    /**
     * Time in milliseconds how long the message is displayed on stream call screen
     */
    private int showMessageTime = 1500;

    /**
     * UserProfile object for display during stream
     */
    private UserProfile userProfile = null;

    /**
     * Tag for pictures taken during stream
     */
    private String pictureTag;

    /**
     * Defaults to false until set through the builder.
     */
    private boolean isPhotoButtonBackgroundEnabled;
    /**
     * All flags that must be applied to streaming activity on create
     */
    private List<Integer> currentFlags;


    /**
     * Serializes this object into the intent under TAG. It throws when the intent already holds an
     * extra under that key, so an attached conf is never silently overwritten.
     */
    public void attachToIntent(Intent intent) {
        if (intent.hasExtra(StreamActivityConf.TAG)) {
            throw new RuntimeException("Intent has already object with TAG:" + StreamActivityConf.TAG);
        }
        intent.putExtra(StreamActivityConf.TAG, this);
    }

    /**
     * Returns null when the intent has no extra under TAG; the cast assumes the extra was put
     * there by attachToIntent.
     */
    static public StreamActivityConf getFromIntent(Intent intent) {
        if (intent.hasExtra(StreamActivityConf.TAG)) {
            return (StreamActivityConf) intent.getSerializableExtra(StreamActivityConf.TAG);
        }
        return null;
    }

    public int getSpeedTestVisibility() {
        return speedTestVisibility;
    }

    public int getSharedVisibility() {
        return sharedVisibility;
    }

    public int getStartStreamVisibility() {
        return startStreamVisibility;
    }

    public int getPitchGaugeVisibility() {
        return pitchGaugeVisibility;
    }

    public int getInfoVisibility() {
        return infoVisibility;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getShowMessageTime() {
        return showMessageTime;
    }

    public String getPictureTag() {
        return pictureTag;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public StreamSdkType getStreamSdkType() {
        return streamSdkType;
    }

    private StreamSdkType streamSdkType;

    public boolean isPhotoButtonBackgroundEnabled() {
        return isPhotoButtonBackgroundEnabled;
    }

    /**
     * Check if some flag [FLAG_*]
     * has been _added_ (by [StreamActivityConf.Builder.addFlag()])
     * @param flag [FLAG_*]
     * @return result
     */
    public boolean isContainFlag(int flag) {
        // False when no flag was ever added, or when the list is null or empty.
        return (currentFlags != null && currentFlags.size() > 0) && currentFlags.contains(flag);
    }

    public enum StreamSdkType {
        SDK2_BASE_STREAM,
        SDK2_STREAM,
        SDK3_STREAM
    }

    /**
     * Writes straight into one StreamActivityConf instance, and build returns that same instance,
     * so setter calls made after build still change the built object.
     */
    public static class Builder {

        StreamActivityConf streamActivityConf;

        public Builder() {
            streamActivityConf = new StreamActivityConf();
        }

        /**
         * A null source yields a builder with default values. Values and references are copied
         * field by field, but the flags list is shared rather than copied, so addFlag on the new
         * builder also changes the source's flags.
         */
        public static Builder buildByCopy(StreamActivityConf streamActivityConf) {
            Builder builder = new Builder();
            if (streamActivityConf == null) {
                return builder;
            }

            builder.setSpeedTestVisibility(streamActivityConf.getSpeedTestVisibility())
                    .setSharedVisibility(streamActivityConf.getSharedVisibility())
                    .setStartStreamVisibility(streamActivityConf.getStartStreamVisibility())
                    .setPitchGaugeVisibility(streamActivityConf.getPitchGaugeVisibility())
                    .setInfoVisibility(streamActivityConf.getInfoVisibility())
                    .setUserProfile(streamActivityConf.getUserProfile())
                    .setTitle(streamActivityConf.getTitle())
                    .setMessage(streamActivityConf.getMessage())
                    .setShowMessageTime(streamActivityConf.getShowMessageTime())
                    .setPictureTag(streamActivityConf.getPictureTag())
                    .setStreamSdkType(streamActivityConf.getStreamSdkType())
                    .setPhotoButtonBackgroundEnabled(streamActivityConf.isPhotoButtonBackgroundEnabled())
                    .replaceFlags(streamActivityConf.currentFlags);

            return builder;
        }

        public Builder setSpeedTestVisibility(int speedTestVisibility) {
            streamActivityConf.speedTestVisibility = speedTestVisibility;
            return this;
        }

        public Builder setSharedVisibility(int sharedVisibility) {
            streamActivityConf.sharedVisibility = sharedVisibility;
            return this;
        }

        public Builder setStartStreamVisibility(int startStreamVisibility) {
            streamActivityConf.startStreamVisibility = startStreamVisibility;
            return this;
        }

        public Builder setPitchGaugeVisibility(int pitchGaugeVisibility) {
            streamActivityConf.pitchGaugeVisibility = pitchGaugeVisibility;
            return this;
        }

        public Builder setInfoVisibility(int infoVisibility) {
            streamActivityConf.infoVisibility = infoVisibility;
            return this;
        }

        public Builder setUserProfile(UserProfile userProfile) {
            streamActivityConf.userProfile = userProfile;
            return this;
        }

        public Builder setTitle(String title) {
            streamActivityConf.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            streamActivityConf.message = message;
            return this;
        }

        /**
         * Time is in milliseconds; the default is 1500.
         */
        public Builder setShowMessageTime(int showMessageTimeMs) {
            streamActivityConf.showMessageTime = showMessageTimeMs;
            return this;
        }

        public Builder setPictureTag(String pictureTag) {
            streamActivityConf.pictureTag = pictureTag;
            return this;
        }

        public Builder setStreamSdkType(StreamSdkType streamSdkType) {
            streamActivityConf.streamSdkType = streamSdkType;
            return this;
        }

        public StreamActivityConf build() {
            return this.streamActivityConf;
        }

        public Builder addFlag(int flag) {
            // Creates the list lazily and skips duplicates, so each flag appears at most once.
            if (streamActivityConf.currentFlags == null) {
                streamActivityConf.currentFlags = new ArrayList<>();
            }
            if (!streamActivityConf.currentFlags.contains(flag)) {
                streamActivityConf.currentFlags.add(flag);
            }
            return this;
        }

        public Builder replaceFlags(List<Integer> flags) {
            // Stores the given list reference as it is, null included; later addFlag calls then
            // append to that same list.
            streamActivityConf.currentFlags = flags;
            return this;
        }

        public Builder setPhotoButtonBackgroundEnabled(boolean isPhotoButtonBackgroundEnabled) {
            streamActivityConf.isPhotoButtonBackgroundEnabled = isPhotoButtonBackgroundEnabled;
            return this;
        }

    }

}
