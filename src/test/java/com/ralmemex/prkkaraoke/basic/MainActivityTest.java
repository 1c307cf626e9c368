package com.ralmemex.prkkaraoke.basic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * True only when neither status nor navigation bars are among the requested visible types; if
   * only the status bars are hidden, the navigation bit stays set and the result is false.
   */
  static boolean barsHidden(MainActivity activity) {
    int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == 0;
  }

  @Test
  public void startsTheBridgeWithBothPluginsFullscreenWithTheScreenKeptOn() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertNotNull(activity.getBridge().getPlugin("NcnLibrary"));
    assertNotNull(activity.getBridge().getPlugin("DisplayMode"));
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertTrue(barsHidden(activity));

    WindowInsetsController bars = activity.getWindow().getInsetsController();
    // Shows the bars by hand, as a swipe would, so that re-hiding on resume and on focus can be
    // observed.
    bars.show(WindowInsets.Type.systemBars());
    controller.pause().resume();
    assertTrue(barsHidden(activity));
    bars.show(WindowInsets.Type.systemBars());
    activity.onWindowFocusChanged(true);
    assertTrue(barsHidden(activity));
  }

  @Test
  public void backAsksThePageFirstAndOnlyALiteralTrueKeepsTheAppInFront() {
    MainActivity kept = Robolectric.buildActivity(MainActivity.class).setup().get();
    kept.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("window.PRKBack ? window.PRKBack() : false", shadowOf(kept.getBridge().getWebView()).getLastEvaluatedJavascript());
    // Feeds the page's reply to the evaluateJavascript callback; a result of "true" keeps the task
    // in front.
    shadowOf(kept.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(kept).isTaskMovedToBack());

    MainActivity moved = Robolectric.buildActivity(MainActivity.class).setup().get();
    moved.getOnBackPressedDispatcher().onBackPressed();
    // "false", like anything other than "true", moves the task to the back without finishing the
    // activity.
    shadowOf(moved.getBridge().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(moved).isTaskMovedToBack());
    assertFalse(moved.isFinishing());
  }
}
