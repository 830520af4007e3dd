/*
 * Fakes a device's back camera for Robolectric tests. install decodes an image file, or fills a
 * 640x480 colour, into the shared picture, and registers camera "0", whose every output size is
 * the picture's size. The shadows then carry that picture to the app. A capture session passes
 * each request to deliver, which picks the reader surfaces out of the request's targets and has
 * each reader offer a freshly scaled frame, in JPEG or YUV_420_888 to match its format. Repeating
 * requests re-post themselves on a handler, recorders write the picture as JPEG frames when
 * stopped, and texture views get a SurfaceTexture after attach. install must run before any
 * capture or recording, since every frame is cut from picture.
 */
package com.zalrotia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

import static org.robolectric.Shadows.shadowOf;

/** The device's back camera under Robolectric: its picture is an image file, or a plain colour. */
public final class DeviceCamera {

    /** What the camera sees; each of its output sizes is the picture's size. */
    private static volatile Bitmap picture;

    private DeviceCamera() {
    }

    /**
     * Registers the back camera, with a flash, whose picture is the image file (null: a plain
     * 640x480 colour). Apps get its frames where the test's config lists the shadows below.
     */
    public static void install(File file) {
        // A null file gives a blank ARGB_8888 bitmap of 640x480; otherwise decodeFile is used, and
        // a file it cannot decode leaves bitmap null, which ends in the exception below.
        Bitmap bitmap = file == null ? Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888) : BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IllegalArgumentException("Not an image: " + file);
        }
        // Only the generated bitmap is filled, here with rgb(40, 120, 200); a decoded image keeps
        // its own pixels.
        if (file == null) {
            bitmap.eraseColor(Color.rgb(40, 120, 200));
        }
        // Set before the camera is registered, so a session the app opens afterwards already finds
        // a picture; volatile because frames are cut on whatever thread a request's handler or a
        // reader's executor uses.
        picture = bitmap;
        // Every stream the camera lists uses this one size, while frame and the recorder scale the
        // picture to the reader's or video's own width and height.
        Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // JPEG is listed as HAL_PIXEL_FORMAT_BLOB (0x21); the size alone is for SurfaceTexture and MediaRecorder.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, size).addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(size).build());
        // Registered under id "0" with the application's CameraManager shadow, so calls for that
        // id see these characteristics.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** Hands the picture to every open image reader the request targets; false if it targets none. */
    private static boolean deliver(CaptureRequest request) {
        boolean delivered = false;
        for (Surface target : request.getTargets()) {
            // Other targets, such as a preview's surface, receive nothing; only a ReaderSurface
            // marks a reader.
            if (target instanceof ReaderSurface) {
                // The non-short-circuit |= still offers to every reader after one has accepted, so
                // two readers on one request each get a frame.
                delivered |= ((ReaderSurface) target).reader.offer();
            }
        }
        // False when the request has no reader target that is still open, which is what ends a
        // repeating request.
        return delivered;
    }

    /** The picture scaled to the size: JPEG bytes in one plane, or YUV_420_888 in three; else null. */
    private static Image frame(int format, int width, int height) {
        // Scaled afresh, with filtering, for every frame to the size the reader asked for; picture
        // must already be set by install.
        Bitmap scaled = Bitmap.createScaledBitmap(picture, width, height, true);
        // A JPEG frame is one plane that holds the whole compressed file.
        if (format == ImageFormat.JPEG) {
            return image(format, width, height, plane(jpeg(scaled), 0, 0));
        }
        // Any other reader format gets null, and offer then queues no image.
        if (format != ImageFormat.YUV_420_888) {
            return null;
        }
        int[] argb = new int[width * height];
        scaled.getPixels(argb, 0, width, 0, 0, width, height);
        // Chroma is half size in each direction, rounded up: a 5x3 frame has chromaWidth 3 and u
        // and v arrays of 3 * 2 = 6 bytes each.
        int chromaWidth = (width + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaWidth * ((height + 1) / 2)];
        byte[] v = new byte[u.length];
        for (int i = 0; i < argb.length; i++) {
            int r = Color.red(argb[i]);
            int g = Color.green(argb[i]);
            int b = Color.blue(argb[i]);
            // Fixed-point luma scaled by 256 with an offset of 16: a white pixel gives (220 * 255
            // + 128) >> 8 = 219, plus 16 is 235, and black gives 16.
            y[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            // One U and one V for each 2x2 block, from its top-left pixel.
            if (i / width % 2 == 0 && i % width % 2 == 0) {
                // The halved row times chromaWidth plus the halved column: in a 5-wide frame pixel
                // 12 is row 2, column 2, so it lands at 1 * 3 + 1 = 4.
                int chroma = i / width / 2 * chromaWidth + i % width / 2;
                // U and V use the same >> 8 scaling centred on 128, so a grey pixel, where r, g
                // and b are equal, gives 128 for both.
                u[chroma] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                v[chroma] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
        // Three separate planes with pixel stride 1, so U and V are planar, not interleaved, and
        // each plane's row stride is its own width.
        return image(format, width, height, plane(y, width, 1), plane(u, chromaWidth, 1), plane(v, chromaWidth, 1));
    }

    /** The camera's JPEG encoding of a picture. */
    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90; each call encodes again, so every frame is its own compression of the scaled
        // picture.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A frame of the planes, stamped now. */
    private static Image image(int format, int width, int height, Image.Plane... planes) {
        // Taken once, when the frame is made, on the elapsed-realtime clock in nanoseconds, not
        // when the app acquires it.
        long timestamp = SystemClock.elapsedRealtimeNanos();
        return new Image() {
            {
                // Image's validity flag; setting it lets the base class's validity checks pass
                // until close clears it.
                mIsImageValid = true;
            }

            @Override
            public int getFormat() { return format; }
            @Override
            public int getWidth() { return width; }
            @Override
            public int getHeight() { return height; }
            @Override
            public long getTimestamp() { return timestamp; }
            @Override
            public int getTransform() { return 0; }
            @Override
            public int getScalingMode() { return 0; }
            @Override
            public Image.Plane[] getPlanes() { return planes; }
            @Override
            public void close() { mIsImageValid = false; }
        };
    }

    /** A plane of the bytes with its strides (0 and 0 for JPEG, as on a device). */
    private static Image.Plane plane(byte[] bytes, int rowStride, int pixelStride) {
        // ByteBuffer.wrap shares the array, and getBuffer hands back this same buffer on every
        // call, so its position is shared by all callers.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new Image.Plane() {
            @Override
            public int getRowStride() { return rowStride; }
            @Override
            public int getPixelStride() { return pixelStride; }
            @Override
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /**
     * Capture sessions: a capture gives each image reader among its targets one picture; a
     * repeating request does so each frame (at its frame rate, else 10 a second) on its handler
     * until it is stopped or replaced, the session closes, or none of its readers is open.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowSession extends ShadowCameraCaptureSessionImpl {

        /** The repeating request's frame; each frame posts the next while it is still this one. */
        private volatile Runnable repeating;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // The callback and handler are never used, and the returned sequence id is always 1.
            deliver(request);
            return 1;
        }

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // With no handler, frames run on the calling thread's looper.
            Handler frames = handler != null ? handler : new Handler(Looper.myLooper());
            Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
            // The period in ms comes from the upper fps: 30 gives 1000 / 30 = 33, anything above
            // 1000 gives 0, which is raised to 1, and a missing or non-positive range gives 100.
            long period = fps == null || fps.getUpper() <= 0 ? 100 : Math.max(1, 1000 / fps.getUpper());
            repeating = new Runnable() {
                @Override
                public void run() {
                    // The identity check comes first, so after stopRepeating, close or a newer
                    // request, the frame already posted neither delivers nor re-posts; a false
                    // from deliver also ends the chain.
                    if (repeating == this && deliver(request)) {
                        frames.postDelayed(this, period);
                    }
                }
            };
            // The first frame is posted at once, and each later one a period after the previous
            // run.
            frames.post(repeating);
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            repeating = null;
        }

        @Implementation
        @Override
        protected void close() {
            repeating = null;
            // repeating is cleared before super.close, so a frame still queued on the handler
            // finds itself replaced and stops.
            super.close();
        }
    }

    /** Image readers: the frames given to a reader wait, up to its maxImages, to be acquired. */
    @Implements(ImageReader.class)
    public static class ShadowReader {

        @RealObject
        private ImageReader reader;
        /**
         * One surface for the reader's whole life, so requests built from getSurface at different
         * times reach the same queue.
         */
        private final Surface surface = new ReaderSurface(this);
        /**
         * Unbounded itself; offer keeps it at no more than maxImages.
         */
        private final BlockingDeque<Image> images = new LinkedBlockingDeque<>();
        private volatile boolean closed;

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected Image acquireNextImage() {
            // Oldest frame first, or null when the queue is empty.
            return images.poll();
        }

        @Implementation
        protected Image acquireLatestImage() {
            // Takes the newest frame and drops the rest: with A, B and C waiting it returns C and
            // leaves the queue empty; null if nothing waits.
            Image latest = images.pollLast();
            images.clear();
            return latest;
        }

        @Implementation
        protected void close() {
            // Once closed, every later offer returns false, which stops a repeating request once
            // none of its readers is open.
            closed = true;
            images.clear();
        }

        /** One frame for the reader, then its listener runs where it was set to; false once closed. */
        private boolean offer() {
            if (closed) {
                return false;
            }
            // A full queue, or a format frame does not make, gives null: that frame is dropped and
            // no listener runs, yet offer still reports the reader open.
            Image image = images.size() < reader.getMaxImages() ? frame(reader.getImageFormat(), reader.getWidth(), reader.getHeight()) : null;
            // Read from the real reader's fields on every offer, so a listener set after the
            // request started is still used.
            ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
            Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
            if (image != null && images.add(image) && listener != null) {
                // One call per frame added, run through the reader's stored executor rather than
                // on this thread directly.
                executor.execute(() -> listener.onImageAvailable(reader));
            }
            return true;
        }
    }

    /**
     * Media recorders, with no encoder: once stopped, the output file holds the camera's picture
     * (a JPEG at the video size) once for each whole second recorded, and at least once.
     */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorder extends ShadowMediaRecorder {

        /**
         * Uptime in ms when recording started; stop measures the recording from it.
         */
        private long started;

        @Implementation
        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // Scaled to the configured video size and encoded once; the same bytes are written for
            // every second.
            byte[] frame = jpeg(Bitmap.createScaledBitmap(picture, getVideoWidth(), getVideoHeight(), true));
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                // second == 0 forces a first write: 500 ms recorded gives one frame, 2500 ms gives
                // 2500 / 1000 = 2, and 3000 ms gives 3.
                for (long second = 0; second == 0 || second < (SystemClock.uptimeMillis() - started) / 1000; second++) {
                    out.write(frame);
                }
            } catch (IOException e) {
                // stop declares no checked exception, so a write failure surfaces as
                // UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        }
    }

    /** A reader's surface: the target by which a capture request reaches that reader. */
    private static final class ReaderSurface extends Surface {

        /**
         * The shadow, not the ImageReader, so deliver can call offer on it directly.
         */
        private final ShadowReader reader;

        private ReaderSurface(ShadowReader reader) {
            this.reader = reader;
        }
    }

    /**
     * Texture views: once attached to a window (and laid out) a view gets a SurfaceTexture and its
     * listener hears of it, as on a device at the first hardware draw.
     */
    @Implements(TextureView.class)
    public static class ShadowTexture extends ShadowTextureView {

        @RealObject
        private TextureView view;

        /**
         * Runs after the real onAttachedToWindow.
         */
        @Filter(order = Filter.Order.AFTER)
        protected void onAttachedToWindow() {
            // Posted, so the texture comes on a later looper turn, after the attach has finished
            // and layout can give the view its size.
            view.post(() -> {
                // Skipped if the view was detached before the post ran, or already has a texture,
                // so a re-attach makes no second one.
                if (view.isAttachedToWindow() && !view.isAvailable()) {
                    SurfaceTexture texture = new SurfaceTexture(false);
                    // Stored in the view's own field, so the view holds the same texture its
                    // listener is given.
                    ReflectionHelpers.setField(view, "mSurface", texture);
                    TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                    if (listener != null) {
                        // Width and height are read when the post runs; a view not yet laid out
                        // reports 0 by 0.
                        listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                    }
                }
            });
        }
    }
}
