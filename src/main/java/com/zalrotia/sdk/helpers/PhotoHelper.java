/*
 * Turns camera picture bytes or bitmaps into JPEG files, stamps them with EXIF metadata and
 * registers them as photo records for upload. Capture paths (savePicture and SnapshotCallback)
 * work on a background thread and call saveSnapshotFile. That method can overlay the pitch gauge,
 * write the file through saveFile (which recycles the bitmap it writes), add EXIF data, and then
 * hand the path to uploadingSnapshot. uploadingSnapshot stores a PhotoFiles row in a transaction
 * and posts UI and processing events. CommonSingleton supplies the shared compression level,
 * current video and busy flag, and the preview methods write 150x89-bounded copies without upload.
 */
package com.zalrotia.sdk.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.activeandroid.ActiveAndroid;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.online.stream.WebRTCBaseCall;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.Events.EventPrepareOnlineSnapshotFile;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk.utils.ScalingUtils;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import restmodule.models.Demonstration;

/**
 * Class for general operation with image
 * snapshots, frames around snapshots
 *
 */
public class PhotoHelper {

    private static final String TAG = "PhotoHelper";

    /**
     * The SDK's metadata reuses standard EXIF tags: setExifMetaData writes the selected ticket id
     * under Artist, variant plus version under Software, device type under Make and device model
     * under Model.
     */
    public static final String LVG_TAG_TENANT = ExifInterface.TAG_ARTIST;
    public static final String LVG_TAG_APP_VERSION = ExifInterface.TAG_SOFTWARE;
    public static final String LVG_TAG_PHONE_TYPE = ExifInterface.TAG_MAKE;
    public static final String LVG_TAG_PHONE_MODEL = ExifInterface.TAG_MODEL;
    public static final String LVG_TAG_SOURCE = ExifInterface.TAG_CAMERA_OWNER_NAME;
    public static final String LVG_TAG_DATE_TIME = ExifInterface.TAG_DATETIME_ORIGINAL;
    /**
     * Time zone offset of the capture time, "+HH:MM" (EXIF OffsetTimeOriginal).
     */
    public static final String LVG_TAG_TIME_ZONE = ExifInterface.TAG_OFFSET_TIME_ORIGINAL;

    public static final String PHOTO_TAG = "PHOTO_TAG";
    public static final String TAKE_PHOTO_AS_ATTACHMENT = "TAKE_PHOTO_AS_ATTACHMENT";
    /**
     * Used by callCompression: JPEG quality is 70 plus the configured level times 0.3, capped at
     * 100.
     */
    private static final int BASE_COMPRESSION = 70;
    private static final double COMPRESSION_STEP = 0.3d;

    /**
     * Bounding box for preview files; FIT scaling and sample-size decoding keep the result near
     * this size rather than exactly at it.
     */
    public static final int PREVIEW_WIDTH_SIZE = 150;
    public static final int PREVIEW_HEIGHT_SIZE = 89;

        /**
     * save picture data to file in background and register it for upload
     * @param activity
     * @param mData
     * @param tag
     */
    public static void savePicture(final AppCompatActivity activity, final byte[] mData, final String tag) {
        // With zero offset the stored position is just the video timer value, or 0 when no video
        // is set.
        savePicture(activity, mData, tag, 0);
    }

    public static void savePicture(final AppCompatActivity activity,
                                   final byte[] mData,
                                   final String tag,
                                   final long timerOffset) {

        // The busy flag stays set for the whole background save and is cleared in finally even
        // when saving or registering throws.
        new Thread(() -> {
            try {
                CommonSingleton.getInstance().setSnapshoterBusy(true);

                // get video time
                long videoTimerValue = 0;
                if (CommonSingleton.getInstance().getVideo()!=null) {
                    videoTimerValue = CommonSingleton.getInstance().getVideoTimerValue();
                }

                // With no video the position is only the offset: timer 12000 plus offset 500 gives
                // 12500, and no video with offset 500 gives 500; uploadingSnapshot stores it as
                // text.
                long position = videoTimerValue + timerOffset;

                String path = saveSnapshotFile(activity, mData);

                // A null path means saveSnapshotFile already reported the failure; the UI is told
                // the snapshot failed and no upload record is made.
                if(path == null){
                    EventUpdateUI.postTakeSnapshotResult(false);
                    return;
                }

                uploadingSnapshot(path, position, tag);
            } catch (Exception e) {
                // Exceptions are reported to ErrorHandler here because nothing outside the thread
                // could catch them.
                ErrorHandler.getInstance().setError(e, "Error on snapshot callback");
            } finally {
                CommonSingleton.getInstance().setSnapshoterBusy(false);
            }
        }).start();
    }

    /**
     * overlay one bitmap on another
     *
     * @param base
     * @param top
     */
    public static Bitmap overlay(Bitmap base, Bitmap top) {
        // The result takes base's size and config; top is drawn unscaled at the origin, so any
        // part past base's edges is clipped, and neither input is recycled.
        Bitmap bmOverlay = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(base, new Matrix(), null);
        canvas.drawBitmap(top, new Matrix(), null);
        return bmOverlay;
    }

    /**
     * Release bitmap null-safe
     *
     * @param bitmap
     */
    public static void releaseBitmap(Bitmap bitmap) {
        // Exceptions from recycle are only printed, so release never fails the caller.
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save bitmap to file
     *
     * @param path             - path to stored
     * @param snapshotbmp      - bitmap
     * @param compressionLevel - current level of compression
     * @return path to the file
     * @throws IOException
     */
    public static String saveFile(File path, final Bitmap snapshotbmp, int compressionLevel) throws IOException {
        // The stream is closed even if compress throws; in that case the exception leaves before
        // the bitmap is recycled.
        try (FileOutputStream out = new FileOutputStream(path)) {
            snapshotbmp.compress(Bitmap.CompressFormat.JPEG, compressionLevel, out);
            out.flush();
        }
        // After a successful write the bitmap is recycled, so callers must not draw or reuse the
        // bitmap they passed in.
        releaseBitmap(snapshotbmp);
        return path.getPath();
    }

    /**
     * Without a gauge, saveFile recycles mdata itself; with a gauge, it recycles the overlay
     * bitmap and leaves mdata as it was. Any failure is reported and null is returned.
     */
    public static String saveSnapshotFile(AppCompatActivity activity, Bitmap mdata) {
        try {

            if (mdata == null) throw new SaveSnapshotFileDataIsNull();

            int compressionLevel = callCompression(CommonSingleton.getInstance().getCompressLevel());
            Bitmap gauge = null;

            // flag for pitch/roll gauge
            if (CommonSingleton.getInstance().isPitchGauge() && activity != null) {
                View mPitchGaugeView = activity.findViewById(R.id.pitch_gauge_view);
                if (mPitchGaugeView != null) {
                    try {
                        // The drawing cache is enabled only for this capture and disabled in
                        // finally; a failed capture is reported and the photo is still saved
                        // without a gauge.
                        mPitchGaugeView.setDrawingCacheEnabled(true);
                        Bitmap gaugeCache = mPitchGaugeView.getDrawingCache(true);
                        gauge = Bitmap.createBitmap(gaugeCache);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorHandler.getInstance().setError(e, null);
                    } finally {
                        mPitchGaugeView.setDrawingCacheEnabled(false);
                    }
                }
            }

            File path = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE);
            if (path == null) throw new SaveSnapshotFilePathIsNull();

            Bitmap photo = mdata;

            // crop
            if (gauge != null) {
                // The gauge is cropped to the photo's exact size so the overlay, drawn from the
                // origin, lines up with the whole photo.
                if (gauge.getWidth()!=photo.getWidth() || gauge.getHeight()!=photo.getHeight())
                    gauge = ScalingUtils.createScaledBitmap(gauge, photo.getWidth(), photo.getHeight(), ScalingUtils.ScalingLogic.CROP);
                // overlay returns a new bitmap, so the gauge can be released at once.
                photo = overlay(photo, gauge);
                releaseBitmap(gauge);
            }

            String data = saveFile(path, photo, compressionLevel);

            // EXIF is written after the JPEG is on disk, because ExifInterface reads and rewrites
            // the file at that path.
            setExifMetaData(path);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
        }
        return null;
    }

    /**
     * Save data from byte array
     * @param mdata - byte array
     * @return path to the file
     */
    public static String saveSnapshotFile(AppCompatActivity activity, byte[] mdata) {
        try {

            if (mdata == null) throw new SaveSnapshotFileDataIsNull();

            // BitmapFactory returns null for bytes it cannot decode, which is turned into a
            // reported exception below.
            Bitmap photo = BitmapFactory.decodeByteArray(mdata, 0, mdata.length, new BitmapFactory.Options());
            if (photo == null) throw new SaveSnapshotFileBitmapIsNull();

            // The decoded picture is this method's own, so saveFile may recycle it.
            return saveSnapshotFile(activity, photo);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
        }
        return null;
    }

    public static String saveSnapshotFilePreview(Bitmap mdata) {
        try {

            if (mdata == null) throw new SaveSnapshotFileDataIsNull();

            // The preview is compressed at the same quality as full snapshots; saveFile recycles
            // the scaled bitmap it is given.
            int compressionLevel = callCompression(CommonSingleton.getInstance().getCompressLevel());

            File path = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE_PREVIEW);
            if (path == null) throw new SaveSnapshotFilePathIsNull();

            Bitmap preview = ScalingUtils.createScaledBitmap(mdata, PREVIEW_WIDTH_SIZE, PREVIEW_HEIGHT_SIZE, ScalingUtils.ScalingLogic.FIT);

            String data = saveFile(path, preview, compressionLevel);

            setExifMetaData(path);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
        }
        return null;
    }

    public static String saveSnapshotFilePreview(byte[] mdata) {
        try {

            if (mdata == null) throw new SaveSnapshotFileDataIsNull();

            int compressionLevel = callCompression(CommonSingleton.getInstance().getCompressLevel());

            File path = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE_PREVIEW);
            if (path == null) throw new SaveSnapshotFilePathIsNull();

            // This overload decodes and scales straight from the bytes, with no scaling logic
            // argument.
            Bitmap preview = ScalingUtils.createScaledBitmap(mdata, PREVIEW_WIDTH_SIZE, PREVIEW_HEIGHT_SIZE);

            String data = saveFile(path, preview, compressionLevel);

            setExifMetaData(path);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
        }
        return null;
    }

    /**
     * Save snapshot data to file, and register the snapshot for upload
     *
     * @param snapshotbmp - bitmap
     * @param tag         - photo_tag of snapshot
     * @return path to the file
     */
    public static String saveSnapshotFileAndUploadFile(Bitmap snapshotbmp, String tag) {
        try {
            // This exception and the one below are caught by this method's own catch, so null
            // input is only reported and null is returned.
            if (snapshotbmp == null) {
                throw new NullPointerException("Bitmap is null");
            }

            File snapshotFile;
            int compressionLevel = callCompression(CommonSingleton.getInstance().getCompressLevel());
            snapshotFile = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE);
            if (snapshotFile == null) {
                throw new NullPointerException("Can't get path for media file");
            }
            // saveFile recycles the caller's bitmap, before the EXIF step and the upload
            // registration.
            String path = saveFile(snapshotFile, snapshotbmp, compressionLevel);
            setExifMetaData(snapshotFile);
            // The position is null when no video is set, unlike savePicture's 0, so the record
            // then stores no position.
            uploadingSnapshot(path, CommonSingleton.getInstance().getVideo() != null ? Long.valueOf(CommonSingleton.getInstance().getVideoTimerValue()) : null, tag);
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, null);
        }
        return null;
    }

    /**
     * Collects the values before the EXIF write; latitude and longitude start at 0.0.
     */
    private static class ImageAttributes {
        public double latitude;
        public double longitude;
        public String deviceType;
        public String appVersion;
        public String source;
        public String tenantId;
        public String sourceFile;
    }

    /**
     * Reads the file's existing EXIF, sets the SDK tags and rewrites the file in place. Only
     * IOException is handled here; other exceptions reach the caller, whose catch reports them and
     * returns null even though the JPEG was written.
     */
    private static void setExifMetaData(File file) {
        try {
            ImageAttributes attr = new ImageAttributes();

            attr.deviceType = CommonUtils.getDeviceType();

            Location currentLocation = LvgLocationManager.getCurrentLocation();
            if (currentLocation != null) {
                attr.latitude = currentLocation.getLatitude();
                attr.longitude = currentLocation.getLongitude();
            } else {
                // Without a known location, 0.0/0.0 is still written as the GPS position.
                attr.latitude = 0.0;
                attr.longitude = 0.0;
            }

            attr.source = LibraryVariants.getVariant(LvgAppTypeSettings.LIBRARY_VARIANT);
            attr.appVersion = CommonUtils.getAppInfo().versionName;
            attr.sourceFile = file.getAbsolutePath();

            // The tenant tag holds the selected ticket id; with no selected ticket it stays null
            // and the tag is skipped.
            Claims currentClaim = Claims.getSelectedCurrentTicket();
            if (currentClaim != null)
                attr.tenantId = Integer.toString(currentClaim.getTicketId());

            ExifInterface oldexif = new ExifInterface(attr.sourceFile);

            if (attr.tenantId != null)
                oldexif.setAttribute(LVG_TAG_TENANT, attr.tenantId);
            if (attr.appVersion != null)
                oldexif.setAttribute(LVG_TAG_APP_VERSION, LibraryVariants.getVariant(LvgAppTypeSettings.LIBRARY_VARIANT) + " " + attr.appVersion);
            if (attr.deviceType != null)
                oldexif.setAttribute(LVG_TAG_PHONE_TYPE, attr.deviceType);
            if (attr.source != null)
                oldexif.setAttribute(LVG_TAG_SOURCE, attr.source);

            Log.d("PhotoHelper EXIF  GPSLatitude " + Double.toString(attr.latitude));
            Log.d("PhotoHelper EXIF  GPSLongitude " + Double.toString(attr.longitude));
            oldexif.setLatLong(attr.latitude, attr.longitude);
            // Offset of the default zone at this instant, so daylight saving is included. For
            // UTC+5:30 it is 19,800,000 ms / 1000 / 60 = 330 minutes, written "+05:30".
            int offset = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60;
            // A negative offset keeps its sign and pads both parts: UTC-5 gives -300 minutes, 300
            // / 60 = 5 and 300 % 60 = 0, written "-05:00".
            oldexif.setAttribute(LVG_TAG_TIME_ZONE, String.format(Locale.US, "%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
            oldexif.setAttribute(LVG_TAG_PHONE_MODEL, CommonUtils.getDeviceModel());
            // The timestamp is taken when the EXIF is written, in local time and EXIF's colon date
            // format; Locale.US keeps the digits ASCII.
            oldexif.setAttribute(LVG_TAG_DATE_TIME, (new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)).format(Calendar.getInstance().getTime()));
            oldexif.setAttribute(ExifInterface.TAG_LIGHT_SOURCE, "0");

            // Nothing set above reaches the file until this call rewrites it.
            oldexif.saveAttributes();

        } catch (IOException e) {
            e.printStackTrace();
            ErrorHandler.getInstance().setError(e, "Can't set image attribute");
        }
    }

    /**
     * fileType "image" decodes a downsampled bitmap; any other value, null included, is treated as
     * a video and gets a thumbnail. Failures are only printed and give null, and no EXIF is added.
     */
    public static String saveFilePreview(String filePath, String fileType) {
        final int compressionLevel = callCompression(CommonSingleton.getInstance().getCompressLevel());

        try {
            File path = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE_PREVIEW);
            if (path == null) return null;

            Bitmap mBitmap;

            if ("image".equals(fileType)) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions, so the sample size can be picked
                // before decoding the pixels at reduced size.
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(filePath, options);
                options.inSampleSize = ScalingUtils.calculateSampleSizeByOptions(options, PREVIEW_WIDTH_SIZE, PREVIEW_HEIGHT_SIZE);
                options.inJustDecodeBounds = false;

                mBitmap = BitmapFactory.decodeFile(filePath, options);

            } else {

                mBitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);

            }


            // A null bitmap, from an unreadable image or a video with no thumbnail, yields null.
            if (mBitmap != null) {
                return saveFile(path, mBitmap, compressionLevel);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stores the snapshot record and starts its processing for upload
     */
    public static void uploadingSnapshot(final String path, Long position, String tag) {

        // getting TicketId
        Integer ticketId = null;
        Claims claim = Claims.getSelectedCurrentTicket();
        if (claim!=null)
            ticketId  = claim.getTicketId();

        // getting DemonstrationUUID
        String mDemonstrationUUID = null;
        int mDemonstrationID = 0;
        Demonstration demonstration = CommonSingleton.getInstance().getDemonstration();
        // The demonstration held in CommonSingleton wins over the active call's session one; with
        // neither, the UUID stays null and the id stays 0.
        if (demonstration!=null) {
            mDemonstrationUUID = demonstration.getDemonstrationUUID();
            mDemonstrationID = demonstration.getId();
        } else if (WebRTCBaseCall.getInstance().isCallActive()) {
            mDemonstrationUUID = WebRTCBaseCall.getInstance().getSessionDemonstration().getDemonstrationUUID();
            mDemonstrationID = WebRTCBaseCall.getInstance().getSessionDemonstration().getId();
        }

        // getting VideoUUID
        String mVideoUUID = null;
        if (CommonSingleton.getInstance().getVideo()!=null) {
            mVideoUUID = CommonSingleton.getInstance().getVideo().getVideoUUID();
        } else if (WebRTCBaseCall.getInstance().isCallActive()) {
            mVideoUUID = WebRTCBaseCall.getInstance().getSessionVideo().getVideoUUID();
        }

        Location location = LvgLocationManager.getCurrentLocation();

        File file = new File(path);
        // File.length gives 0 for a missing file, so a bad path is stored with size 0.
        long size = file.length();

        PhotoFiles photoFile = new PhotoFiles();
        // If save throws, setTransactionSuccessful is never reached, so endTransaction in finally
        // rolls back and the exception propagates with no events posted.
        ActiveAndroid.beginTransaction();
        try {
            photoFile.setTicketId(ticketId);
            photoFile.setDemonstrationUUID(mDemonstrationUUID);
            photoFile.setDemonstrationId(mDemonstrationID);
            photoFile.setVideoUUID(mVideoUUID);
            photoFile.setPath(path);
            photoFile.setFileSize(size);
            photoFile.setCreateDateTime(System.currentTimeMillis());
            photoFile.setLocation(location);

            photoFile.setUser(Users.getUserBySession(SessionPrefs.getSession()));
            photoFile.setPosition(position!=null ? position.toString() : null);
            photoFile.addPhotoTag(tag);
            photoFile.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Events are posted only after the row is committed, so file processing receives a saved
        // record.
        EventUpdateUI.postTakeSnapshotResult(true);


        EventPrepareOnlineSnapshotFile.postStartProcessFile(photoFile);

        EventUpdateUI.postUpdateSnapshotUploadCount();
    }

    /**
     * Creates the bundle when null. A null value leaves it unchanged, and only String and Boolean
     * values are stored; any other type is ignored.
     */
    public static Bundle makeArgumentsByTag(String tag, Object value, Bundle args) {
        if (args==null)
            args = new Bundle();
        if (value==null)
            return args;

        if (value instanceof String) {
            args.putString(tag, (String) value);
        }
        if (value instanceof Boolean) {
            args.putBoolean(tag, (boolean) value);
        }
        return args;
    }

    /**
     * A present key returns its stored value even if that value is null. The cast is unchecked and
     * classType is only null-checked, so a type mismatch surfaces as ClassCastException where the
     * result is assigned.
     */
    public static <T> T getArgumentFromBundle (Bundle args, String tag, Class<T> classType, Object defaultValue) {
        if (args!=null && tag!=null && classType!=null && args.containsKey(tag))
            return (T)args.get(tag);
        if (defaultValue==null)
            return null;
        return (T) defaultValue;
    }

    /**
     * calculate JPEG quality from compression level
     *
     * @param compressLevel
     */
    private static int callCompression(int compressLevel) {
        // Worked values: level 50 gives 70 + 15 = 85, level 100 gives exactly 100, and level 150
        // gives 115, which is capped at 100. Values below 100 are not clamped.
        int compressionLevel = BASE_COMPRESSION + (int) (compressLevel * COMPRESSION_STEP);
        if (compressionLevel > 100) {
            compressionLevel = 100;
        }
        return compressionLevel;
    }

    /**
     * Callback for capture snapshot on camera
     */
    private static class SnapshotCallback implements Camera.PictureCallback {
        String tag;
        AppCompatActivity activity;

        SnapshotCallback(AppCompatActivity activity, String tag) {
            this.tag = tag;
            this.activity = activity;
        }

        @Override
        public void onPictureTaken(final byte[] mData, Camera camera) {

            // The work moves to a new thread so onPictureTaken returns immediately; the busy flag
            // brackets it as in savePicture.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        CommonSingleton.getInstance().setSnapshoterBusy(true);

                        Long videoTimerValue = null;
                        if (CommonSingleton.getInstance().getVideo()!=null) {
                            videoTimerValue = (long) CommonSingleton.getInstance().getVideoTimerValue();
                        }



                        String path = saveSnapshotFile(activity, mData);

                        if(path == null){
                            EventUpdateUI.postTakeSnapshotResult(false);
                            return;
                        }

                        uploadingSnapshot(path, videoTimerValue, tag);
                    } catch (Exception e) {
                        ErrorHandler.getInstance().setError(e, "Error on snapshot callback");
                    } finally {
                        CommonSingleton.getInstance().setSnapshoterBusy(false);
                    }
                }
            }).start();
        }

    }

    /**
     * Extending NullPointerException lets these be thrown inside the save methods and caught by
     * their catch (Exception) blocks, which report the message through ErrorHandler.
     */
    private static class SaveSnapshotFileDataIsNull extends NullPointerException {
        public SaveSnapshotFileDataIsNull() {
            super("Can't save file content");
        }
    }

    private static class SaveSnapshotFilePathIsNull extends NullPointerException {
        public SaveSnapshotFilePathIsNull() {
            super("Can't get path for media file");
        }
    }

    private static class SaveSnapshotFileBitmapIsNull extends NullPointerException {
        public SaveSnapshotFileBitmapIsNull() {
            super("Can't create bitmap from image data");
        }
    }
}
