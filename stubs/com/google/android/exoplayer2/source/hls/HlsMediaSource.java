// Stand-in for ExoPlayer 2 (not served here): a source for an HLS stream (the stand-in opens its url).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource {

    private HlsMediaSource() {
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public MediaSource createMediaSource(Uri uri) {
            // Only the url is opened here; the library parses the playlist and loads its media
            // segments.
            return MediaSource.of(dataSourceFactory, uri);
        }
    }
}
