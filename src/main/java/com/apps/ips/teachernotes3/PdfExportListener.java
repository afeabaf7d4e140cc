package com.apps.ips.teachernotes3;

import android.util.Log;

/**
 * Chains page exports. For example, with studentCount 3, pages 0 and 1 load the next page, and page 2
 * starts NoteExportTask.
 */
class PdfExportListener implements PdfExporter.PdfExportCallback{
    final PdfWebViewClient client;

    PdfExportListener(final PdfWebViewClient passedClient){
        //Holds the client whose page index and view are needed when an export finishes
        client = passedClient;
    }

    @Override
    public void onSuccess(final String exportedFilePath) {
        Log.e("TNotes", "sInt:" + client.pageIndex + " sTotal:" + client.logUI.studentCount);
        if (client.pageIndex < client.logUI.studentCount - 1) {
            client.logUI.loadPdfPage(client.pageIndex + 1, client.pageView);
        } else {
            client.logUI.new NoteExportTask().execute(new String[]{"hi", null, null});
        }
    }

    @Override
    public void onError() {
    }
}
