/*
 * Wraps one private SharedPreferences file named "vault" as a plain string map, so callers build
 * and parse any JSON themselves. wipe removes every key at once, the pairing and outbox included.
 */
package be.solnevik.assistent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private store: the pairing data ("creds"), the page's values ("s:…") and the outbox.
 * Writes are committed before they return.
 */
final class Vault {
  private final SharedPreferences prefs;

  Vault(Context ctx) {
    prefs = ctx.getSharedPreferences("vault", Context.MODE_PRIVATE);
  }

  /** @return the value, or null when there is none. */
  String get(String key) {
    return prefs.getString(key, null);
  }

  void put(String key, String value) {
    // commit writes to disk on the calling thread, unlike apply.
    prefs.edit().putString(key, value).commit();
  }

  void delete(String key) {
    prefs.edit().remove(key).commit();
  }

  void wipe() {
    prefs.edit().clear().commit();
  }
}
