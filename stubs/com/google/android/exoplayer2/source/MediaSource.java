// Stand-in for ExoPlayer 2 (not served here): a media source; the stand-in player only opens its data.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public interface MediaSource {

    /**
     * Opens and closes the source's data once, as the player's loader would; throws when the data
     * can't be read.
     */
    void probe() throws IOException;

    /** The data at uri, read through a data source of the factory. */
    static MediaSource of(DataSource.Factory factory, Uri uri) {
        return () -> {
            DataSource dataSource = factory.createDataSource();
            try {
                dataSource.open(new DataSpec(uri));
            } finally {
                dataSource.close();
            }
        };
    }
}
