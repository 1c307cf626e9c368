/*
 * Exposes two Capacitor plugin methods to the web page. One hides or shows the system bars and
 * passes the new state to the hosting MainActivity. The other turns a mode string into an
 * orientation request. Both switch to the UI thread before touching the window or activity, and
 * they resolve or reject the call from there. applyFullscreen is static so MainActivity can reuse
 * it on create, resume and focus.
 */
package com.ralmemex.prkkaraoke.basic;

import android.content.pm.ActivityInfo;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DisplayMode")
public class DisplayModePlugin extends Plugin {
  @PluginMethod
  public void setFullscreen(PluginCall call) {
    // A missing "enabled" argument defaults to false, so a bare call shows the system bars.
    final boolean enabled = call.getBoolean("enabled", false);
    getActivity().runOnUiThread(() -> {
      try {
        applyFullscreen(getActivity().getWindow(), enabled);
        // The state is recorded in MainActivity so its resume and focus handlers reapply the same
        // mode later.
        if (getActivity() instanceof MainActivity) {
          ((MainActivity) getActivity()).setStageFullscreen(enabled);
        }
        call.resolve();
      } catch (Exception error) {
        call.reject("เปลี่ยนโหมดเต็มจอไม่ได้: " + error.getMessage());
      }
    });
  }

  static void applyFullscreen(Window window, boolean enabled) {
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
    if (enabled) {
      // With transient-by-swipe behaviour, a swipe from the screen edge shows the bars only
      // briefly.
      controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      controller.hide(WindowInsetsCompat.Type.systemBars());
    } else {
      controller.show(WindowInsetsCompat.Type.systemBars());
    }
  }

  @PluginMethod
  public void setOrientation(PluginCall call) {
    final String mode = call.getString("mode", "auto");
    final int orientation;
    // Any string other than portrait, landscape or auto is rejected before any UI-thread work is
    // queued.
    if (mode.equals("portrait")) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    } else if (mode.equals("landscape")) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    } else if (mode.equals("auto")) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    } else {
      call.reject("โหมดหน้าจอไม่ถูกต้อง");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        getActivity().setRequestedOrientation(orientation);
        call.resolve();
      } catch (Exception error) {
        call.reject("เปลี่ยนแนวจอไม่ได้: " + error.getMessage());
      }
    });
  }
}
