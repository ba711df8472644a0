/*
 * Robolectric tests that start MainActivity through Page and drive the bridge one op at a time.
 * They cover the page setup and app resources, pairing and unpairing from a JSON code, and the
 * typed key-value store the page uses. They also cover how malformed messages are answered and the
 * start of WorkManager from the manifest. Each test builds its own Page, so every test gets a
 * fresh activity and bridge.
 */
package be.solnevik.assistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * A pairing code the bridge accepts: "ia" 1, a product and a calendar list, with no "mailbox"
   * and no "computer" entry, which is why "paired" later reports both as false.
   */
  static final String CODE = "{\"ia\":1,\"product\":\"integrales\",\"calendars\":[\"a\"]}";

  @Test public void opensThePageWithTheBridge() throws Exception {
    Page page = new Page();
    assertEquals(page.activity.getColor(R.color.bg), shadowOf(page.web).getBackgroundColor());
    assertEquals("file:///android_asset/index.html", shadowOf(page.web).getLastLoadedUrl());
    assertTrue(new String(page.activity.getAssets().open("index.html").readAllBytes()).contains("window.__native ="));
    assertNotNull(page.bridge);
    assertTrue(page.web.getSettings().getJavaScriptEnabled());
    ApplicationInfo app = page.activity.getApplicationInfo();
    assertEquals("Assistent", page.activity.getString(R.string.app_name));
    assertEquals(R.mipmap.ic_launcher, app.icon);
    assertEquals(R.style.Theme_App, app.theme);
    assertNotNull(page.activity.getDrawable(R.mipmap.ic_launcher));
  }

  @Test public void pairsAndUnpairs() throws Exception {
    Page page = new Page();
    assertFalse(page.call("paired").getBoolean("paired"));
    // Two rejected codes, one with an "ia" other than 1 and one that is not JSON at all; both give
    // the error word "failed" instead of throwing.
    assertEquals("failed", page.call("pair", new JSONObject().put("text", "{\"ia\":2}")).getString("error"));
    assertEquals("failed", page.call("pair", new JSONObject().put("text", "geen code")).getString("error"));
    assertTrue(page.call("pair", new JSONObject().put("text", CODE)).getBoolean("ok"));
    // chooseRate writes to the "voice" preferences, so the later check that "voice" is empty shows
    // that unpair clears more than the vault.
    page.call("chooseRate", new JSONObject().put("rate", "1.5"));
    JSONObject p = page.call("paired");
    assertTrue(p.getBoolean("paired"));
    assertEquals("integrales", p.getString("product"));
    assertEquals("[\"a\"]", p.getJSONArray("calendars").toString());
    assertFalse(p.getBoolean("computer"));
    assertFalse(p.getBoolean("mailbox"));
    // With no "sites" in the code, "paired" reports a default list of two sites; the last lines
    // show that an explicit empty list is kept as it is.
    assertEquals("[\"www.leerplek.example\",\"academie.leerplek.example\"]", p.getJSONArray("sites").toString());

    assertTrue(page.call("unpair").getBoolean("ok"));
    assertFalse(page.call("paired").getBoolean("paired"));
    assertEquals(0, page.activity.getSharedPreferences("voice", Context.MODE_PRIVATE).getAll().size());

    // The test entry keeps a code the same way; an explicit empty list of sites stays empty.
    page.bridge.pairForTest("{\"ia\":1,\"product\":\"integrales\",\"sites\":[]}");
    // Polls "paired" up to 200 times, 10 ms apart (about two seconds), before it reads the sites.
    for (int i = 0; i < 200 && !page.call("paired").getBoolean("paired"); i++) Thread.sleep(10);
    assertEquals(0, page.call("paired").getJSONArray("sites").length());
  }

  @Test public void storesPageValuesWithTheirType() throws Exception {
    Page page = new Page();
    // Each value is stored and read back, and both the class and the text must match: the string
    // "42" stays apart from the number 42, and JSON objects and arrays stay apart from their text.
    Object[] values = { "hallo wereld", "42", 42, true, new JSONObject().put("a", 1), new JSONArray().put("x") };
    for (Object v : values) {
      page.call("storeSet", new JSONObject().put("key", "k").put("value", v));
      Object back = page.call("storeGet", new JSONObject().put("key", "k")).get("value");
      assertEquals(v.getClass(), back.getClass());
      assertEquals(v.toString(), back.toString());
    }
    page.call("storeDel", new JSONObject().put("key", "k"));
    assertTrue(page.call("storeGet", new JSONObject().put("key", "k")).isNull("value"));
    // Page keys live under "s:", apart from the pairing.
    page.call("pair", new JSONObject().put("text", CODE));
    // storeGet with the key "creds" reads the vault key "s:creds", so the pairing just stored
    // under "creds" stays out of the page's reach.
    assertTrue(page.call("storeGet", new JSONObject().put("key", "creds")).isNull("value"));
  }

  @Test public void answersMistakes() throws Exception {
    Page page = new Page();
    assertEquals("unknown", page.call("fly").getString("error"));
    // Text that is not JSON carries no id, so its answer is filed under the empty id, and
    // answer("") waits up to 5 s for it.
    page.bridge.call("geen json");
    assertEquals("failed", page.answer("", 5000).getString("error"));
    // storeGet without a "key" argument also answers "failed".
    assertEquals("failed", page.call("storeGet").getString("error"));
  }

  @Test public void startsWorkManagerFromTheManifest() {
    Context app = RuntimeEnvironment.getApplication();
    // Starts androidx-startup's InitializationProvider under the authority the manifest gives it,
    // then checks that WorkManagerInitializer ran eagerly and that WorkManager is ready without
    // any call from the app.
    Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    assertTrue(AppInitializer.getInstance(app).isEagerlyInitialized(WorkManagerInitializer.class));
    assertTrue(WorkManager.isInitialized());
  }
}
