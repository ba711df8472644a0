/*
 * Acts as the paired computer over HTTP against the mailbox server at base. events lists the JSON
 * events on the computer's topic, and requests opens each one with MailboxCrypto under purpose
 * "q". answer posts a reply sealed "a" to the phone's topic. Topics come from MailboxCrypto on the
 * same key the page was paired with, so both sides meet on the same URLs. answerWhenAsked runs the
 * whole round trip on a background thread.
 */
package be.solnevik.assistent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Plays the paired computer on the mailbox stub: reads what is sealed "q", answers sealed "a". */
final class Computer {
  final String base, key;

  Computer(String base, String key) {
    this.base = base;
    this.key = key;
  }

  /** The events on the computer's topic, as the mailbox keeps them. */
  List<JSONObject> events() throws Exception {
    List<JSONObject> out = new ArrayList<>();
    String topic = MailboxCrypto.toComputer(key);
    // The query asks for every event kept so far; the reply holds one JSON object per line, and
    // blank lines are skipped.
    for (String line : fetch(base + "/" + topic + "/json?poll=1&since=all", null, false).split("\n")) {
      if (!line.isEmpty()) out.add(new JSONObject(line));
    }
    return out;
  }

  /** Every request that reached the computer, opened. */
  List<JSONObject> requests() throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject ev : events()) {
      JSONObject att = ev.optJSONObject("attachment");
      // A small sealed text comes inline as "message"; a large one comes as an attachment, whose
      // url must be fetched to get the sealed text.
      String sealed = att == null ? ev.getString("message") : fetch(att.getString("url"), null, false);
      out.add(new JSONObject(MailboxCrypto.open(key, "q", sealed)));
    }
    return out;
  }

  void answer(JSONObject msg, boolean asFile) throws Exception {
    // With asFile, the post carries an X-Filename header, so the phone's reading of answers sent
    // as files is exercised too.
    fetch(base + "/" + MailboxCrypto.toPhone(key), MailboxCrypto.seal(key, "a", msg.toString()), asFile);
  }

  /** Answers the first request that comes within 20 s with a "done" of this status and json. */
  Thread answerWhenAsked(int status, JSONObject json) {
    Thread t = new Thread(() -> {
      try {
        // Polls every 100 ms for up to 20 s; if no request came, get(0) below throws and the
        // thread ends with an IllegalStateException.
        long end = System.currentTimeMillis() + 20_000;
        while (requests().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100);
        // Only the first request is answered, under its own id, so the "done" matches that one
        // outbox item.
        String id = requests().get(0).getString("id");
        answer(new JSONObject().put("kind", "done").put("id", id).put("status", status).put("json", json), false);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    t.start();
    return t;
  }

  private static String fetch(String url, String post, boolean asFile) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      if (post != null) {
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (asFile) c.setRequestProperty("X-Filename", "a.txt");
        // Posted bodies are encoded as US-ASCII, and replies are decoded as UTF-8.
        try (OutputStream o = c.getOutputStream()) { o.write(post.getBytes(StandardCharsets.US_ASCII)); }
      }
      // Any status other than 200 throws with the URL and the code, so a refused post fails the
      // test at that call.
      if (c.getResponseCode() != 200) throw new IllegalStateException(url + ": " + c.getResponseCode());
      try (InputStream in = c.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
      }
    } finally {
      c.disconnect();
    }
  }
}
