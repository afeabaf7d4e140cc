package com.apps.ips.teachernotes3;

import android.app.Activity;
import android.graphics.pdf.PdfDocument;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints a laid-out WebView to the PDF file dir + relPath, one page per view height of its content,
 * then tells the callback whether the file was written.
 */
public class PdfExporter {

    public interface PdfExportCallback {
        void onSuccess(String path);

        void onError();
    }

    public static void export(Activity activity, WebView webView, File dir, String relPath, boolean flag, PdfExportCallback callback) {
        File file = new File(dir + relPath);
        file.getParentFile().mkdirs();
        int pageWidth = webView.getWidth();
        int pageHeight = webView.getHeight();
        int contentHeight = Math.max(pageHeight, (int) (webView.getContentHeight() * activity.getResources().getDisplayMetrics().density));

        PdfDocument document = new PdfDocument();
        for (int top = 0, pageNumber = 1; top < contentHeight; top += pageHeight, pageNumber++) {
            PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
            page.getCanvas().translate(0, -top);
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
