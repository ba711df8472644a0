/*
 * Runs MailboxCrypto's main as a separate java process from target/classes with the current JDK
 * and checks its three commands. "topics" prints two distinct topic names. "seal" gives a text
 * that starts with "v1.", and "open" returns the original text under the same purpose or "null"
 * under another.
 */
package be.solnevik.assistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/** The command line, run as the README runs it. */
public class MailboxCryptoTest {
  /**
   * A fixed 32-byte key in unpadded URL-safe Base64, the same form that MailboxTest puts into its
   * pairing codes.
   */
  static final String KEY = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[32]);

  static String run(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", "target/classes", "be.solnevik.assistent.MailboxCrypto"));
    cmd.addAll(List.of(args));
    // Stderr is merged into stdout, so on a nonzero exit the assertion message shows everything
    // the process printed.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  @Test public void topicsSealAndOpen() throws Exception {
    String[] topics = run("topics", KEY).split(" ");
    assertEquals(2, topics.length);
    assertTrue(topics[0].matches("ia[0-9a-f]{40}"));
    assertNotEquals(topics[0], topics[1]);

    String text = "{\"vraag\":\"Hoe laat is het?\"}";
    String sealed = run("seal", KEY, "q", text);
    assertTrue(sealed.startsWith("v1."));
    assertEquals(text, run("open", KEY, "q", sealed));
    // Text sealed for purpose "q" does not open under "a".
    assertEquals("null", run("open", KEY, "a", sealed));
  }
}
