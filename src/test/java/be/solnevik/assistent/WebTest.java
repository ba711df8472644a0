package be.solnevik.assistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ComputerStub;

/** The "http" and "computer" ops against the HTTPS stand-in, its host names on loopback (src/test/hosts). */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
  static ComputerStub stub;

  @BeforeClass public static void startStub() throws Exception {
    Path store = Files.createTempDirectory("computer").resolve("computer.p12");
    stub = ComputerStub.start(0, store, "acuityscheduling.com", "api.mollie.com", "www.leerplek.example");
    // The run's trust store: the stand-in's certificate, as a phone trusts the real hosts'.
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store.toFile())) { ks.load(in, ComputerStub.PASSWORD.toCharArray()); }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ks);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, tmf.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
  }

  @AfterClass public static void stopStub() {
    stub.stop();
  }

  static Page paired(String fingerprint) throws Exception {
    Page page = new Page();
    JSONObject code = new JSONObject().put("ia", 1).put("product", "x")
        .put("acuity", new JSONObject().put("user", "u").put("key", "k"))
        .put("mollie", new JSONObject().put("token", "t"))
        .put("sites", new org.json.JSONArray().put("www.leerplek.example"))
        .put("computer", new JSONObject().put("host", "127.0.0.1").put("port", stub.port())
            .put("fp", fingerprint).put("token", "tok"));
    page.call("pair", new JSONObject().put("text", code.toString()));
    return page;
  }

  JSONObject http(Page page, String method, String url) throws Exception {
    return page.call("http", new JSONObject().put("method", method).put("url", url).put("body", new JSONObject().put("n", 1)));
  }

  @Test public void httpPassesOnlyWhatTheRulesAllow() throws Exception {
    Page page = paired(stub.fingerprint());
    String at = ":" + stub.port();
    JSONObject r = http(page, "GET", "https://acuityscheduling.com" + at + "/api/v1/appointments?max=5");
    assertEquals(200, r.getInt("status"));
    JSONObject got = r.getJSONObject("json");
    assertEquals("GET", got.getString("method"));
    assertEquals("Basic " + Base64.getEncoder().encodeToString("u:k".getBytes()), got.getString("authorization"));

    got = http(page, "GET", "https://api.mollie.com" + at + "/v2/payments").getJSONObject("json");
    assertEquals("Bearer t", got.getString("authorization"));
    got = http(page, "POST", "https://www.leerplek.example" + at + "/api/learner/products").getJSONObject("json");
    assertEquals("{\"n\":1}", got.getString("body"));
    assertTrue(got.isNull("authorization"));

    String[][] refused = {
        { "GET", "http://acuityscheduling.com" + at + "/api/v1/appointments" },
        { "GET", "https://acuityscheduling.com" + at + "/admin" },
        { "POST", "https://acuityscheduling.com" + at + "/api/v1/clients" },
        { "POST", "https://api.mollie.com" + at + "/v2/payments" },
        { "POST", "https://www.leerplek.example" + at + "/api/other" },
        { "GET", "https://leerplek.example" + at + "/" },
    };
    for (String[] c : refused) assertEquals(c[1], "refused", http(page, c[0], c[1]).getString("error"));
    page.call("unpair");
    assertEquals("refused", http(page, "GET", "https://www.leerplek.example" + at + "/").getString("error"));
  }

  @Test public void computerTrustsOnlyThePairedCertificate() throws Exception {
    JSONObject ask = new JSONObject().put("method", "POST").put("path", "/api/mobile/ask")
        .put("body", new JSONObject().put("q", "hallo")).put("csrf", "c1");
    JSONObject r = paired(stub.fingerprint().toUpperCase()).call("computer", ask);
    assertEquals(200, r.getInt("status"));
    JSONObject got = r.getJSONObject("json");
    assertEquals("/api/mobile/ask", got.getString("path"));
    assertEquals("{\"q\":\"hallo\"}", got.getString("body"));
    assertTrue(got.getBoolean("cookie"));
    assertTrue(got.getBoolean("csrf"));

    String wrong = stub.fingerprint().replace('a', 'b').replace('0', '1');
    Page page = paired(wrong);
    assertEquals(0, page.call("computer", ask).getInt("status"));
    page.call("unpair");
    assertEquals("refused", page.call("computer", ask).getString("error"));
  }
}
