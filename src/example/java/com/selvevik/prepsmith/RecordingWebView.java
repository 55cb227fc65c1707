/*
 * A Robolectric shadow for WebView that appends each URL passed to loadUrl to a public list before
 * the normal shadow behaviour runs. Host reads that list to report page loads and javascript:
 * calls in order.
 */
package com.selvevik.prepsmith;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, keeping every URL the app loads into it: the page sees each
 * javascript: call in turn.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> urls = new ArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Recorded before the superclass call, so the URL is kept even if that call throws.
        urls.add(url);
        super.loadUrl(url);
    }
}
