/*
 * Holds an immutable triple of audio settings with value equality, so configurations can be
 * compared or used as keys.
 */
package com.zalrotia.old_streaming_library.streaming.audio;

import java.util.Objects;

/**
 * Audio track settings of a recorder: sample rate (Hz), bitrate (bits per second) and channel
 * count. Two configurations with the same values are equal.
 */
public class AudioConfiguration {

    public final int sampleRate, bitrate, channels;

    public AudioConfiguration(int sampleRate, int bitrate, int channels) {
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
        this.channels = channels;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null and accepts subclasses, so only the three fields decide
        // equality.
        if (!(o instanceof AudioConfiguration)) {
            return false;
        }
        AudioConfiguration other = (AudioConfiguration) o;
        return sampleRate == other.sampleRate && bitrate == other.bitrate && channels == other.channels;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal configurations always hash alike.
        return Objects.hash(sampleRate, bitrate, channels);
    }
}
