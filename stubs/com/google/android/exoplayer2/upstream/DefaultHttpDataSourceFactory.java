// Stand-in for ExoPlayer 2 (not served here): creates data sources that read over HTTP.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * A connect failure throws IOException("Unable to connect"), an answer of 400 or more
     * IOException("Response code: N"), as ExoPlayer's own HTTP source does.
     */
    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private HttpURLConnection connection;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                int code;
                try {
                    connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
                    connection.setRequestProperty("User-Agent", userAgent);
                    code = connection.getResponseCode();
                } catch (IOException e) {
                    throw new IOException("Unable to connect", e);
                }
                // Only codes of 400 and above fail here; the library's HTTP source fails on any
                // code outside 200 to 299 and throws its own IOException subclasses.
                if (code >= 400) {
                    throw new IOException("Response code: " + code);
                }
                return connection.getContentLengthLong();
            }

            @Override
            public void close() {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        };
    }
}
