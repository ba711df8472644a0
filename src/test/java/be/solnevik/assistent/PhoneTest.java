/*
 * Tests the ops that reach the device's own services: shared text and files, the clipboard and a
 * chat-app hand-off, text to speech, dictation, permission requests, the camera and the scanner.
 * Robolectric's shadows record what the bridge asks of each service. They also let the test fire
 * the callbacks itself, such as onInit, recognizer results or an activity result. Each test
 * therefore checks both the request made and the answer the page gets.
 */
package be.solnevik.assistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The ops and intents that reach the phone's own services; Robolectric's shadows play the device. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
  /**
   * A text/plain ACTION_SEND aimed at MainActivity, as another app's share sheet sends it; the
   * text may be null when a stream is added instead.
   */
  static Intent share(String text) {
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  @Test public void sharedTextArrivesOnce() throws Exception {
    Page page = new Page(share("Les op dinsdag").putExtra(Intent.EXTRA_SUBJECT, "Planning"));
    // The shared text fires one "shared" event at start; reading it with the "shared" op empties
    // it, so a second read gives "".
    assertEquals(1, page.events("shared").size());
    JSONObject got = page.call("shared");
    assertEquals("Les op dinsdag", got.getString("text"));
    assertEquals("Planning", got.getString("subject"));
    assertEquals("", page.call("shared").getString("text"));

    // A text file shared while the app runs.
    Uri uri = Uri.parse("content://notes/les.txt");
    shadowOf(page.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("Uit een bestand".getBytes()));
    // newIntent reaches onNewIntent, which hands the intent to the bridge; the bridge reads the
    // stream through the content resolver and fires a second event.
    page.controller.newIntent(share(null).putExtra(Intent.EXTRA_STREAM, uri));
    assertEquals(2, page.events("shared").size());
    assertEquals("Uit een bestand", page.call("shared").getString("text"));
  }

  @Test public void copiesAndOpensClaude() throws Exception {
    Page page = new Page();
    ClipboardManager cm = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // copy puts the text on the primary clip.
    page.call("copy", new JSONObject().put("text", "kopie"));
    assertEquals("kopie", cm.getPrimaryClip().getItemAt(0).getText().toString());

    // While no app resolves the target package, openClaude copies the text and starts a chooser,
    // answering "chooser".
    assertEquals("chooser", page.call("openClaude", new JSONObject().put("text", "Wat is een les?")).getString("opened"));
    assertEquals("Wat is een les?", cm.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(page.activity).getNextStartedActivity().getAction());

    Intent claude = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.anthropic.claude");
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new android.content.pm.ActivityInfo();
    ri.activityInfo.packageName = "com.anthropic.claude";
    ri.activityInfo.name = "com.anthropic.claude.Main";
    // Once the package manager resolves an ACTION_SEND for that package, openClaude starts it
    // directly, with the text as EXTRA_TEXT.
    shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(claude, ri);
    assertEquals("claude", page.call("openClaude", new JSONObject().put("text", "Nog een vraag")).getString("opened"));
    Intent started = shadowOf(page.activity).getNextStartedActivity();
    assertEquals("com.anthropic.claude", started.getPackage());
    assertEquals("Nog een vraag", started.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void voicesAndSpeech() throws Exception {
    // Four voices: two nl-BE voices, one of them flagged not installed; one nl-NL voice; and one
    // en-US voice. The answer lists only the installed Dutch voices, with the nl-BE network voice
    // first and chosen, so "nl-be-z" and "en-us" are left out.
    ShadowTextToSpeech.addVoice(new Voice("nl-nl-x", new Locale("nl", "NL"), 400, 200, false, Set.of()));
    ShadowTextToSpeech.addVoice(new Voice("nl-be-a", new Locale("nl", "BE"), 300, 200, true, Set.of()));
    ShadowTextToSpeech.addVoice(new Voice("nl-be-z", new Locale("nl", "BE"), 300, 200, false,
        Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
    ShadowTextToSpeech.addVoice(new Voice("en-us", Locale.US, 500, 200, false, Set.of()));
    Page page = new Page();
    String id = page.send("voices", new JSONObject());
    // The engine is created only when the op runs, so the test waits for it and then fires onInit
    // SUCCESS itself; the answer comes only after that.
    page.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 5000);
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    JSONObject v = page.answer(id, 5000);
    assertEquals("[{\"id\":\"nl-be-a\",\"label\":\"Vlaams, online\",\"chosen\":true},"
        + "{\"id\":\"nl-nl-x\",\"label\":\"Nederlands\",\"chosen\":false}]", v.getJSONArray("voices").toString());

    page.call("chooseVoice", new JSONObject().put("id", "nl-nl-x"));
    page.call("chooseRate", new JSONObject().put("rate", "1.5"));
    // After chooseVoice, the second entry, nl-nl-x, is the one marked chosen.
    assertTrue(page.call("voices").getJSONArray("voices").getJSONObject(1).getBoolean("chosen"));
    String said = page.send("speak", new JSONObject().put("text", "Goedemorgen"));
    page.until(() -> "Goedemorgen".equals(shadowOf(tts).getLastSpokenText()), 5000);
    // The chosen voice is set on the engine before it speaks.
    assertEquals("nl-nl-x", shadowOf(tts).getCurrentVoice().getName());
    // The engine's shadow reports the end of speaking, and then the answer comes.
    page.answer(said, 5000);
    // stopSpeak answers ok, and the count shows that the speak got exactly one answer, with the
    // end of speech included in it.
    assertTrue(page.call("stopSpeak").getBoolean("ok"));
    assertEquals(1, page.got.stream().filter(g -> g[1].equals(said)).count());
    // A rate that is no number is refused, and speaking goes on at the kept rate.
    assertEquals("failed", page.call("chooseRate", new JSONObject().put("rate", "snel")).getString("error"));
    // speak still answers after the refused rate.
    page.answer(page.send("speak", new JSONObject().put("text", "Nog eens")), 5000);
  }

  @Test public void speechAnswersEachTimeAfterTheEngineFailed() throws Exception {
    Page page = new Page();
    String first = page.send("speak", new JSONObject().put("text", "Hallo"));
    page.until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 5000);
    // After onInit ERROR the waiting speak answers "no voice", and the next speak answers the same
    // without any further onInit from the test.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
    assertEquals("no voice", page.answer(first, 5000).getString("error"));
    assertEquals("no voice", page.answer(page.send("speak", new JSONObject().put("text", "Hallo")), 5000).getString("error"));
  }

  @Test public void dictationAsksForTheMicrophoneAndHears() throws Exception {
    Page page = new Page();
    String id = page.send("listen", new JSONObject());
    // Without RECORD_AUDIO, listen first asks for it with request code 11; the test feeds a denial
    // through the activity, and the bridge turns it into blocked true.
    page.until(() -> shadowOf(page.activity).getLastRequestedPermission() != null, 5000);
    ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
    assertEquals(11, asked.requestCode);
    page.activity.onRequestPermissionsResult(11, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
    assertTrue(page.answer(id, 5000).getBoolean("blocked"));

    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // With the permission but no recognition service installed, listen answers "unavailable".
    assertEquals("unavailable", page.call("listen").getString("error"));

    ResolveInfo ri = new ResolveInfo();
    ri.serviceInfo = new ServiceInfo();
    ri.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
    ri.serviceInfo.name = "com.google.android.voicesearch.Service";
    // A registered service for RecognitionService.SERVICE_INTERFACE makes recognition available,
    // so listen now creates a recognizer.
    shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    id = page.send("listen", new JSONObject());
    page.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 5000);
    SpeechRecognizer rec = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // The recognizer intent asks for the language nl-BE.
    assertEquals("nl-BE", shadowOf(rec).getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
    Bundle partial = new Bundle();
    partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("morgen")));
    // Partial results go out as a "partial" event with the first hypothesis; final results answer
    // with the first hypothesis as text, all of them as options, and an empty error.
    shadowOf(rec).triggerOnPartialResults(partial);
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("morgen om tien", "morgen om tien uur")));
    shadowOf(rec).triggerOnResults(results);
    JSONObject heard = page.answer(id, 5000);
    assertEquals("morgen om tien", heard.getString("text"));
    assertEquals(2, heard.getJSONArray("options").length());
    assertEquals("", heard.getString("error"));
    assertEquals("{\"text\":\"morgen\"}", page.events("partial").get(0));

    // Each pair is a recognizer error code and the word listen should answer with; every round
    // waits for a new recognizer, because each listen builds its own.
    String[][] errors = { { "7", "quiet" }, { "2", "offline" }, { "5", "unavailable" } };
    for (String[] e : errors) {
      SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
      id = page.send("listen", new JSONObject());
      page.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before, 5000);
      shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(Integer.parseInt(e[0]));
      assertEquals(e[1], page.answer(id, 5000).getString("error"));
    }
    assertTrue(page.call("stopListen").getBoolean("ok"));
  }

  @Test public void asksForNotifications() throws Exception {
    Page page = new Page();
    String id = page.send("askNotify", new JSONObject());
    page.until(() -> shadowOf(page.activity).getLastRequestedPermission() != null, 5000);
    ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
    // Notifications are asked for with request code 13; once the permission is granted, askNotify
    // answers granted true without another request.
    assertEquals(13, asked.requestCode);
    page.activity.onRequestPermissionsResult(13, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
    assertTrue(page.answer(id, 5000).getBoolean("granted"));
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(page.call("askNotify").getBoolean("granted"));
  }

  @Test public void takesAPhoto() throws Exception {
    Page page = new Page();
    String id = page.send("photo", new JSONObject());
    // photo starts the camera for result with request code 12 and an EXTRA_OUTPUT uri under the
    // app's own authority, backed by a file in the cache's "photos" folder.
    page.until(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null, 5000);
    ShadowActivity.IntentForResult camera = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(12, camera.requestCode);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals("be.solnevik.assistent.ca.files", out.getAuthority());
    // The camera writes its picture where the URI points.
    File[] files = new File(page.activity.getCacheDir(), "photos").listFiles();
    assertEquals(1, files.length);
    // A 3000 by 2000 JPEG at quality 95 is written as the camera's picture; the answer's Base64
    // must decode to at most 680000 bytes that begin with the JPEG start marker FF D8.
    Bitmap picture = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.rgb(200, 120, 40));
    try (FileOutputStream o = new FileOutputStream(files[0])) { picture.compress(Bitmap.CompressFormat.JPEG, 95, o); }
    shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    String jpeg = page.answer(id, 10_000).getString("base64");
    byte[] b = android.util.Base64.decode(jpeg, android.util.Base64.NO_WRAP);
    assertTrue(b.length > 0 && b.length <= 680_000);
    assertEquals((byte) 0xFF, b[0]);
    assertEquals((byte) 0xD8, b[1]);
    // The file the camera wrote is deleted once the photo has been read.
    assertFalse(files[0].exists());

    id = page.send("photo", new JSONObject());
    page.until(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null, 5000);
    // A cancelled camera answers with an empty object.
    shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(0, page.answer(id, 5000).length());
  }

  @Test public void scanEndsInAnAnswer() throws Exception {
    // What Android does at process start: ML Kit's provider from the manifest starts it.
    Robolectric.setupContentProvider(com.google.mlkit.common.internal.MlKitInitProvider.class,
        RuntimeEnvironment.getApplication().getPackageName() + ".mlkitinitprovider");
    Page page = new Page();
    // No Play services here: the scanner cannot run, and the page gets the code's failure text.
    assertEquals("De camera start niet. Probeer opnieuw.", page.call("scan").getString("error"));
  }
}
