/*
 * Builds timestamped File paths for new captures without creating the files. Images and videos go
 * in the app media storage directory and image previews go in the cache directory. Each call first
 * makes sure a .nomedia marker exists in the media directory. A missing media directory gives
 * null.
 */
package com.zalrotia.sdk.helpers;

import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileNameHelper {

    /**
     * A file with this name in a directory tells the platform media scanner to skip that
     * directory's contents.
     */
    public static final String FILE_NO_MEDIA = ".nomedia";

    public static File getOutputMediaFile(MediaType mediaType) {

        File cacheDir = FileUtils.getCacheStorageDir();
        File mediaStorageDir = FileUtils.getMediaStorageDir();
        if (mediaStorageDir == null){
            return null;
        }

        try {
            File noMediaFile = new File(mediaStorageDir.getPath() + File.separator + FILE_NO_MEDIA);

            // If the marker cannot be created, the failure is reported to ErrorHandler and the
            // path is still built.
            if (!noMediaFile.exists() && !noMediaFile.createNewFile()) {
                throw new IOException(String.format("Can't  create new '%s' file", FILE_NO_MEDIA));
            }
        } catch (IOException e) {
            ErrorHandler.getInstance().setError(e, String.format("Can't create  '%s' file", FILE_NO_MEDIA));
        }

        // Locale.US keeps the digits ASCII on every device. The resolution is one millisecond, so
        // two calls of the same type within the same millisecond give the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
        String timeStamp = sdf.format(new Date());

        File mediaFile = null;
        // The prefix and extension follow the type: IMG_ .jpg, VID_ .mp4, and PREVIEW_IMG_ .jpg in
        // the cache directory.
        switch (mediaType) {
            case IMAGE:
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "IMG_" + timeStamp + ".jpg");
                break;
            case VIDEO:
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "VID_" + timeStamp + ".mp4");
                break;
            case IMAGE_PREVIEW:
                mediaFile = new File(cacheDir.getPath() + File.separator +
                        "PREVIEW_IMG_" + timeStamp + ".jpg");
                break;
        }
        return mediaFile;
    }

    public enum MediaType {
        IMAGE, IMAGE_PREVIEW,
        VIDEO
    }
}
