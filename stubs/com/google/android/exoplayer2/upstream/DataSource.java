// Stand-in for ExoPlayer 2 (not served here): a source of media bytes.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/**
 * No read method here, unlike the library's DataSource.
 */
public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Returns the length of the data, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    void close() throws IOException;
}
