package com.mineto.androidmvp.stubs;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Fills the host side that Robolectric leaves empty: the media-info provider behind MediaPlayer
 * and the installed system WebView package. The metadata retriever stand-in is registered in
 * robolectric.properties; the picked folder comes from {@link FolderDocumentsProvider#serve}.
 */
public final class HostStandIns {
    private HostStandIns() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(WavFiles::mediaInfo);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
