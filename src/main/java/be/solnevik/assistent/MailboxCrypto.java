/*
 * Derives the two mailbox topic names for a key and seals or opens JSON text for those topics. A
 * topic name is a SHA-256 hash of a fixed direction tag followed by the decoded key, so one key
 * gives two unrelated names. seal deflates the text, encrypts it with AES-GCM under a fresh
 * 12-byte IV and binds a label as associated data. open reverses those steps and returns null on
 * any failure. main exposes the three operations on the command line.
 */
package be.solnevik.assistent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Mailbox topic names and message sealing. */
final class MailboxCrypto {
  private MailboxCrypto() {}

  /**
   * Decodes URL-safe base64. The decoded bytes serve both as the AES key and as hash input, so the
   * key string must decode to 16, 24 or 32 bytes for AES; malformed text throws
   * IllegalArgumentException.
   */
  static byte[] raw(String b64u) {
    return Base64.getUrlDecoder().decode(b64u);
  }

  /**
   * Writes two lowercase hex digits per byte, so a 32-byte digest becomes 64 characters.
   */
  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  private static String topic(String tag, String key) throws Exception {
    MessageDigest d = MessageDigest.getInstance("SHA-256");
    d.update(tag.getBytes(StandardCharsets.US_ASCII));
    d.update(raw(key));
    // Keeps 40 hex characters (20 digest bytes), so every topic is 42 characters long and reveals
    // nothing of the key.
    return "ia" + hex(d.digest()).substring(0, 40);
  }

  /**
   * Outbox posts requests to the toComputer topic and polls the toPhone topic, so each direction
   * has its own name.
   */
  static String toComputer(String key) throws Exception { return topic("to-computer", key); }
  static String toPhone(String key) throws Exception { return topic("to-phone", key); }

  /** "v1." + base64url(iv12 + AES-GCM ciphertext) over a deflated copy. */
  static String seal(String key, String label, String json) throws Exception {
    // Compresses before encrypting, because ciphertext does not compress; the loop drains the
    // deflater 8 KiB at a time until all output is taken.
    Deflater deflater = new Deflater();
    deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
    deflater.finish();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    while (!deflater.finished()) {
      int n = deflater.deflate(buf);
      bos.write(buf, 0, n);
    }
    deflater.end();
    byte[] plain = bos.toByteArray();
    // A new random IV on every call matters, because reusing an IV with the same GCM key breaks
    // both secrecy and integrity.
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw(key), "AES"),
        new GCMParameterSpec(128, iv));
    // The label is authenticated but not encrypted, so open must pass the same label or the tag
    // check fails.
    c.updateAAD(label.getBytes(StandardCharsets.US_ASCII));
    byte[] ct = c.doFinal(plain);
    // The layout is IV (12 bytes) followed by ciphertext with its 16-byte tag; 100 deflated bytes
    // give 128 bytes and 171 base64 characters, 174 with "v1.".
    byte[] out = new byte[iv.length + ct.length];
    System.arraycopy(iv, 0, out, 0, iv.length);
    System.arraycopy(ct, 0, out, iv.length, ct.length);
    return "v1." + Base64.getUrlEncoder().withoutPadding().encodeToString(out);
  }

  /** @return the plaintext, or null if it cannot be opened. */
  static String open(String key, String label, String ct) {
    // A null input, or any prefix other than "v1.", yields null before any work is done.
    if (ct == null || !ct.startsWith("v1.")) return null;
    Inflater inf = new Inflater();
    try {
      // Input shorter than 12 bytes makes the IV spec or doFinal throw, and the catch turns that
      // into null.
      byte[] whole = Base64.getUrlDecoder().decode(ct.substring(3).trim());
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw(key), "AES"),
          new GCMParameterSpec(128, whole, 0, 12));
      c.updateAAD(label.getBytes(StandardCharsets.US_ASCII));
      // doFinal checks the tag over the IV, label and ciphertext; a wrong key, a wrong label or
      // altered bytes throw here.
      byte[] plain = c.doFinal(whole, 12, whole.length - 12);
      inf.setInput(plain);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      while (!inf.finished()) {
        int n = inf.inflate(buf);
        // Stops when the inflater can make no more progress, so a truncated stream ends the loop
        // instead of spinning forever.
        if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
        bos.write(buf, 0, n);
        // Caps inflated output at 4,000,000 bytes, so a small sealed message cannot expand without
        // limit.
        if (bos.size() > 4_000_000) throw new DataFormatException("too big");
      }
      return bos.toString("UTF-8");
    } catch (Exception e) {
      return null;
    } finally {
      // Releases the inflater's native memory on every path, including the null returns.
      inf.end();
    }
  }

  /** Command line: topics KEY | seal KEY LABEL TEXT | open KEY LABEL TEXT */
  public static void main(String[] a) throws Exception {
    // Any first argument other than topics or seal runs open, which prints "null" when it fails;
    // missing arguments throw.
    PrintStream out = new PrintStream(System.out, true, "UTF-8");
    if ("topics".equals(a[0])) {
      out.println(toComputer(a[1]) + " " + toPhone(a[1]));
    } else if ("seal".equals(a[0])) {
      out.println(seal(a[1], a[2], a[3]));
    } else {
      out.println(open(a[1], a[2], a[3]));
    }
  }
}
