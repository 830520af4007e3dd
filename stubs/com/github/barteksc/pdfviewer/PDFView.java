// Stand-in for AndroidPdfViewer (not served here): a view that opens a PDF file, shows its name and page count, and reports load errors.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders no page: load() reads the file and shows its name and number of pages, or calls the error
 * listener when it can't be read or does not start with "%PDF".
 */
public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {

        private final File file;
        private OnErrorListener onErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * defaultPage, enableAnnotationRendering and scrollHandle are ignored here, while
         * AndroidPdfViewer applies them when it renders.
         */
        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        /**
         * This stub reads and checks the file on the calling thread and draws no page;
         * AndroidPdfViewer decodes the document in the background with Pdfium and renders its
         * pages.
         */
        public void load() {
            try {
                String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                if (!pdf.startsWith("%PDF")) {
                    throw new IOException("File is not a PDF: " + file);
                }
                Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf);
                int pages = 0;
                while (page.find()) {
                    pages++;
                }
                setText(file.getName() + " · " + pages + (pages == 1 ? " page" : " pages"));
            } catch (IOException e) {
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
            }
        }
    }
}
