/*
 * A non-cancellable dialog that, once shown, fetches the attachment on a worker thread and then
 * returns to the main thread to launch a viewer through a FileProvider URI. fetch returns local
 * paths directly. It downloads remote ones into a per-ticket cache folder through a .part file
 * that is renamed when complete, so a file under the final name is a finished download. If either
 * step fails, the spinner is replaced by a message and the dialog becomes cancellable.
 */
package com.zalrotia.sdk2.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import restmodule.models.ticket.attachment.Attachment;

/**
 * Shows progress while a claim's document is fetched, then opens it in an app for its MIME type
 * and closes. When the document can't be fetched or no app opens it, it says so and can be
 * cancelled.
 */
public class LoadDocumentDialog extends Dialog {

    private final Claims claim;
    private final Attachment attachment;

    public LoadDocumentDialog(Context context, Claims claim, Attachment attachment) {
        super(context);
        this.claim = claim;
        this.attachment = attachment;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lvg_load_document_dialog);
        // Back and outside taps cannot dismiss the dialog until open reports a failure.
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
        // fetch may use the network, so it runs off the main thread. The result is posted back
        // because the dialog's views and startActivity belong on the main thread.
        new Thread(() -> {
            File file;
            try {
                file = fetch(getContext(), claim, attachment);
            } catch (IOException e) {
                // Any IOException becomes null, which open shows as the failure message.
                file = null;
            }
            File fetched = file;
            new Handler(Looper.getMainLooper()).post(() -> open(fetched));
        }).start();
    }

    private void open(File file) {
        if (file != null) {
            // The file must lie in a folder shared by the configured FileProvider authority, or
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getContext(), CommonSingleton.getInstance().getLvgConf().getAuthority(), file);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, attachment.getMimeType())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getContext().startActivity(intent);
                // The dialog closes only once a viewer has started.
                dismiss();
                return;
            } catch (ActivityNotFoundException e) {
                // told below
            }
        }
        findViewById(R.id.load_document_progress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.load_document_text)).setText(R.string.document_failed);
        // From here on the user can close it.
        setCancelable(true);
    }

    /**
     * The attachment's file: a local attachment's own file, or a remote one downloaded into the
     * cache (documents/ticket id/), where a later call finds it again. Runs network I/O, so not on
     * the main thread.
     */
    public static File fetch(Context context, Claims claim, Attachment attachment) throws IOException {
        String url = attachment.getUrl();
        if (url == null) {
            throw new IOException("The document has no url");
        }
        // Anything not starting with "http" is taken as a local path and returned without checking
        // that it exists.
        if (!url.startsWith("http")) {
            return new File(url);
        }
        File dir = new File(context.getCacheDir(), "documents/" + claim.getTicketId());
        // Named after the URL's last path segment, so two documents of one ticket with the same
        // file name share one cache entry.
        File file = new File(dir, Uri.parse(url).getLastPathSegment());
        // A file already present is reused without any request.
        if (file.exists()) {
            return file;
        }
        // If mkdirs returns false while the folder is still missing, the folder could not be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 4xx and 5xx statuses fail before the body is read.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("Response code: " + connection.getResponseCode());
            }
            // Writes to a side file first, so an interrupted download never leaves a partial file
            // under the final name.
            File part = new File(dir, file.getName() + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // Stops when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("Can't store " + file);
            }
            return file;
        } finally {
            // Runs after success and after every throw, releasing the connection.
            connection.disconnect();
        }
    }
}
