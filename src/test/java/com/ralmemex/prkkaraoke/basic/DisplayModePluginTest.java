/*
 * Drives the DisplayMode plugin through Page, the same way the web page does. It checks that
 * setFullscreen hides or shows the system bars, and that setOrientation turns each mode name into
 * the activity's requested orientation.
 */
package com.ralmemex.prkkaraoke.basic;

import static com.ralmemex.prkkaraoke.basic.MainActivityTest.barsHidden;
import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.view.WindowInsetsController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayModePluginTest {
  private final Page page = new Page();

  @Test
  public void setFullscreenHidesOrShowsTheBarsAndTheChoiceSurvivesResumeAndFocus() throws Exception {
    // The behaviour starts at the default, so the later check proves that setFullscreen itself
    // switched it to showing the bars transiently on a swipe.
    page.activity.getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
    assertTrue(page.call("DisplayMode", "setFullscreen", "{\"enabled\":true}").getBoolean("success"));
    assertTrue(barsHidden(page.activity));
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, page.activity.getWindow().getInsetsController().getSystemBarsBehavior());

    // Options with no enabled flag act as disabled, so the bars must come back.
    assertTrue(page.call("DisplayMode", "setFullscreen", "{}").getBoolean("success"));
    assertFalse(barsHidden(page.activity));
    // MainActivity hides the bars again on resume and on window focus (see MainActivityTest), so
    // these calls check that an explicit non-fullscreen choice is not overridden by that
    // re-hiding.
    page.activity.onPause();
    page.activity.onResume();
    page.activity.onWindowFocusChanged(true);
    assertFalse(barsHidden(page.activity));
  }

  @Test
  public void setOrientationMapsEachModeAndRejectsAnUnknownOne() throws Exception {
    // Each row pairs the options JSON with the expected orientation, written as a string; "{}"
    // with no mode must give FULL_USER.
    String[][] modes = {{"{\"mode\":\"portrait\"}", "" + ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
        {"{\"mode\":\"landscape\"}", "" + ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
        {"{}", "" + ActivityInfo.SCREEN_ORIENTATION_FULL_USER}};
    for (String[] mode : modes) {
      assertTrue(page.call("DisplayMode", "setOrientation", mode[0]).getBoolean("success"));
      assertEquals(mode[1], "" + page.activity.getRequestedOrientation());
    }
    // Sets a known portrait first, so the last assertion proves that the rejected "sideways" left
    // the orientation unchanged.
    page.call("DisplayMode", "setOrientation", "{\"mode\":\"portrait\"}");
    JSONObject answer = page.call("DisplayMode", "setOrientation", "{\"mode\":\"sideways\"}");
    assertFalse(answer.getBoolean("success"));
    assertEquals("โหมดหน้าจอไม่ถูกต้อง", answer.getJSONObject("error").getString("message"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, page.activity.getRequestedOrientation());
  }
}
