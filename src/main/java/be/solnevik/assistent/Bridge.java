/*
 * Connects a WebView page to native Android services. The page calls call() with a JSON message
 * holding id, op and args. A worker thread parses it and run() dispatches it to one of several
 * handlers: paired credentials, page storage, the outbox, allowlisted HTTPS requests, a pinned
 * connection to "the computer", a mailbox relay, speech output, dictation, QR scanning, photos and
 * shared text. Each answer goes back through reply() or fail(), which post a window.__native call
 * on the main thread. Unrequested news goes through window.__nativeEvent. The hosting activity
 * must forward share intents, permission results and activity results to shareFrom, onPermission
 * and onActivity, and call close() at the end.
 */
package be.solnevik.assistent;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Bridge {
  /**
   * Vault key for the pairing JSON. savePairing writes it, creds() reads it, and "unpair" wipes it
   * together with the rest of the vault.
   */
  private static final String CREDS = "creds";

  private final Activity act;
  private final WebView web;
  private final Vault vault;
  private final SharedPreferences prefs;
  /**
   * Every WebView call, permission request, activity start, speech engine call and recognizer call
   * is posted through this handler, because those objects belong to the main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Each bridge call gets its own pooled thread, so a mailboxWait blocked on a long read does not
   * hold up other calls.
   */
  private final ExecutorService work = Executors.newCachedThreadPool();
  /**
   * Work that arrived before the speech engine reported its init status. It is drained once by the
   * init callback and only touched on the main thread.
   */
  private final List<Runnable> afterTts = new ArrayList<>();

  private TextToSpeech tts;
  /**
   * True only if the engine reported SUCCESS. ttsReported turns true on any report, so callers can
   * tell "still starting" from "failed".
   */
  private boolean ttsReady;
  private boolean ttsReported;
  private SpeechRecognizer rec;
  private JSONArray listenNames;
  /**
   * Id of the speak request still waiting for its utterance to end. finishSpeak answers it.
   */
  private String speakId;
  /**
   * Id of the listen request the current recognizer will answer. heard() clears it, so later
   * callbacks are dropped.
   */
  private String listenId;
  /**
   * Listen request parked while the microphone permission dialog (request code 11) is open.
   */
  private String micWaitId;
  /**
   * Notification permission request parked while its dialog (request code 13) is open.
   */
  private String notifyId;
  /**
   * Photo request and its temp file, parked while the camera activity (request code 12) runs.
   */
  private String photoId;
  private File photoFile;
  /**
   * Last shared text and subject. They are set on the main thread by shareFrom and taken once on a
   * worker thread by takeShared, so both sides lock on this.
   */
  private String sharedText;
  private String sharedSubject;

  /**
   * Returns the hosts that the generic http branch accepts. The credentials' own "sites" array
   * wins; otherwise the product "integrales" gets two built-in hosts, and any other product gets
   * an empty list, which makes the generic branch refuse everything.
   */
  private static JSONArray sites(JSONObject creds) {
    JSONArray sites = creds.optJSONArray("sites");
    if (sites != null) return sites;
    sites = new JSONArray();
    if ("integrales".equals(creds.optString("product"))) {
      sites.put("www.leerplek.example");
      sites.put("academie.leerplek.example");
    }
    return sites;
  }

  Bridge(Activity act, WebView web) {
    this.act = act;
    this.web = web;
    this.vault = new Vault(act);
    this.prefs = act.getSharedPreferences("voice", Activity.MODE_PRIVATE);
  }

  /**
   * Only ACTION_SEND intents count. Text read from an attached text stream is preferred over
   * EXTRA_TEXT, and blank text is ignored. Long text keeps its tail: 25,000 characters become the
   * last 20,000. The page is only told that something is ready and must fetch it with op "shared".
   */
  void shareFrom(Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
    String text = sharedFile(intent);
    if (text == null) {
      CharSequence t = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
      text = t == null ? null : t.toString();
    }
    if (text == null || text.trim().isEmpty()) return;
    if (text.length() > 20000) text = text.substring(text.length() - 20000);
    String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
    synchronized (this) {
      sharedText = text;
      // A missing subject is stored as "", and a subject over 200 characters keeps its first 200.
      sharedSubject = subject == null ? "" :
          subject.length() > 200 ? subject.substring(0, 200) : subject;
    }
    try { event("shared", new JSONObject().put("ready", true)); } catch (Exception ignored) {}
  }

  // Gedeelde tekst kan ook als stream (een tekstbestand) binnenkomen.
  private String sharedFile(Intent intent) {
    // Returns null on any problem, so shareFrom falls back to EXTRA_TEXT.
    Uri uri;
    try {
      uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    } catch (Exception ignored) { return null; }
    // Only content URIs are read. An unknown MIME type is let through, but a known non-text type
    // is refused.
    if (uri == null || !"content".equals(uri.getScheme())) return null;
    String mime = act.getContentResolver().getType(uri);
    if (mime != null && !mime.startsWith("text/")) return null;
    try (InputStream in = act.getContentResolver().openInputStream(uri)) {
      if (in == null) return null;
      // Lees hoogstens ongeveer 2 MB.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) > 0 && out.size() < 2_000_000) out.write(buffer, 0, read);
      return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    } catch (Exception ignored) { return null; }
  }

  /**
   * Runs on the main thread. The text goes to the clipboard before anything is started, so it is
   * there even if both launches fail. The reply says whether the app with the fixed package was
   * opened directly or a chooser over every app that accepts plain text was shown.
   */
  private void openClaude(String id, String text) {
    ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
    cm.setPrimaryClip(ClipData.newPlainText("vraag", text));
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    Intent claude = new Intent(send).setPackage("com.anthropic.claude");
    try {
      if (claude.resolveActivity(act.getPackageManager()) != null) {
        act.startActivity(claude);
        reply(id, new JSONObject().put("opened", "claude"));
      } else {
        act.startActivity(Intent.createChooser(send, "Kies Claude"));
        reply(id, new JSONObject().put("opened", "chooser"));
      }
    } catch (Exception e) {
      // De vraag staat al op het klembord.
      fail(id, "no_app");
    }
  }

  /**
   * One-shot hand-over: the values are cleared after reading, so a second call returns empty
   * strings until shareFrom stores new text.
   */
  private synchronized JSONObject takeShared() throws Exception {
    JSONObject out = new JSONObject()
        .put("text", sharedText == null ? "" : sharedText)
        .put("subject", sharedSubject == null ? "" : sharedSubject);
    sharedText = null;
    sharedSubject = null;
    return out;
  }

  /**
   * Stores a pairing code off the main thread without any reply to the page. Invalid codes are
   * dropped silently.
   */
  void pairForTest(String text) {
    work.execute(() -> {
      try {
        savePairing(text);
      } catch (Exception ignored) {}
    });
  }

  /**
   * shutdown() stops new bridge calls but lets calls already running finish. Their replies still
   * post to the WebView.
   */
  void close() {
    if (tts != null) tts.shutdown();
    if (rec != null) rec.destroy();
    work.shutdown();
  }

  @JavascriptInterface
  public void call(String json) {
    work.execute(() -> {
      // If the JSON cannot be parsed or has no id, the error reply goes to the empty id "".
      String id = "";
      try {
        JSONObject msg = new JSONObject(json);
        id = msg.getString("id");
        // Missing "args" becomes an empty object, so ops without arguments work. A required
        // argument that is missing throws and ends up as "failed".
        run(id, msg.getString("op"), msg.optJSONObject("args") == null ? new JSONObject() : msg.getJSONObject("args"));
      } catch (Exception e) {
        fail(id, "failed");
      }
    });
  }

  /**
   * Most ops reply before returning. listen, copy, askNotify, scan, photo and openClaude are
   * posted to the main thread and reply later from there, and speak replies when its utterance
   * ends.
   */
  private void run(String id, String op, JSONObject a) throws Exception {
    switch (op) {
      // A bad code throws IllegalArgumentException. Its message never reaches the page, which only
      // sees "failed".
      case "pair":     savePairing(a.getString("text")); reply(id, new JSONObject().put("ok", true)); break;
      case "paired":   paired(id); break;
      // Besides the vault, this clears the voice preferences (voice and rate).
      case "unpair":   vault.wipe(); prefs.edit().clear().apply(); reply(id, new JSONObject().put("ok", true)); break;
      case "http":     http(id, a); break;
      case "computer": computer(id, a); break;
      case "mailboxSend": mailboxSend(id, a); break;
      case "mailboxWait": mailboxWait(id, a); break;
      case "storeGet": {
        // Page keys get the prefix "s:", so they cannot collide with the "creds" entry. The stored
        // JSON text is parsed back into a value, for example "42" becomes the number 42 and
        // "[1,2]" an array.
        String raw = vault.get("s:" + a.getString("key"));
        reply(id, new JSONObject().put("value", raw == null ? JSONObject.NULL : new JSONTokener(raw).nextValue()));
        break;
      }
      case "storeSet": {
        // Strings are stored quoted, as JSON text, so that storeGet gives them back as strings.
        Object value = a.get("value");
        vault.put("s:" + a.getString("key"), value instanceof String ? JSONObject.quote((String) value) : JSONObject.wrap(value).toString());
        reply(id, new JSONObject().put("ok", true));
        break;
      }
      case "storeDel": vault.delete("s:" + a.getString("key")); reply(id, new JSONObject().put("ok", true)); break;
      // Each outbox change answers with the full Outbox.state, so the page can redraw its list
      // from the reply.
      case "outboxAdd": Outbox.add(act, a.getJSONObject("item"), a.getJSONObject("req")); reply(id, Outbox.state(act)); break;
      case "contact": Outbox.contact(act, "direct", System.currentTimeMillis()); reply(id, new JSONObject().put("ok", true)); break;
      case "openClaude": {
        final String text = a.getString("text");
        // Text over 60,000 characters is cut to its first 60,000. The clipboard and startActivity
        // need the main thread, so openClaude replies from there.
        main.post(() -> openClaude(id, text.length() > 60000 ? text.substring(0, 60000) : text));
        break;
      }
      case "shared": reply(id, takeShared()); break;
      case "outboxReq": {
        // Reads from the same "s:" namespace that storeSet writes, so the page saves these under
        // the key "outbox-req:<id>".
        String raw = vault.get("s:outbox-req:" + a.getString("id"));
        reply(id, new JSONObject().put("req", raw == null ? JSONObject.NULL : new JSONObject(raw)));
        break;
      }
      case "outboxList":  reply(id, Outbox.state(act)); break;
      // The wait is clamped to 0–30,000 ms, for example -5 becomes 0 and 90,000 becomes 30,000.
      case "outboxSync":  reply(id, Outbox.sync(act, Math.min(30000, Math.max(0, a.optLong("ms", 0))))); break;
      case "outboxResult": {
        String raw = Outbox.resultOf(act, a.getString("id"));
        reply(id, new JSONObject().put("json", raw == null ? JSONObject.NULL : new JSONObject(raw)));
        break;
      }
      case "outboxRetry": Outbox.retry(act, a.getString("id")); reply(id, Outbox.state(act)); break;
      case "outboxForget": Outbox.forget(act, a.getString("id")); reply(id, Outbox.state(act)); break;
      case "outboxMark": {
        // Alleen deze twee statussen zijn toegestaan.
        String status = a.getString("status");
        if (!"verwerkt".equals(status) && !"fout".equals(status)) { fail(id, "refused"); break; }
        // The result is saved before the status changes, so a reader who sees "verwerkt" can
        // already find the result.
        if (a.has("result"))
          Outbox.result(act, a.getString("id"), a.getJSONObject("result").toString());
        Outbox.mark(act, a.getString("id"), status, a.optString("error"), 0L);
        reply(id, Outbox.state(act));
        break;
      }
      case "chooseVoice": prefs.edit().putString("voice", a.getString("id")).apply(); reply(id, new JSONObject().put("ok", true)); break;
      // parseFloat only validates the rate: a non-number throws, so nothing is stored and the page
      // gets "failed". The rate is kept as a string because speak parses it again.
      case "chooseRate":  Float.parseFloat(a.getString("rate")); prefs.edit().putString("rate", a.getString("rate")).apply(); reply(id, new JSONObject().put("ok", true)); break;
      case "voices":      voices(id); break;
      case "speak":       speak(id, a.getString("text")); break;
      // Goes through withTts so it cannot run before the engine exists. finishSpeak answers the
      // interrupted speak request with an empty object, while this request is answered "ok" at
      // once.
      case "stopSpeak":   withTts(() -> { if (tts != null) tts.stop(); finishSpeak(); }); reply(id, new JSONObject().put("ok", true)); break;
      // The bias names are set here on the worker and read by listen() on the main thread. The
      // reply comes later from heard().
      case "listen":      listenNames = a.optJSONArray("names"); main.post(() -> listen(id)); break;
      // Only this request is answered here. The pending listen keeps waiting for the recognizer's
      // own callback.
      case "stopListen":  main.post(() -> { if (rec != null) rec.stopListening(); }); reply(id, new JSONObject().put("ok", true)); break;
      case "copy":        main.post(() -> { ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("tekst", a.optString("text"))); reply(id, new JSONObject()); }); break;
      case "askNotify":   main.post(() -> askNotify(id)); break;
      case "scan":        main.post(() -> scan(id)); break;
      case "photo":       main.post(() -> photo(id)); break;
      default: fail(id, "unknown");
    }
  }

  // bridge

  private void reply(String id, JSONObject result) {
    // The id and the serialized result are both quoted as JavaScript string literals, so the page
    // receives the result as a string and has to parse it itself. evaluateJavascript must run on
    // the main thread.
    main.post(() -> web.evaluateJavascript("window.__native(" + JSONObject.quote(id) + "," + JSONObject.quote(result.toString()) + ")", null));
  }

  private void fail(String id, String code) {
    // Error replies have the shape {"error": code}. Some codes are user-facing Dutch sentences
    // instead of short keys.
    try { reply(id, new JSONObject().put("error", code)); } catch (Exception ignored) {}
  }

  private void event(String name, JSONObject data) {
    // Same quoting as reply(), but for named events that answer no request.
    main.post(() -> web.evaluateJavascript("window.__nativeEvent(" + JSONObject.quote(name) + "," + JSONObject.quote(data.toString()) + ")", null));
  }

  // koppeling

  private void savePairing(String text) throws Exception {
    JSONObject c;
    // Anything that is not a JSON object with "ia" equal to 1 is rejected. The accepted object is
    // stored re-serialized.
    try { c = new JSONObject(text); } catch (Exception e) { throw new IllegalArgumentException("Dit is niet de juiste code."); }
    if (c.optInt("ia") != 1) throw new IllegalArgumentException("Dit is niet de juiste code.");
    vault.put(CREDS, c.toString());
  }

  private JSONObject creds() throws Exception {
    String raw = vault.get(CREDS);
    // Returns null when the app is not paired. Each caller treats that as refusal.
    return raw == null ? null : new JSONObject(raw);
  }

  /**
   * Reports what pairing enables without returning any token or key: the product, calendars, the
   * host list and only presence flags for "computer" and "mailbox".
   */
  private void paired(String id) throws Exception {
    JSONObject c = creds();
    JSONObject out = new JSONObject();
    out.put("paired", c != null);
    if (c != null) {
      out.put("product", c.optString("product"));
      out.put("calendars", c.optJSONArray("calendars") == null ? new JSONArray() : c.getJSONArray("calendars"));
      out.put("computer", c.has("computer"));
      out.put("mailbox", c.has("mailbox"));
      out.put("sites", sites(c));
    }
    reply(id, out);
  }

  // Stuurt een versleuteld document naar de brievenbus van de computer.
  private void mailboxSend(String id, JSONObject args) throws Exception {
    // Needs a "mailbox" entry with "key" and "base". The document is sealed under tag "q", while
    // mailboxWait opens replies under tag "a". The path segment is derived from the key by
    // MailboxCrypto.toComputer.
    JSONObject c = creds() == null ? null : creds().optJSONObject("mailbox");
    if (c == null) { fail(id, "refused"); return; }
    String key = c.getString("key");
    byte[] body = MailboxCrypto.seal(key, "q", args.getJSONObject("doc").toString())
        .getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    HttpURLConnection h = (HttpURLConnection) new URL(
        c.getString("base") + "/" + MailboxCrypto.toComputer(key)).openConnection();
    JSONObject out = new JSONObject();
    try {
      h.setConnectTimeout(12000);
      h.setReadTimeout(60000);
      h.setRequestMethod("POST");
      h.setDoOutput(true);
      // Grotere berichten gaan als bijlage mee.
      if (body.length > 3800) h.setRequestProperty("X-Filename", "m.txt");
      try (OutputStream os = h.getOutputStream()) { os.write(body); }
      out.put("status", h.getResponseCode());
    } catch (IOException e) {
      // Status 0 means the relay was not reached or the connection broke. Any HTTP status is
      // passed on as is.
      out.put("status", 0);
    } finally {
      h.disconnect();
    }
    reply(id, out);
  }

  private void mailboxWait(String id, JSONObject args) throws Exception {
    JSONObject c = creds() == null ? null : creds().optJSONObject("mailbox");
    String since = args.optString("since", "1m");
    // "since" goes straight into the query string, so only 1–20 letters, digits, "_" or "-" are
    // accepted. The default "1m" is used when the page sends none.
    if (c == null || !since.matches("[A-Za-z0-9_-]{1,20}")) { fail(id, "refused"); return; }
    String key = c.getString("key");
    String base = c.getString("base");
    JSONArray messages = new JSONArray();

    // Lees de /json-stroom vanaf de laatst geziene id.
    HttpURLConnection h = (HttpURLConnection)
        new URL(base + "/" + MailboxCrypto.toPhone(key) + "/json?since=" + since).openConnection();
    int status = 0;
    try {
      h.setConnectTimeout(12000);
      // This read timeout is how long the page is willing to wait, 20 s by default.
      h.setReadTimeout(args.optInt("ms", 20000));
      status = h.getResponseCode();
      if (status == 200) {
        BufferedReader r = new BufferedReader(
            new java.io.InputStreamReader(h.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
        String line;
        // Stops after the first message that decrypts. Unparsable lines and events other than
        // "message" are skipped.
        while (messages.length() == 0 && (line = r.readLine()) != null) {
          JSONObject event; try { event = new JSONObject(line); } catch (Exception e) { continue; }
          if (!"message".equals(event.optString("event"))) continue;
          // The cursor moves past every message event, even one that does not decrypt, so it is
          // not fetched again. The page gets the cursor back as "last".
          since = event.optString("id", since);
          // Grote berichten staan in een bijlage.
          JSONObject att = event.optJSONObject("attachment");
          // A message that does not decrypt yields null and is dropped. An attachment that could
          // not be fetched arrives here as "".
          String clear = MailboxCrypto.open(key, "a",
              att == null ? event.optString("message") : fetchText(att.optString("url"), base));
          if (clear != null) messages.put(new JSONObject(clear));
        }
      }
    } catch (IOException ignored) {
    } finally {
      h.disconnect();
    }
    reply(id, new JSONObject().put("status", status).put("messages", messages).put("last", since));
  }

  // Haalt een bijlage alleen op van de eigen brievenbus.
  private static String fetchText(String url, String base) throws IOException {
    // Only URLs under the mailbox's own base are fetched. Anything else, and any non-200 answer,
    // becomes "" for the decrypt step.
    if (url == null || !url.startsWith(base + "/")) return "";
    HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
    try {
      h.setConnectTimeout(12000); h.setReadTimeout(60000);
      return h.getResponseCode() == 200 ? read(h.getInputStream()) : "";
    } finally { h.disconnect(); }
  }

  // webverzoeken

  private void http(String id, JSONObject a) throws Exception {
    // A request needs pairing and https. The host then picks exactly one branch: the "acuity"
    // credentials, the "mollie" credentials, or the site list. A host only gets a credential
    // branch if that entry exists, otherwise it falls through to the site list.
    URL target = new URL(a.getString("url"));
    String method = a.getString("method");
    String host = target.getHost();
    String path = target.getPath();
    String auth = null;

    JSONObject c = creds();
    if (c == null || !"https".equals(target.getProtocol())) { fail(id, "refused"); return; }
    if ("acuityscheduling.com".equals(host) && c.has("acuity")) {
      // Acuity: lezen, en alleen afspraken aanmaken.
      boolean allowed = path.startsWith("/api/v1/") && ("GET".equals(method) || ("POST".equals(method) && "/api/v1/appointments".equals(path)));
      if (!allowed) { fail(id, "refused"); return; }
      JSONObject ac = c.getJSONObject("acuity");
      // Basic auth over "user:key", encoded as UTF-8 and base64 without line breaks.
      auth = "Basic " + Base64.encodeToString((ac.getString("user") + ":" + ac.getString("key")).getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
    } else if ("api.mollie.com".equals(host) && c.has("mollie")) {
      // Mollie mag alleen gelezen worden.
      if (!"GET".equals(method)) { fail(id, "refused"); return; }
      auth = "Bearer " + c.getJSONObject("mollie").getString("token");
    } else {
      boolean known = false;
      JSONArray sites = sites(c);
      // Exact host equality, so a subdomain of a listed host does not match.
      for (int i = 0; !known && i < sites.length(); i++) known = sites.getString(i).equals(host);
      // The only write allowed on a listed site is a POST to /api/learner/products. PUT, DELETE
      // and other POSTs are refused.
      boolean clientReport = known && "POST".equals(method) && "/api/learner/products".equals(path);
      if (!known || (!"GET".equals(method) && !clientReport)) { fail(id, "refused"); return; }
    }

    HttpURLConnection h = (HttpURLConnection) target.openConnection();
    if (auth != null) h.setRequestProperty("Authorization", auth);
    // Only this branch adds an Authorization header, and exchange() turns redirects off, so the
    // header is only sent to the host that was checked.
    exchange(id, h, method, a.opt("body"), 12000, 30000);
  }

  // De computer

  private void computer(String id, JSONObject a) throws Exception {
    JSONObject c0 = creds();
    JSONObject c = c0 == null ? null : c0.optJSONObject("computer");
    if (c == null) { fail(id, "refused"); return; }
    // Host and port come from the pairing. The page's "path" is appended as given, including any
    // query.
    String base = "https://" + c.getString("host") + ":" + c.getInt("port");
    HttpsURLConnection h = (HttpsURLConnection) new URL(base + a.getString("path")).openConnection();

    // Alleen het certificaat met deze SHA-256-vingerafdruk wordt vertrouwd.
    final String pin = c.getString("fp").replace(":", "").toLowerCase(Locale.ROOT);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, new javax.net.ssl.TrustManager[] {
        new X509TrustManager() {
          // The TrustManager is only used for outgoing connections, so every client-side check is
          // refused.
          @Override public void checkClientTrusted(X509Certificate[] x, String t) throws CertificateException { throw new CertificateException(); }
          @Override public void checkServerTrusted(X509Certificate[] chain, String t) throws CertificateException {
            try {
              StringBuilder sb = new StringBuilder();
              // Only the leaf certificate's DER encoding is hashed. Each byte becomes two
              // lowercase hex digits, so a match needs the same certificate bytes.
              for (byte b : MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())) sb.append(String.format("%02x", b));
              if (!sb.toString().equals(pin)) throw new CertificateException();
            } catch (NoSuchAlgorithmException e) { throw new CertificateException(); }
          }
          // An empty issuer list: no certificate authority takes part in the decision.
          @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
    h.setSSLSocketFactory(ctx.getSocketFactory());
    // Every hostname is accepted, so the fingerprint pin is the only check on who answers.
    h.setHostnameVerifier((hostname, session) -> true);
    // The session token goes as a cookie. Origin is set to the computer's own base, and the CSRF
    // header is sent only when the page supplies one.
    h.setRequestProperty("Cookie", "ia_mobile=" + c.getString("token"));
    h.setRequestProperty("Origin", base);
    if (a.has("csrf")) h.setRequestProperty("X-Mobile-CSRF", a.getString("csrf"));

    // A short 2.5 s connect timeout makes an unreachable computer fail fast, while answers may
    // take up to 60 s.
    exchange(id, h, a.getString("method"), a.opt("body"), 2500, 60000);
  }

  // Eén vraag, één antwoord

  private void exchange(String id, HttpURLConnection h, String method, Object body, int connectMs, int readMs) throws Exception {
    JSONObject out = new JSONObject();
    try {
      // A 3xx comes back to the page as a status instead of being followed to a host the checks
      // never saw.
      h.setInstanceFollowRedirects(false);
      h.setConnectTimeout(connectMs);
      h.setReadTimeout(readMs);
      h.setRequestMethod(method);
      h.setRequestProperty("Accept", "application/json");
      if ("POST".equals(method)) {
        h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json");
        // Only POST sends a body. A missing or JSON-null body is sent as "{}", and anything else
        // as its string form.
        try (OutputStream os = h.getOutputStream()) { os.write(String.valueOf(body == null || body == JSONObject.NULL ? "{}" : body).getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
      }
      int status = h.getResponseCode();
      // Statuses of 400 and above have their body on the error stream, so error JSON is still
      // returned to the page.
      String text = read(status >= 400 ? h.getErrorStream() : h.getInputStream());
      out.put("status", status);
      // JSON gaat als "json" terug; anders de (ingekorte) tekst.
      try {
        // An object or array comes back only as "json". A scalar such as 42 or "ok", an empty
        // body, or text that does not parse comes back as json null plus "text", capped at 600,000
        // characters.
        Object parsed = text.isEmpty() ? JSONObject.NULL : new JSONTokener(text).nextValue();
        out.put("json", parsed instanceof JSONObject || parsed instanceof JSONArray ? parsed : JSONObject.NULL);
        if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray))
          out.put("text", text.length() > 600000 ? text.substring(0, 600000) : text);
      } catch (Exception ignored) {
        // Geen geldige JSON: geef de tekst terug.
        out.put("json", JSONObject.NULL);
        out.put("text", text.length() > 600000 ? text.substring(0, 600000) : text);
      }
    } catch (IOException e) {
      // 0 betekent: niet bereikt.
      out.put("status", 0);
    } finally {
      h.disconnect();
    }
    reply(id, out);
  }

  /**
   * Reads the whole stream without a size limit and decodes it as UTF-8. A null stream, as
   * getErrorStream can return, becomes "".
   */
  private static String read(InputStream s) throws IOException {
    if (s == null) return "";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toString("UTF-8");
  }

  // Spraak

  private void withTts(Runnable run) {
    // The first call creates the engine, and later calls only queue until the init callback runs.
    main.post(() -> {
      // This always runs on the main thread, so ttsReady, ttsReported, tts, afterTts and speakId
      // need no lock. Once the engine has reported, calls run at once, whether it succeeded or not.
      if (ttsReported) { run.run(); return; }
      afterTts.add(run);
      if (tts != null) return;
      tts = new TextToSpeech(act, status -> {
        ttsReported = true;
        ttsReady = status == TextToSpeech.SUCCESS;
        if (ttsReady) {
          tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String u) {}
            // Progress callbacks arrive off the main thread, so they are posted back before
            // touching speakId.
            @Override public void onDone(String u) { main.post(Bridge.this::finishSpeak); }
            @Override public void onError(String u) { main.post(Bridge.this::finishSpeak); }
          });
        }
        // The queue is copied and cleared before running, so work that calls withTts again runs at
        // once instead of changing the list during the loop.
        List<Runnable> waiting = new ArrayList<>(afterTts);
        afterTts.clear();
        for (Runnable r : waiting) r.run();
      });
    });
  }

  /**
   * speakId is cleared before replying, so a stop and an onDone for the same utterance answer the
   * request only once.
   */
  private void finishSpeak() {
    String id = speakId;
    speakId = null;
    if (id != null) reply(id, new JSONObject());
  }

  /**
   * Returns installed Dutch voices sorted Belgian first, then by higher quality, then by name. For
   * example, an nl-BE voice of quality 300 comes before an nl-NL voice of quality 400. The list is
   * empty until the engine is ready.
   */
  private List<Voice> dutchVoices() {
    List<Voice> out = new ArrayList<>();
    if (tts == null || !ttsReady || tts.getVoices() == null) return out;
    for (Voice v : tts.getVoices()) {
      if (!"nl".equals(v.getLocale().getLanguage())) continue;
      if (v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
      out.add(v);
    }
    out.sort((x, y) -> {
      int bx = "BE".equals(x.getLocale().getCountry()) ? 0 : 1;
      int by = "BE".equals(y.getLocale().getCountry()) ? 0 : 1;
      if (bx != by) return Integer.compare(bx, by);
      int q = Integer.compare(y.getQuality(), x.getQuality());
      return q != 0 ? q : x.getName().compareTo(y.getName());
    });
    return out;
  }

  private void speak(String id, String text) {
    withTts(() -> {
      // QUEUE_FLUSH cuts off any running utterance, so its waiting request is answered first.
      finishSpeak();
      if (!ttsReady) { fail(id, "no voice"); return; }
      speakId = id;
      List<Voice> voices = dutchVoices();
      Voice chosen = voices.isEmpty() ? null : voices.get(0);
      String wanted = prefs.getString("voice", "");
      // The saved voice overrides the first in the sorted list only if it is still installed.
      // Without any Dutch voice the engine gets the nl-BE locale instead.
      for (Voice v : voices) if (v.getName().equals(wanted)) chosen = v;
      if (chosen != null) tts.setVoice(chosen);
      else tts.setLanguage(new Locale("nl", "BE"));
      tts.setSpeechRate(Float.parseFloat(prefs.getString("rate", "1")));
      // If the engine refuses the utterance, the request is answered at once instead of waiting
      // for a callback that never comes.
      if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "say") != TextToSpeech.SUCCESS) finishSpeak();
    });
  }

  private void voices(String id) {
    withTts(() -> {
      try {
        JSONArray out = new JSONArray();
        String wanted = prefs.getString("voice", "");
        List<Voice> voices = dutchVoices();
        for (int i = 0; i < voices.size(); i++) {
          Voice v = voices.get(i);
          out.put(new JSONObject()
              .put("id", v.getName())
              .put("label", ("BE".equals(v.getLocale().getCountry()) ? "Vlaams" : "Nederlands") + (v.isNetworkConnectionRequired() ? ", online" : ""))
              .put("chosen", wanted.isEmpty() ? i == 0 : v.getName().equals(wanted)));
        }
        reply(id, new JSONObject().put("voices", out).put("rate", prefs.getString("rate", "1")));
      } catch (Exception e) {
        fail(id, "voices");
      }
    });
  }

  // dictatie

  private void listen(String id) {
    // Without microphone permission, the request waits for the dialog, and onPermission calls
    // listen() again with the same id.
    if (act.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      micWaitId = id;
      act.requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO }, 11);
      return;
    }
    if (!SpeechRecognizer.isRecognitionAvailable(act)) { heard(id, null, "unavailable"); return; }
    // Only one recognizer lives at a time; starting again drops the previous one and answers its
    // listen as "quiet".
    if (rec != null) rec.destroy();
    if (listenId != null) heard(listenId, null, "quiet");
    listenId = id;
    // The recognition service bestRecognizer finds is preferred. Otherwise the system default
    // recognizer is used.
    ComponentName google = bestRecognizer();
    rec = google != null ? SpeechRecognizer.createSpeechRecognizer(act, google) : SpeechRecognizer.createSpeechRecognizer(act);
    rec.setRecognitionListener(new RecognitionListener() {
      public void onError(int code) {
        // For example, ERROR_NO_MATCH becomes "quiet", ERROR_SERVER becomes "offline", and any
        // code not listed becomes "unavailable".
        String e = code == SpeechRecognizer.ERROR_NO_MATCH || code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
            ? "quiet"
            : code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
            ? "blocked"
            : code == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || code == SpeechRecognizer.ERROR_NETWORK
                || code == SpeechRecognizer.ERROR_SERVER
            ? "offline"
            : "unavailable";
        if (listenId != null) heard(listenId, null, e);
      }
      public void onResults(Bundle results) {
        List<String> options = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // An empty result list is reported as "quiet". Otherwise the error is "" and the options
        // keep the recognizer's order.
        if (listenId != null) heard(listenId, options, options == null || options.isEmpty() ? "quiet" : "");
      }
      public void onPartialResults(Bundle results) {
        List<String> options = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the top partial hypothesis is pushed, as a "partial" event. It answers no request.
        if (options != null && !options.isEmpty()) try { event("partial", new JSONObject().put("text", options.get(0))); } catch (Exception ignored) {}
      }
      public void onReadyForSpeech(Bundle params) {}
      public void onBeginningOfSpeech() {}
      public void onRmsChanged(float rmsdB) {}
      public void onBufferReceived(byte[] buffer) {}
      public void onEndOfSpeech() {}
      public void onEvent(int type, Bundle params) {}
    });
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "nl-BE");
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "nl-BE");
    i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, act.getPackageName());
    i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    // Names to favour are only passed on API 33 and up. Older devices ignore the list.
    if (listenNames != null && listenNames.length() > 0 && Build.VERSION.SDK_INT >= 33) {
      ArrayList<String> names = new ArrayList<>();
      for (int n = 0; n < listenNames.length(); n++) names.add(listenNames.optString(n));
      i.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, names);
    }
    i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    // Both silence lengths are set to 2.5 s, so a short pause does not end the dictation.
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L);
    i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L);
    ConnectivityManager connectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the recognizer is asked to prefer on-device recognition.
    if (connectivity.getActiveNetwork() == null) i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    rec.startListening(i);
  }

  private void heard(String id, List<String> options, String error) {
    // Clearing first means the recognizer's later callbacks find no listenId and answer nothing
    // twice.
    listenId = null;
    JSONArray out = new JSONArray();
    if (options != null) for (String option : options) out.put(option);
    try {
      reply(id, new JSONObject()
          .put("text", options == null || options.isEmpty() ? "" : options.get(0))
          .put("options", out)
          .put("error", error)
          .put("blocked", "blocked".equals(error)));
    } catch (Exception ignored) {}
  }

  private ComponentName bestRecognizer() {
    try {
      Intent probe = new Intent(RecognitionService.SERVICE_INTERFACE);
      // Returns the first recognition service from the one fixed package. Any other installed
      // service is ignored, and null makes listen() use the default.
      for (ResolveInfo r : act.getPackageManager().queryIntentServices(probe, 0))
        if ("com.google.android.googlequicksearchbox".equals(r.serviceInfo.packageName))
          return new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
    } catch (Exception ignored) {}
    return null;
  }

  private void askNotify(String id) {
    try {
      // Below API 33 notifications need no runtime permission, so the answer is "granted" at once.
      if (Build.VERSION.SDK_INT < 33 || act.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
        reply(id, new JSONObject().put("granted", true));
        return;
      }
      notifyId = id;
      act.requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 13);
    } catch (Exception e) {
      fail(id, "notify");
    }
  }

  /**
   * Request code 13 resolves the notification request and 11 the microphone request. An empty
   * result array, as from a cancelled dialog, counts as denied: "granted" false, or "blocked" for
   * the microphone.
   */
  void onPermission(int code, int[] results) {
    if (code == 13 && notifyId != null) {
      String id = notifyId;
      notifyId = null;
      try { reply(id, new JSONObject().put("granted", results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)); } catch (Exception ignored) {}
      return;
    }
    if (code != 11 || micWaitId == null) return;
    String id = micWaitId;
    micWaitId = null;
    if (results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) listen(id);
    else heard(id, null, "blocked");
  }

  // De camera

  private void scan(String id) {
    // Only QR codes are scanned. Cancelling answers with an empty object, and a failure answers
    // with a user-facing message.
    GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(act, new GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
    scanner.startScan().addOnSuccessListener(barcode -> {
      try { reply(id, new JSONObject().put("text", barcode.getRawValue())); }
      catch (Exception e) { fail(id, "scan"); }
    }).addOnCanceledListener(() -> reply(id, new JSONObject()))
        .addOnFailureListener(e -> fail(id, "De camera start niet. Probeer opnieuw."));
  }

  private void photo(String id) {
    try {
      File dir = new File(act.getCacheDir(), "photos");
      dir.mkdirs();
      // Each photo gets a new temp file under the cache's "photos" directory, shared with the
      // camera app through a content URI. The authority is the package name plus ".files", which
      // must match the declared FileProvider.
      photoFile = File.createTempFile("ticket", ".jpg", dir);
      Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".files", photoFile);
      Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
      i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      photoId = id;
      act.startActivityForResult(i, 12);
    } catch (Exception e) {
      fail(id, "De camera start niet.");
    }
  }

  /**
   * The id and file are taken and cleared on the main thread before handing off, so a late second
   * result finds nothing. The file is deleted whether the photo is returned or not.
   */
  void onActivity(int code, int result) {
    if (code != 12 || photoId == null) return;
    String id = photoId;
    photoId = null;
    File file = photoFile;
    work.execute(() -> {
      try {
        // A cancelled capture answers with an empty object rather than an error.
        if (result != Activity.RESULT_OK || file == null) { reply(id, new JSONObject()); return; }
        reply(id, new JSONObject().put("base64", smallPhoto(file)));
      } catch (Exception e) {
        fail(id, "Deze foto lukte niet.");
      } finally {
        if (file != null) file.delete();
      }
    });
  }

  /**
   * Returns the photo as base64 JPEG of at most 680,000 bytes, about 906,668 base64 characters.
   */
  private static String smallPhoto(File file) throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), bounds);
    int longSide = 1500;
    BitmapFactory.Options reading = new BitmapFactory.Options();
    reading.inJustDecodeBounds = false;
    // A first decode reads only the size. The sample step is the long side divided by 3,000 in
    // whole numbers, for example 1 for 4000×3000 and 2 for 8000×6000, so the decode is never much
    // larger than needed.
    reading.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / (longSide * 2));
    Bitmap original = BitmapFactory.decodeFile(file.getPath(), reading);
    if (original == null) throw new IOException("photo");
    for (int attempt = 0; attempt < 5; attempt++) {
      // The ratio is capped at 1, so a small photo is never enlarged.
      float ratio = Math.min(1f, longSide / (float) Math.max(original.getWidth(), original.getHeight()));
      Bitmap scaled = Bitmap.createScaledBitmap(original, Math.round(original.getWidth() * ratio), Math.round(original.getHeight() * ratio), true);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      scaled.compress(Bitmap.CompressFormat.JPEG, 72, out);
      if (out.size() <= 680_000) return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
      // Each try shrinks the target long side by a quarter: 1500, 1125, 844, 633, 475. After the
      // fifth try fails the photo is refused.
      longSide = Math.round(longSide * 0.75f);
    }
    throw new IOException("too big");
  }
}
