package be.solnevik.assistent;

import android.content.Context;

import androidx.startup.InitializationProvider;

import com.google.mlkit.common.internal.MlKitInitProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: Robolectric hosts it and plays the page. Each line of the file named by
 * -Dops ({"id":…,"op":…,"args":{…}}) goes to the bridge's call(), and every answer and event that
 * the page gets is printed. Not part of the plain test run; the README shows the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // What Android does at process start: the app's own providers start WorkManager and ML Kit.
    Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    Robolectric.setupContentProvider(MlKitInitProvider.class, app.getPackageName() + ".mlkitinitprovider");
    Page page = new Page();
    int shown = 0;
    for (String line : Files.readAllLines(Path.of(System.getProperty("ops", "ops.txt")), StandardCharsets.UTF_8)) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      String id = "";
      try { id = new JSONObject(line).getString("id"); } catch (Exception ignored) {}
      page.bridge.call(line);
      try {
        page.answer(id, 60_000);
      } catch (AssertionError e) {
        System.out.println("(no answer within 60 s)");
      }
      for (; shown < page.got.size(); shown++) {
        String[] g = page.got.get(shown);
        System.out.println(("answer".equals(g[0]) ? "window.__native(" : "window.__nativeEvent(") + g[1] + ") " + g[2]);
      }
    }
  }
}
