/*
 * Calls go out as JSON to Capacitor's androidBridge, each with a counting callback id. Answers
 * come back as window.Capacitor.fromNative(...) scripts that Capacitor evaluates in the WebView.
 * runMainLooper catches each such script while running main-thread tasks one at a time, and answer
 * and answers then pick the collected replies by callbackId. Answers are only gathered while the
 * looper runs, so every read goes through runMainLooper first.
 */
package com.ralmemex.prkkaraoke.basic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Plays the web page's part: starts MainActivity, sends calls through Capacitor's "androidBridge" and reads its answers. */
final class Page {
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  final WebView webView = activity.getBridge().getWebView();
  private final MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  private final List<JSONObject> answers = new ArrayList<>();
  private String lastScript;
  /**
   * Ids start at "1" and are unique within one Page.
   */
  private int callbacks;

  /** Sends a call exactly as the page does and returns its callback id. */
  String send(String plugin, String method, String options) {
    String id = String.valueOf(++callbacks);
    // options is inserted raw, so it must already be JSON object text.
    bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(send(plugin, method, options));
  }

  /** Waits for the first answer to a call: {success, data} or {success:false, error:{message}}. */
  JSONObject answer(String id) throws Exception {
    // Polls for up to 20 s, every 5 ms, and returns only the first answer, which suits calls that
    // answer once.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      List<JSONObject> found = answers(id);
      if (!found.isEmpty()) return found.get(0);
    }
    throw new AssertionError("no answer to call " + id);
  }

  /** Every answer to a call that has reached the page so far; a listener gets one for each event. */
  List<JSONObject> answers(String id) throws Exception {
    runMainLooper();
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject answer : answers) if (answer.getString("callbackId").equals(id)) found.add(answer);
    return found;
  }

  /** Runs what other threads posted to the main thread, keeping each answer the WebView was handed. */
  void runMainLooper() throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    while (!main.isIdle()) {
      main.runOneTask();
      // Only the last evaluated script is kept, so it is read after every single task; running the
      // queue all at once would lose every answer but the last.
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // The comparison is by reference, so a script still last after a task that evaluated nothing
      // is not taken twice.
      if (script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
        // 28 is the length of "window.Capacitor.fromNative(", and dropping the last character
        // removes the closing parenthesis, leaving the answer's JSON.
        answers.add(new JSONObject(script.substring(28, script.length() - 1)));
      }
      lastScript = script;
    }
  }
}
