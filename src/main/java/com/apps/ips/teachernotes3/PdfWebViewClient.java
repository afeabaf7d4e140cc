/*
 * Waits for a WebView page to finish loading, then uses PdfExporter to export it under a PDF
 * folder in the app's external files directory. PdfExportListener then loads page pageIndex + 1,
 * or, after the last student, starts NoteExportTask.
 */
package com.apps.ips.teachernotes3;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

class PdfWebViewClient extends WebViewClient{
    final LogUI logUI;
    final WebView webView;
    final String fileName;
    /**
     * Index of the page this client exports, which PdfExportListener reads to pick the next page.
     */
    final int pageIndex;
    final TextView pageView;

    PdfWebViewClient(final LogUI thisContext, final WebView originalView, final String exportFileName, final int pageNum, final TextView progressView){
        super();
        logUI = thisContext;
        webView = originalView;
        fileName = exportFileName;
        pageIndex = pageNum;
        pageView = progressView;

    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        //Let the WebView load every request itself
        return false;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        PdfExporter.export(logUI, webView, logUI.getExternalFilesDir(null), "/PDF/" + fileName, false, new PdfExportListener(this));
    }
}
