/*
 * Gives Capacitor's Bridge a fixed WebView package and a ServiceWorkerController whose settings
 * are null and which ignores the client.
 */
package com.ralmemex.prkkaraoke.basic;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView, which Robolectric lacks: Capacitor's Bridge asks WebView for the
 * installed WebView package and ServiceWorkerController for its instance. Here the package is a
 * Chrome WebView 120 and the controller does nothing. Both shadows are listed in
 * robolectric.properties.
 */
public final class WebViewStandIn {
  private WebViewStandIn() {}

  @Implements(WebView.class)
  public static class InstalledWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
      PackageInfo info = new PackageInfo();
      info.packageName = "com.google.android.webview";
      info.versionName = "120.0.0";
      return info;
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
