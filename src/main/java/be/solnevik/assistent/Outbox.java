/*
 * Keeps a queue of requests for the computer in Vault: a JSON list of items, plus one request
 * entry and one answer entry per id. Every change to the list or the contact record happens under
 * LOCK. add stores a request and wakes the worker; sync sends due items, sealed with label "q", to
 * the toComputer topic and then polls the toPhone topic. Messages there open with label "a", and
 * "done" answers mark their item "verwerkt" or "fout". Items start as "bewaard", become
 * "verzonden" once posted, and are posted again when due says so. prune trims finished items,
 * while schedule, later and stop manage the WorkManager jobs that run OutboxWorker.
 */
package be.solnevik.assistent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queue of requests for the computer. Each is sent sealed through the mailbox and kept
 * until its answer arrives; photo requests are resent sooner than text ones.
 */
final class Outbox {
  private Outbox() {}

  /**
   * Holds the JSON array of items; each has "id" and gains status, error, sentAt, tries, doneAt as
   * they are set, while due, done and prune also read hasPhoto and kind.
   */
  static final String LIST = "s:outbox";
  static final String REQ = "s:outbox-req:";   // the request, kept until done
  static final String RES = "s:outbox-res:";   // the answer, kept until forgotten or pruned
  /**
   * CONTACT holds {at, via}; CURSOR holds the last mailbox event id, so polling resumes after it.
   */
  static final String CONTACT = "s:outbox-contact";
  static final String CURSOR = "s:outbox-cursor";

  private static final int MAX_ITEMS = 300;
  private static final int MAX_RESULT = 60_000;
  private static final long PHOTO_AGAIN = 2 * 3_600_000L;   // resend a photo request after this
  private static final long TEXT_AGAIN = 10 * 3_600_000L;
  private static final long KEEP_DONE = 7 * 86_400_000L;

  /**
   * Each method opens its own Vault, so this static lock is what serializes read-modify-write of
   * LIST and CONTACT across threads.
   */
  private static final Object LOCK = new Object();
  private static final Object SENDING = new Object();        // one sender at a time

  /**
   * A missing list reads as an empty array.
   */
  private static JSONArray items(Vault v) throws Exception {
    String s = v.get(LIST);
    return s == null ? new JSONArray() : new JSONArray(s);
  }

  /**
   * Returns the live object inside a, so edits to it reach a before a is written back.
   */
  private static JSONObject find(JSONArray a, String id) throws Exception {
    for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).optString("id"))) return a.getJSONObject(i);
    return null;
  }

  static JSONObject state(Context ctx) throws Exception {
    Vault v = new Vault(ctx);
    synchronized (LOCK) {
      String c = v.get(CONTACT);
      return new JSONObject()
          .put("items", items(v))
          .put("contact", c == null ? JSONObject.NULL : new JSONObject(c));
    }
  }

  /**
   * A duplicate id returns early: the stored request is not overwritten and no work is scheduled.
   */
  static void add(Context ctx, JSONObject item, JSONObject request) throws Exception {
    Vault v = new Vault(ctx);
    synchronized (LOCK) {
      JSONArray a = items(v);
      String id = item.getString("id");
      if (find(a, id) != null) return;
      v.put(REQ + id, request.toString());
      a.put(item);
      v.put(LIST, a.toString());
    }
    // Scheduling runs outside LOCK, so WorkManager calls never hold up other queue users.
    schedule(ctx, true);
  }

  /**
   * A non-zero at marks a send: it stamps sentAt and adds one to tries, whereas retry passes 0 and
   * leaves both unchanged.
   */
  static void mark(Context ctx, String id, String status, String error, long at) throws Exception {
    Vault v = new Vault(ctx);
    synchronized (LOCK) {
      JSONArray a = items(v);
      JSONObject it = find(a, id);
      if (it == null) return;
      it.put("status", status);
      // A null error becomes "", and longer errors are cut to 200 characters.
      it.put("error", error == null ? "" : (error.length() > 200 ? error.substring(0, 200) : error));
      if (at > 0) { it.put("sentAt", at); it.put("tries", it.optInt("tries") + 1); }
      if ("verwerkt".equals(status)) {
        it.put("doneAt", System.currentTimeMillis());
        // Removing the request means send skips this id even if its status later changes.
        v.delete(REQ + id);                    // the request is no longer needed
      }
      v.put(LIST, a.toString());
    }
  }

  static void result(Context ctx, String id, String json) throws Exception {
    // A null answer, or one longer than 60,000 characters, is not stored, although the item is
    // still marked finished.
    if (json != null && json.length() <= MAX_RESULT) new Vault(ctx).put(RES + id, json);
  }

  static String resultOf(Context ctx, String id) throws Exception {
    return new Vault(ctx).get(RES + id);
  }

  static void retry(Context ctx, String id) throws Exception {
    // "bewaard" is always due, so the immediate run sends the item again.
    mark(ctx, id, "bewaard", "", 0);
    schedule(ctx, true);
  }

  /**
   * Removes the item and both of its entries; an unknown id leaves the list unchanged.
   */
  static void forget(Context ctx, String id) throws Exception {
    Vault v = new Vault(ctx);
    synchronized (LOCK) {
      JSONArray a = items(v), b = new JSONArray();
      for (int i = 0; i < a.length(); i++) if (!id.equals(a.getJSONObject(i).optString("id"))) b.put(a.getJSONObject(i));
      v.put(LIST, b.toString());
      v.delete(REQ + id);
      v.delete(RES + id);
    }
  }

  /** Records the latest time the computer was heard from, and how. */
  static void contact(Context ctx, String via, long at) throws Exception {
    Vault v = new Vault(ctx);
    synchronized (LOCK) {
      String s = v.get(CONTACT);
      // Only a strictly newer time replaces the record: with 1000 stored, 900 or 1000 is ignored.
      if (s != null && new JSONObject(s).optLong("at") >= at) return;
      v.put(CONTACT, new JSONObject().put("at", at).put("via", via).toString());
    }
  }

  /**
   * A "verzonden" item is due after 7,200,000 ms with a photo, otherwise 36,000,000 ms; a text
   * sent 3 hours ago is not due, but a photo is.
   */
  static boolean due(JSONObject it, long now) {
    String s = it.optString("status");
    if ("bewaard".equals(s)) return true;
    // "verwerkt", "fout" and any other status are never resent.
    if (!"verzonden".equals(s)) return false;
    long since = now - it.optLong("sentAt");
    return since > (it.optBoolean("hasPhoto") ? PHOTO_AGAIN : TEXT_AGAIN);
  }

  /** Send what's due, then read answers until none are on the way or the wait is over. */
  static JSONObject sync(Context ctx, long waitMs) throws Exception {
    // Without mailbox credentials nothing is sent or read, but the queue is still pruned and its
    // state returned.
    Vault v = new Vault(ctx);
    String credsJson = v.get("creds");
    JSONObject mailbox = credsJson == null ? null : new JSONObject(credsJson).optJSONObject("mailbox");
    if (mailbox != null) {
      send(ctx, v, mailbox);
      long until = System.currentTimeMillis() + waitMs;
      // Reads at least once, even when waitMs is 0, then polls every 2.5 s while anything is still
      // "verzonden".
      while (true) {
        read(ctx, v, mailbox);
        if (System.currentTimeMillis() >= until || !anyOnTheWay(v)) break;
        Thread.sleep(2500);
      }
    }
    prune(v);
    return state(ctx);
  }

  private static boolean anyOnTheWay(Vault v) throws Exception {
    synchronized (LOCK) {
      JSONArray a = items(v);
      for (int i = 0; i < a.length(); i++) if ("verzonden".equals(a.getJSONObject(i).optString("status"))) return true;
    }
    return false;
  }

  private static void send(Context ctx, Vault v, JSONObject mailbox) throws Exception {
    // One at a time, so the same envelope is not sent twice by concurrent callers.
    synchronized (SENDING) {
    String key = mailbox.getString("key"), base = mailbox.getString("base");
    JSONArray a;
    // Takes a snapshot under LOCK and does the network work outside it; mark re-reads the list, so
    // changes made meanwhile are kept.
    synchronized (LOCK) { a = items(v); }
    long now = System.currentTimeMillis();
    for (int i = 0; i < a.length(); i++) {
      JSONObject it = a.getJSONObject(i);
      if (!due(it, now)) continue;
      String id = it.getString("id");
      String reqJson = v.get(REQ + id);
      // An item whose request is gone is skipped.
      if (reqJson == null) continue;
      JSONObject req = new JSONObject(reqJson);
      // at is in seconds with a fractional part; a missing body is sent as an empty object.
      JSONObject env = new JSONObject()
          .put("id", id).put("at", now / 1000.0)
          .put("method", req.getString("method"))
          .put("path", req.getString("path"))
          .put("body", req.optJSONObject("body") == null ? new JSONObject() : req.getJSONObject("body"))
          .put("follow", req.optBoolean("follow"))
          .put("outbox", true);
      boolean ok = post(base + "/" + MailboxCrypto.toComputer(key),
          MailboxCrypto.seal(key, "q", env.toString()));
      // A failed post leaves the status as it was, so the item is due again on the next send.
      if (ok) mark(ctx, id, "verzonden", "", now);
    }
    }
  }

  private static boolean post(String url, String body) {
    // ASCII encoding is enough because sealed text is only "v1." plus base64url characters.
    byte[] data = body.getBytes(StandardCharsets.US_ASCII);
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(12000);
      c.setReadTimeout(90000);
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      if (data.length > 3800) c.setRequestProperty("X-Filename", "m.txt");
      try (OutputStream o = c.getOutputStream()) { o.write(data); }
      // Any 2xx status counts as delivered; an IOException counts as not delivered.
      return c.getResponseCode() >= 200 && c.getResponseCode() < 300;
    } catch (IOException e) {
      return false;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /** Read the answers that are waiting, then hang up. */
  private static void read(Context ctx, Vault v, JSONObject mailbox) throws Exception {
    String key = mailbox.getString("key"), base = mailbox.getString("base");
    String since = v.get(CURSOR);
    // Accepts a stored cursor only as 1 to 20 URL-safe characters; anything else falls back to
    // "12h".
    if (since == null || !since.matches("[A-Za-z0-9_-]{1,20}")) since = "12h";
    String url = base + "/" + MailboxCrypto.toPhone(key) + "/json?poll=1&since=" + since;
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setConnectTimeout(12000);
      c.setReadTimeout(30000);
      // A non-200 reply returns without moving the cursor.
      if (c.getResponseCode() != 200) return;
      BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
      String line, newSince = since;
      while ((line = r.readLine()) != null) {
        JSONObject ev;
        // Each line is one JSON event; lines that do not parse are skipped.
        try { ev = new JSONObject(line); } catch (Exception e) { continue; }
        if (!"message".equals(ev.optString("event"))) continue;
        // The cursor moves past every message event, including ones that fail to open, so they are
        // not fetched again.
        newSince = ev.optString("id", newSince);
        JSONObject att = ev.optJSONObject("attachment");
        // Content carried as an attachment is downloaded; fetch returns "" on failure, which open
        // rejects.
        String ct = att != null ? fetch(att.optString("url"), base) : ev.optString("message");
        String json = MailboxCrypto.open(key, "a", ct);
        if (json == null) continue;          // not ours, or unreadable
        // Event time is in seconds and is turned into milliseconds; a missing time counts as now.
        contact(ctx, "internet", ev.optLong("time", System.currentTimeMillis() / 1000L) * 1000L);
        JSONObject msg = new JSONObject(json);
        if ("done".equals(msg.optString("kind"))) done(ctx, v, msg);
      }
      // The cursor is saved only after the stream ends, so an IOException mid-stream leaves it
      // unchanged and those events are read again.
      if (!newSince.equals(since)) v.put(CURSOR, newSince);
    } catch (IOException e) {
      // Quiet: the items stay in the outbox and are read again next time.
    } finally {
      c.disconnect();
    }
  }

  private static void done(Context ctx, Vault v, JSONObject msg) throws Exception {
    String id = msg.optString("id");
    JSONObject it;
    synchronized (LOCK) {
    it = find(items(v), id);
    // Unknown or finished ids are skipped, and the check and the marks share LOCK, so a repeated
    // answer, even one that two runs read at once, neither overwrites nor notifies twice.
    if (it == null || "verwerkt".equals(it.optString("status"))) return;
    JSONObject j = msg.optJSONObject("json");
    // Success needs status 200, a json object and json.ok true; result and mark take LOCK again,
    // which Java monitors allow for the same thread.
    if (msg.optInt("status") == 200 && j != null && j.optBoolean("ok")) {
      result(ctx, id, j.toString());
      mark(ctx, id, "verwerkt", "", 0);
      if ("question".equals(it.optString("kind"))) notifyAnswer(ctx, j);
    } else {
      // Otherwise the item becomes "fout" with json.error.message as its error, or "" when either
      // is missing.
      mark(ctx, id, "fout", j == null ? "" : j.optJSONObject("error") == null ? "" : j.optJSONObject("error").optString("message"), 0);
    }
    }
  }

  private static String fetch(String url, String base) {
    // Only URLs under the mailbox base are fetched; any other URL yields "".
    if (url == null || !url.startsWith(base + "/")) return "";
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(12000);
      c.setReadTimeout(60000);
      if (c.getResponseCode() != 200) return "";
      InputStream in = c.getInputStream();
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[16384]; int n;
      while ((n = in.read(buf)) > 0 && bos.size() < 8_000_000) bos.write(buf, 0, n);
      return bos.toString("UTF-8");
    } catch (IOException e) {
      return "";
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private static void prune(Vault v) throws Exception {
    synchronized (LOCK) {
      JSONArray a = items(v), b = new JSONArray();
      long now = System.currentTimeMillis();
      // With 320 items, skip is 20, so finished items among the first 20 are removed; unfinished
      // items stay even beyond 300.
      int skip = Math.max(0, a.length() - MAX_ITEMS);
      for (int i = 0; i < a.length(); i++) {
        JSONObject it = a.getJSONObject(i);
        // A finished item without doneAt counts as done now, so it is never too old.
        boolean old = "verwerkt".equals(it.optString("status")) && now - it.optLong("doneAt", now) > KEEP_DONE;
        boolean cut = i < skip && "verwerkt".equals(it.optString("status"));
        if (old || cut) { v.delete(RES + it.optString("id")); continue; }
        b.put(it);
      }
      // Writes only when something was removed.
      if (b.length() != a.length()) v.put(LIST, b.toString());
    }
  }

  /** Anything the phone owes: the worker stays alive. The period is the floor Android permits. */
  static void schedule(Context ctx, boolean now) {
    // KEEP leaves a running periodic job and its timing alone; REPLACE swaps out any pending
    // "outbox-now" job, so repeated calls leave one pending run at most.
    Constraints c = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    WorkManager wm = WorkManager.getInstance(ctx);
    PeriodicWorkRequest pw = new PeriodicWorkRequest.Builder(OutboxWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(c).build();
    wm.enqueueUniquePeriodicWork("outbox-every", ExistingPeriodicWorkPolicy.KEEP, pw);
    if (now) wm.enqueueUniqueWork("outbox-now", ExistingWorkPolicy.REPLACE,
        new OneTimeWorkRequest.Builder(OutboxWorker.class).setConstraints(c).build());
  }

  /** Shows the answer to a question as a notification. */
  private static void notifyAnswer(Context ctx, JSONObject res) {
    try {
      // On Android 13 and later, a missing notification permission returns quietly; any other
      // failure is swallowed, so done is never interrupted.
      if (Build.VERSION.SDK_INT >= 33
          && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) return;
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.createNotificationChannel(
          new NotificationChannel("answers", "Antwoorden", NotificationManager.IMPORTANCE_DEFAULT));
      JSONObject job = res.optJSONObject("job");
      JSONObject r = job == null ? null : job.optJSONObject("result");
      // Uses job.result.say, then job.result.message; empty text shows a placeholder line instead.
      String text = r == null ? "" : r.optString("say", r.optString("message", ""));
      if (text.length() > 300) text = text.substring(0, 300) + "…";
      PendingIntent open = PendingIntent.getActivity(ctx, 0,
          new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          PendingIntent.FLAG_IMMUTABLE);
      Notification n = new NotificationCompat.Builder(ctx, "answers")
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle("Je antwoord is klaar")
          .setContentText(text.isEmpty() ? "Open de app om het te lezen." : text)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
          .setContentIntent(open).setAutoCancel(true).build();
      // Takes the notification id from the clock, masked to a non-negative int, so answers at
      // different milliseconds do not replace each other.
      nm.notify((int) (System.currentTimeMillis() & 0x7fffffff), n);
    } catch (Exception ignored) {}
  }

  static void later(Context ctx, long seconds) {
    Constraints c = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    // APPEND_OR_REPLACE chains the delayed run after any "outbox-later" work already pending.
    WorkManager.getInstance(ctx).enqueueUniqueWork("outbox-later",
        ExistingWorkPolicy.APPEND_OR_REPLACE,
        new OneTimeWorkRequest.Builder(OutboxWorker.class)
            .setInitialDelay(seconds, TimeUnit.SECONDS).setConstraints(c).build());
  }

  static void stop(Context ctx) {
    // Cancels only the periodic job; pending one-time runs still execute.
    WorkManager.getInstance(ctx).cancelUniqueWork("outbox-every");
  }

  /** What still needs the phone, and whether a send is in flight right now. */
  static int[] waiting(JSONObject state) throws Exception {
    // Returns {wait, flight}: wait counts "bewaard" and "verzonden" items, and flight counts
    // "verzonden" items sent within 10 minutes, so one item sent 5 minutes ago gives {1, 1}.
    JSONArray a = state.getJSONArray("items");
    long now = System.currentTimeMillis();
    int wait = 0, flight = 0;
    for (int i = 0; i < a.length(); i++) {
      JSONObject it = a.getJSONObject(i);
      String s = it.optString("status");
      if ("bewaard".equals(s) || "verzonden".equals(s)) wait++;
      if ("verzonden".equals(s) && now - it.optLong("sentAt") < 10 * 60_000L) flight++;
    }
    return new int[]{ wait, flight };
  }
}
