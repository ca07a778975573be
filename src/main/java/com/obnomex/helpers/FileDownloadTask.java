/*
 * Upload task, built ready to send: it posts one file as a multipart part and reports back through
 * an optional listener.
 */
package com.obnomex.helpers;

import android.content.Context;

import com.obnomex.sparks.models.ApiResponse;

import java.io.File;

/**
 * Sends a photo file to the URL (POST, multipart field "photo"), then calls the completion
 * listener whatever the answer.
 */
public class FileDownloadTask extends HttpRequestTask {

    public interface CompletionListener {
        void onComplete();
    }

    private CompletionListener completionListener;

    public FileDownloadTask(Context context, File file, String url) {
        // Signed like the app's other requests, so the server knows who sends the photo.
        AppUtils.prepareRequest(this, context, null);
        setUrl(url);
        setMethod("POST");
        // Only the path is stored; the file is read when the request runs.
        addFilePart("photo", file.getAbsolutePath());
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    protected void onResponse(ApiResponse response) {
        // Fires for every outcome, including a null response after a network failure; the listener
        // receives no result.
        if (completionListener != null) {
            completionListener.onComplete();
        }
    }
}
