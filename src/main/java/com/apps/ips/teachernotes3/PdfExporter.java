/*
 * Renders a WebView page by page onto an Android PdfDocument and saves it. The width ratio gives
 * the canvas scale, the content height gives the page count, and each page draws the whole view
 * shifted up by one page height.
 */
package com.apps.ips.teachernotes3;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints a laid-out WebView to the PDF file dir + relPath, scaled to the width of A4 pages,
 * then tells the callback whether the file was written.
 */
public class PdfExporter {

    public interface PdfExportCallback {
        void onSuccess(String path);

        void onError();
    }

    /** An A4 page in PDF points; the callers lay the WebView out at about its proportions. */
    static final int PAGE_WIDTH = 595;
    static final int PAGE_HEIGHT = 842;

    public static void export(Activity activity, WebView webView, File dir, String relPath, boolean flag, PdfExportCallback callback) {
        File file = new File(dir + relPath);
        // The path is a plain string join, so relPath must start with a separator.
        file.getParentFile().mkdirs();
        // A view 1190 px wide gives scale 0.5; a width of 0 falls back to 1.
        float scale = webView.getWidth() > 0 ? (float) PAGE_WIDTH / webView.getWidth() : 1f;
        // Content height is in density-independent units, so it becomes view pixels, then points:
        // 2000 at density 2 is 4000 px, then 2000 pt, so 3 pages.
        float contentHeight = webView.getContentHeight() * activity.getResources().getDisplayMetrics().density * scale;
        int pageCount = Math.max(1, (int) Math.ceil(contentHeight / PAGE_HEIGHT));

        PdfDocument document = new PdfDocument();
        for (int i = 0; i < pageCount; i++) {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, i + 1).create());
            page.getCanvas().scale(scale, scale);
            page.getCanvas().translate(0, -i * PAGE_HEIGHT / scale);
            webView.draw(page.getCanvas());
            document.finishPage(page);
        }
        boolean written;
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
            written = true;
        } catch (IOException e) {
            written = false;
        }
        document.close();
        if (written) {
            callback.onSuccess(file.getPath());
        } else {
            callback.onError();
        }
    }
}
