/*
 * Tests the page's direct mailbox ops against a local mailbox server from MailboxStub, started
 * once for the class. pair makes a random key and pairs the page with a code naming that server
 * and key. It returns a Computer on the same key, so the test can read what the phone sent and
 * post answers back. The tests check sending small and large documents, reading answers with a
 * cursor, and refusals.
 */
package be.solnevik.assistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MailboxStub;

/** The "mailboxSend" and "mailboxWait" ops against the mailbox stand-in, the computer played with MailboxCrypto. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {
  static MailboxStub mailbox;

  @BeforeClass public static void startMailbox() throws Exception {
    mailbox = MailboxStub.start(0);
  }

  @AfterClass public static void stopMailbox() {
    mailbox.stop();
  }

  /** Pairs the page with a new key on the mailbox at base, and returns the computer's side. */
  static Computer pair(Page page, String base) throws Exception {
    // A fresh random key per call gives fresh topics, so pairings and tests do not read each
    // other's events.
    byte[] raw = new byte[32];
    new SecureRandom().nextBytes(raw);
    String key = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    JSONObject code = new JSONObject().put("ia", 1).put("product", "x")
        .put("mailbox", new JSONObject().put("base", base).put("key", key));
    assertTrue(page.call("pair", new JSONObject().put("text", code.toString())).getBoolean("ok"));
    return new Computer(base, key);
  }

  @Test public void sendsSealedDocumentsAndReadsOneAnswerAtATime() throws Exception {
    Page page = new Page();
    Computer pc = pair(page, mailbox.base());
    JSONObject small = new JSONObject().put("vraag", "hallo");
    // 4000 random bytes become 5336 Base64 characters (1334 groups of 4) that deflate poorly, so
    // the big document travels as an attachment while the small one stays inline.
    byte[] noise = new byte[4000];
    new SecureRandom().nextBytes(noise);
    // Sealing deflates, so only text that does not shrink goes over 3800 bytes.
    JSONObject big = new JSONObject().put("tekst", Base64.getEncoder().encodeToString(noise));
    assertEquals(200, page.call("mailboxSend", new JSONObject().put("doc", small)).getInt("status"));
    assertEquals(200, page.call("mailboxSend", new JSONObject().put("doc", big)).getInt("status"));
    // Events come back in posting order, so index 0 is the small document and index 1 the big one.
    List<JSONObject> events = pc.events();
    assertFalse(events.get(0).has("attachment"));
    assertTrue(events.get(1).has("attachment"));
    List<JSONObject> got = pc.requests();
    assertEquals(small.toString(), got.get(0).toString());
    assertEquals(big.toString(), got.get(1).toString());

    pc.answer(new JSONObject().put("n", 1), false);
    // The second answer is over 9000 characters and is posted as a file, so reading takes the
    // attachment path as well.
    pc.answer(new JSONObject().put("n", 2).put("tekst", "y".repeat(9000)), true);
    // Both answers are waiting, yet the first call returns only n 1; its "last" is the cursor that
    // the next call passes as "since".
    JSONObject first = page.call("mailboxWait", new JSONObject().put("since", "1m").put("ms", 5000));
    assertEquals(200, first.getInt("status"));
    assertEquals("[{\"n\":1}]", first.getJSONArray("messages").toString());
    JSONObject second = page.call("mailboxWait", new JSONObject().put("since", first.getString("last")).put("ms", 5000));
    JSONArray m = second.getJSONArray("messages");
    assertEquals(1, m.length());
    assertEquals(2, m.getJSONObject(0).getInt("n"));
    // Nothing more within the wait: an empty answer with the same cursor.
    JSONObject none = page.call("mailboxWait", new JSONObject().put("since", second.getString("last")).put("ms", 1000));
    assertEquals(0, none.getJSONArray("messages").length());
    assertEquals(second.getString("last"), none.getString("last"));
  }

  @Test public void refusesOrReportsWhatCannotGo() throws Exception {
    Page page = new Page();
    // Before any pairing, sending is refused.
    assertEquals("refused", page.call("mailboxSend", new JSONObject().put("doc", new JSONObject())).getString("error"));
    pair(page, mailbox.base());
    // A "since" value that carries "&" and an extra query pair is refused before any request is
    // made.
    assertEquals("refused", page.call("mailboxWait", new JSONObject().put("since", "1m&poll=1")).getString("error"));
    // When the base has no server answering, the failed connection gives status 0 rather than an
    // error word.
    pair(page, "http://127.0.0.1:1");
    assertEquals(0, page.call("mailboxSend", new JSONObject().put("doc", new JSONObject())).getInt("status"));
  }
}
