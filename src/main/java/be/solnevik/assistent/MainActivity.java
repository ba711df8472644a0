/*
 * Builds the single WebView with JavaScript on and loads the bundled index page. It registers a
 * Bridge on the WebView under the name "Android". Every incoming intent, permission answer,
 * activity result and the teardown are passed to that same bridge object.
 */
package be.solnevik.assistent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/** The app's one screen: the page in a WebView, joined to the phone by the bridge. */
public class MainActivity extends Activity {
  private Bridge bridge;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView web = new WebView(this);
    web.setBackgroundColor(getColor(R.color.bg));
    web.getSettings().setJavaScriptEnabled(true);
    bridge = new Bridge(this, web);
    // The interface is registered before loadUrl so that the page's scripts can reach "Android" on
    // their first load.
    web.addJavascriptInterface(bridge, "Android");
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
    // The launching intent may carry shared text; intents that arrive while the activity already
    // runs come through onNewIntent instead.
    bridge.shareFrom(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent rather than the one that
    // launched the activity.
    setIntent(intent);
    bridge.shareFrom(intent);
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    bridge.onPermission(code, results);
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    bridge.onActivity(code, result);
  }

  @Override protected void onDestroy() {
    bridge.close();
    super.onDestroy();
  }
}
