// Stand-in for ExoPlayer 2 (not served here): a source for a plain media file.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ProgressiveMediaSource {

    private ProgressiveMediaSource() {
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri) {
            // Only the data is opened here; the library's source also extracts the file's tracks.
            return MediaSource.of(dataSourceFactory, uri);
        }
    }
}
