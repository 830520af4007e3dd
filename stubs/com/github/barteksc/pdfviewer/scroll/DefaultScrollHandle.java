// Stand-in for AndroidPdfViewer (not served here): the default scroll handle (draws nothing here).
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle implements ScrollHandle {

    /**
     * Empty here, unlike the library's handle, which is a view that draws itself.
     */
    public DefaultScrollHandle(Context context) {
    }
}
