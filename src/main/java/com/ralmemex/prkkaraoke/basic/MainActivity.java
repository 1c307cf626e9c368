/*
 * Hosts the Capacitor web view, registers both native plugins, keeps the screen on and starts in
 * fullscreen. A back-press callback first asks the page's PRKBack function whether it handled the
 * press, and moves the task to the background if it did not. stageFullscreen holds the last mode
 * set through DisplayModePlugin and is reapplied on resume and when focus returns.
 */
package com.ralmemex.prkkaraoke.basic;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private OnBackPressedCallback stageBack;
  /**
   * Starts true to match the fullscreen applied in onCreate.
   */
  private boolean stageFullscreen = true;

  public void setStageFullscreen(boolean enabled) {
    stageFullscreen = enabled;
    if (stageBack != null) stageBack.setEnabled(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, where the Capacitor bridge is built.
    registerPlugin(NcnLibraryPlugin.class);
    registerPlugin(DisplayModePlugin.class);
    super.onCreate(savedInstanceState);
    stageBack = new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        getBridge().getWebView().evaluateJavascript("window.PRKBack ? window.PRKBack() : false", value -> {
          // evaluateJavascript returns a JSON string, so only a literal true counts as handled.
          // false, undefined or a missing PRKBack moves the app to the background instead of
          // finishing the activity.
          if (!"true".equals(value)) moveTaskToBack(true);
        });
      }
    };
    getOnBackPressedDispatcher().addCallback(this, stageBack);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    DisplayModePlugin.applyFullscreen(getWindow(), true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // System bars can come back while paused or after losing focus, so the page's fullscreen state
    // is reapplied on resume and whenever focus returns.
    DisplayModePlugin.applyFullscreen(getWindow(), stageFullscreen);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) DisplayModePlugin.applyFullscreen(getWindow(), stageFullscreen);
  }
}
