/*
 * WebChromeClient that delegates full-screen video views, the video poster and progress view, and
 * file-chooser requests to one callback object given at construction. Each overridden hook passes
 * its arguments straight through, so the callback carries all the behaviour.
 */
package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Nullable;

/**
 * Hands a web view's full-screen video and file uploads to its callback.
 */
public class DefaultChromeClient extends WebChromeClient {

    public interface WebChromeDefaultSupportCallback {
        @Nullable
        View getVideoLoadingProgressView();

        @Nullable
        Bitmap getDefaultVideoPoster();

        /**
         * The callback keeps customViewCallback and calls its onCustomViewHidden when it leaves
         * full screen on its own.
         */
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();

        /** The callback must answer uploadMessage exactly once, with null when nothing was picked. */
        void onPickFileRequested(ValueCallback<Uri[]> uploadMessage, String[] acceptTypes);
    }

    private final WebChromeDefaultSupportCallback callback;

    public DefaultChromeClient(WebChromeDefaultSupportCallback callback) {
        this.callback = callback;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return callback.getVideoLoadingProgressView();
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return callback.getDefaultVideoPoster();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        callback.onShowCustomView(view, customViewCallback);
    }

    @Override
    public void onHideCustomView() {
        callback.onHideCustomView();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only the accepted MIME types are passed on; the other chooser parameters are not.
        callback.onPickFileRequested(filePathCallback, fileChooserParams.getAcceptTypes());
        // Returning true tells WebView that the app will answer filePathCallback; the callback's
        // contract requires exactly one answer.
        return true;
    }
}
