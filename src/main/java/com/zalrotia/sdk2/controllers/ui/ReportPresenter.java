/*
 * Holds one report run as a replaceable singleton: the selected photos, their order, the settings
 * JSON, the server's result id, the PDF path and a thumbnail cache. The report screen attaches
 * itself to receive errors. postReport sends the ordered photos through the network facade.
 * showThumbnail loads small images on a background thread and caches them on the main thread.
 * clear swaps in a fresh instance, so code that still holds the old one keeps its old state.
 */
package com.zalrotia.sdk2.controllers.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import androidx.core.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgBaseReportActivity;
import com.zalrotia.sdk2.net.Net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import restmodule.models.ticket.photos.Photo;
import restmodule.net.wrappers.ReportWrapper;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * State of one report wizard run: the photos and their order, the report settings, the server's
 * answer and the downloaded PDF. StartReportActivity starts every run with a new instance.
 */
public class ReportPresenter {

    /**
     * Replaced by clear, so callers should fetch it through getInstance each time instead of
     * keeping a reference.
     */
    private static ReportPresenter instance = new ReportPresenter();

    /**
     * The claim's photos, each flagged whether it goes into the report.
     */
    public List<Pair<Photo, Boolean>> selectedPhotos = new ArrayList<>();

    /**
     * The chosen photos in report order; built by the drag screen, null until then.
     */
    public List<Photo> sortedPhotos;

    /**
     * The server's answer to the posted report; null until it arrives.
     */
    public ReportResult reportResult;

    /**
     * The downloaded PDF of reportResult; null until it is stored.
     */
    public String pdfFilePath;

    private LvgBaseReportActivity activity;
    private JsonObject settings;
    /**
     * Small images by URL. A null value marks a URL whose load failed, so that URL is not tried
     * again this run. Only the main thread writes the map, through view.post.
     */
    private final Map<String, Bitmap> thumbnails = new HashMap<>();

    public static ReportPresenter getInstance() {
        return instance;
    }

    public static void clear() {
        instance = new ReportPresenter();
    }

    /**
     * The report screen that shows this run, until it is destroyed.
     */
    public void attach(LvgBaseReportActivity activity) {
        this.activity = activity;
    }

    public void detach(LvgBaseReportActivity activity) {
        // Only the screen that attached can clear it, so an old screen destroyed after a new one
        // attached leaves the new one in place.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    public <T extends View> T findActivityViewById(int id) {
        // Returns null when no screen is attached.
        return activity == null ? null : activity.findViewById(id);
    }

    public CharSequence getShareScreenTitle() {
        return LvgApplication.toString(R.string.report_share_title);
    }

    /**
     * The report settings of the claim ({"message", "generation_message", "questions"}).
     */
    public void setSettings(JsonObject settings) {
        this.settings = settings;
    }

    public String getSettingsMessage() {
        return setting("message");
    }

    public String getDefaultGenerationMessage() {
        String message = setting("generation_message");
        return message != null ? message : LvgApplication.toString(R.string.report_default_generation_message);
    }

    private String setting(String name) {
        JsonElement value = settings == null ? null : settings.get(name);
        // A missing key, a JSON null or absent settings all give null; getDefaultGenerationMessage
        // then falls back to the string resource.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Posts sortedPhotos, in their order, as the claim's report. The answer's result id goes into
     * reportResult; a failure goes to the report screen as "ERROR_CONNECTION" or "ERROR_SERVER". A
     * null user (sign-in off) sends no user id.
     */
    public void postReport(Net net, Integer userId, int ticketId) {
        ArrayList<ReportWrapper.ReportPhotos> photos = new ArrayList<>();
        // Positions are 1-based: the first photo of sortedPhotos goes out as position 1.
        for (int i = 0; i < sortedPhotos.size(); i++) {
            Photo photo = sortedPhotos.get(i);
            photos.add(new ReportWrapper.ReportPhotos(null, photo.getUuidHash(), i + 1, photo.getContent().getView().getSmall().getUrl()));
        }
        net.postReport(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject answer, Response response) {
                // Success only stores the result; no screen is called.
                reportResult = new ReportResult(answer.get("result_id").getAsInt());
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure that arrives while no screen is attached is dropped.
                if (activity != null) {
                    activity.onReportError(error.getKind() == RetrofitError.Kind.NETWORK ? "ERROR_CONNECTION" : "ERROR_SERVER");
                }
            }
        }, userId, ticketId, photos, new ArrayList<>());
    }

    /**
     * Shows the photo's small image, loaded once per run (from the server or the device).
     */
    public void showThumbnail(Photo photo, ImageView view) {
        String url = photo.getContent().getView().getSmall().getUrl();
        // The tag records which URL the view now shows, so a load that finishes after the view was
        // rebound to another photo does not overwrite it.
        view.setTag(url);
        // Shows the cached image at once, or clears the view with null while loading, so a
        // recycled cell does not keep the previous photo.
        view.setImageBitmap(thumbnails.get(url));
        // A URL already in the map, even with a null image from a failed load, starts no new load.
        // A second call made before the first load ends starts another thread.
        if (url == null || thumbnails.containsKey(url)) {
            return;
        }
        new Thread(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half the width and height, a quarter of the pixels.
            options.inSampleSize = 2;
            Bitmap bitmap = null;
            // A URL starting with "http" is opened over the network; anything else is read as a
            // local file path.
            try (InputStream in = url.startsWith("http") ? new URL(url).openStream() : new FileInputStream(url)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap loaded = bitmap;
            // Switches to the view's thread before touching the map and the view.
            view.post(() -> {
                thumbnails.put(url, loaded);
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(loaded);
                }
            });
        }).start();
    }

    /**
     * The server's answer to a posted report.
     */
    public static class ReportResult {
        public final int resultId;

        public ReportResult(int resultId) {
            this.resultId = resultId;
        }
    }
}
