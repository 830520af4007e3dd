// Stand-in for ExoPlayer 2 (not served here): reads a local file.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {

    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private RandomAccessFile file;

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            close();
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            // Returns the whole file's length, unlike ExoPlayer, which seeks to the spec's
            // position and counts from there.
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public void close() throws FileDataSourceException {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            file = null;
        }
    }
}
