/*
 * Drives the bridge under Robolectric the way the page would: send passes the bridge the page's
 * JSON message. The bridge answers by having the WebView evaluate a script, which Robolectric only
 * records, so pump runs the main looper one task at a time. After each task, pump parses any newly
 * recorded script into got. answer and events then search got, and until repeats pump with 5 ms
 * sleeps so work on other threads can post back.
 */
package be.solnevik.assistent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the page's part under Robolectric, where no JavaScript runs: starts MainActivity, hands ops
 * to the bridge that it registered with the WebView, and reads what the WebView was asked to run.
 */
final class Page {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final Bridge bridge;
  /** What the page got, in order: {"answer", id, text} or {"event", name, text}. */
  final List<String[]> got = new ArrayList<>();
  private String lastScript;
  /**
   * Ids count up from "1", so they never clash with the empty id under which a message without an
   * id is answered.
   */
  private int next;

  Page(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // MainActivity passes the WebView itself to setContentView, so it is the first child of the
    // content frame.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // The bridge is taken from the WebView's registered interfaces, so it is the same object the
    // activity holds.
    bridge = (Bridge) shadowOf(web).getJavascriptInterface("Android");
  }

  Page() {
    this(null);
  }

  /** Runs what waits on the main thread, noting each script that the WebView is given. */
  void pump() {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // A script evaluated before any task runs is picked up here.
    note();
    while (!looper.isIdle()) {
      looper.runOneTask();
      note();
    }
  }

  private void note() {
    String script = shadowOf(web).getLastEvaluatedJavascript();
    // Only the last evaluated script is visible, so a script counts as new when it is not the same
    // object as the last one; if one task evaluates two scripts, only the second is seen.
    if (script == null || script == lastScript) return;
    lastScript = script;
    try {
      // For window.__nativeEvent("shared","{...}") the text between the first "(" and the final
      // ")" becomes ["shared","{...}"]: name or id, then text.
      JSONArray a = new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.length() - 1) + "]");
      got.add(new String[] { script.startsWith("window.__nativeEvent(") ? "event" : "answer", a.getString(0), a.getString(1) });
    } catch (Exception e) {
      throw new AssertionError("not a call of the page: " + script, e);
    }
  }

  /** Runs the main thread until done holds, for up to ms. */
  void until(BooleanSupplier done, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (true) {
      pump();
      if (done.getAsBoolean()) return;
      // The time check comes after pump and done, so done is tried at least once even when ms is
      // 0.
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(5);
    }
  }

  /** Hands the bridge one message as the page sends it, and returns its id. */
  String send(String op, JSONObject args) throws Exception {
    String id = String.valueOf(++next);
    bridge.call(new JSONObject().put("id", id).put("op", op).put("args", args).toString());
    return id;
  }

  JSONObject call(String op, JSONObject args) throws Exception {
    return answer(send(op, args), 20_000);
  }

  JSONObject call(String op) throws Exception {
    return call(op, new JSONObject());
  }

  /** Waits up to ms for the answer to id. */
  JSONObject answer(String id, long ms) throws Exception {
    until(() -> find(id) != null, ms);
    return new JSONObject(find(id));
  }

  private String find(String id) {
    for (String[] g : got) if ("answer".equals(g[0]) && g[1].equals(id)) return g[2];
    return null;
  }

  /** The texts of the events of this name that the page got so far. */
  List<String> events(String name) {
    // Pumps first, so events posted since the last call are counted.
    pump();
    List<String> out = new ArrayList<>();
    for (String[] g : got) if ("event".equals(g[0]) && g[1].equals(name)) out.add(g[2]);
    return out;
  }
}
