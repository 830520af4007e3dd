// Stand-in for AndroidPdfViewer (not served here): the scroll handle of a PDFView (a type only).
package com.github.barteksc.pdfviewer.scroll;

/**
 * No methods here, unlike the library's interface, which declares the handle's layout and scroll
 * callbacks.
 */
public interface ScrollHandle {
}
