/*
 * Tests the outbox ops and OutboxWorker against the local mailbox server. The page queues items
 * with outboxAdd, and outboxSync or the worker under WorkManager sends them to the paired computer
 * and reads the "done" answers it posts back. Statuses move from bewaard to verzonden, then to
 * verwerkt or fout, and results are kept apart from the list under Outbox.RES plus the id. The
 * last test checks the rules that Outbox.due and Outbox.sync use to choose what to send and what
 * to prune.
 */
package be.solnevik.assistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MailboxStub;

/** The outbox ops, and the worker that WorkManager runs, against the mailbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
  static MailboxStub mailbox;
  Application app;

  @BeforeClass public static void startMailbox() throws Exception {
    mailbox = MailboxStub.start(0);
  }

  @AfterClass public static void stopMailbox() {
    mailbox.stop();
  }

  // WorkManager keeps one instance a process: each test gets its own, with work run on demand.
  @Before public void workManager() {
    app = RuntimeEnvironment.getApplication();
    // SynchronousExecutor runs work on the calling thread, and the test driver decides when
    // constraints count as met, so each test controls exactly when the worker runs.
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
  }

  /**
   * Queues an item with status bewaard and a POST to /api/ask whose body carries the id, then
   * returns the outbox state that the op answers with.
   */
  static JSONObject add(Page page, String id, String kind) throws Exception {
    return page.call("outboxAdd", new JSONObject()
        .put("item", new JSONObject().put("id", id).put("kind", kind).put("status", "bewaard"))
        .put("req", new JSONObject().put("method", "POST").put("path", "/api/ask").put("body", new JSONObject().put("q", id))));
  }

  /**
   * Finds an item by id in a state's "items"; it returns null when the item is absent, which the
   * forget and prune checks rely on.
   */
  static JSONObject item(JSONObject state, String id) throws Exception {
    JSONArray a = state.getJSONArray("items");
    for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).getString("id"))) return a.getJSONObject(i);
    return null;
  }

  static JSONObject done(String id, int status, JSONObject json) throws Exception {
    return new JSONObject().put("kind", "done").put("id", id).put("status", status).put("json", json);
  }

  /**
   * A result in the shape the notification text is read from: job.result.say.
   */
  static JSONObject said(String text) throws Exception {
    return new JSONObject().put("ok", true).put("job", new JSONObject().put("result", new JSONObject().put("say", text)));
  }

  List<Notification> notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  JSONObject sync(Page page) throws Exception {
    return page.call("outboxSync", new JSONObject().put("ms", 0));
  }

  @Test public void queuesSendsAndReadsAnswers() throws Exception {
    Page page = new Page();
    Computer pc = MailboxTest.pair(page, mailbox.base());
    assertEquals("bewaard", item(add(page, "o1", "question"), "o1").getString("status"));
    // outboxReq returns the stored request while the item is open; once the item is verwerkt it
    // gives null.
    assertEquals("/api/ask", page.call("outboxReq", new JSONObject().put("id", "o1")).getJSONObject("req").getString("path"));
    JSONObject sent = item(sync(page), "o1");
    assertEquals("verzonden", sent.getString("status"));
    // tries counts send attempts, and one sync sent the item once.
    assertEquals(1, sent.getInt("tries"));
    JSONObject env = pc.requests().get(0);
    assertEquals("o1", env.getString("id"));
    assertEquals("{\"q\":\"o1\"}", env.getJSONObject("body").toString());
    // The computer receives an envelope rather than the bare request: the item's id, the request
    // body and "outbox" true.
    assertTrue(env.getBoolean("outbox"));

    pc.answer(done("o1", 200, said("Morgen om tien uur")), false);
    // This sync reads the "done", marks o1 verwerkt and records that contact went via "internet";
    // the page's later "contact" op switches that to "direct".
    JSONObject state = sync(page);
    assertEquals("verwerkt", item(state, "o1").getString("status"));
    assertEquals("internet", state.getJSONObject("contact").getString("via"));
    assertEquals("Morgen om tien uur", page.call("outboxResult", new JSONObject().put("id", "o1"))
        .getJSONObject("json").getJSONObject("job").getJSONObject("result").getString("say"));
    assertTrue(page.call("outboxReq", new JSONObject().put("id", "o1")).isNull("req"));
    // Notifications are not allowed here: the answer is kept, and nothing is shown.
    assertTrue(notifications().isEmpty());

    add(page, "o2", "text");
    sync(page);
    // A status-500 answer, posted as a file, turns the item into fout and copies error.message
    // into the item's "error".
    pc.answer(done("o2", 500, new JSONObject().put("ok", false).put("error", new JSONObject().put("message", "kapot"))), true);
    JSONObject failed = item(sync(page), "o2");
    assertEquals("fout", failed.getString("status"));
    assertEquals("kapot", failed.getString("error"));
    // outboxRetry puts a failed item back to bewaard, which Outbox.due treats as due at once.
    assertEquals("bewaard", item(page.call("outboxRetry", new JSONObject().put("id", "o2")), "o2").getString("status"));

    // outboxForget drops the item and its stored result.
    assertEquals(null, item(page.call("outboxForget", new JSONObject().put("id", "o1")), "o1"));
    assertTrue(page.call("outboxResult", new JSONObject().put("id", "o1")).isNull("json"));
    // outboxMark refuses bewaard as a target status; marking verwerkt with a result stores that
    // result as the item's json.
    assertEquals("refused", page.call("outboxMark", new JSONObject().put("id", "o2").put("status", "bewaard")).getString("error"));
    JSONObject marked = page.call("outboxMark", new JSONObject().put("id", "o2").put("status", "verwerkt")
        .put("result", new JSONObject().put("ok", true)));
    assertEquals("verwerkt", item(marked, "o2").getString("status"));
    assertTrue(page.call("outboxResult", new JSONObject().put("id", "o2")).getJSONObject("json").getBoolean("ok"));
    page.call("contact");
    assertEquals("direct", page.call("outboxList").getJSONObject("contact").getString("via"));
  }

  @Test public void workerSendsReadsNotifiesAndStops() throws Exception {
    // With the permission granted, the worker's finished answer shows a notification, unlike in
    // the first test.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Page page = new Page();
    Computer pc = MailboxTest.pair(page, mailbox.base());
    add(page, "w1", "question");
    WorkManager wm = WorkManager.getInstance(app);
    // outboxAdd enqueued two unique works, "outbox-now" and "outbox-every"; neither has run yet,
    // because the test driver holds them until constraints are met.
    WorkInfo now = wm.getWorkInfosForUniqueWork("outbox-now").get().get(0);
    assertEquals(WorkInfo.State.ENQUEUED, now.getState());
    assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("outbox-every").get().get(0).getState());

    // The computer thread waits for the request the worker sends and answers it; join holds the
    // test until that answer was posted.
    Thread computer = pc.answerWhenAsked(200, said("Je les is verzet naar vrijdag."));
    // On the synchronous executor the worker runs inside this call: it sends w1, then reads the
    // answer that the computer thread supplies.
    WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(now.getId());
    computer.join();
    assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(now.getId()).get().getState());
    assertEquals("verwerkt", item(page.call("outboxList"), "w1").getString("status"));
    // With nothing left out, "outbox-every" ends up cancelled.
    assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork("outbox-every").get().get(0).getState());
    assertEquals(1, notifications().size());
    Notification n = notifications().get(0);
    assertEquals("Je antwoord is klaar", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Je les is verzet naar vrijdag.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test public void workerAsksForALaterRunWhileAnAnswerIsOnItsWay() throws Exception {
    Page page = new Page();
    MailboxTest.pair(page, mailbox.base());
    // The sync sends l1, so it stays verzonden and waits for an answer.
    add(page, "l1", "text");
    sync(page);
    // Paired again without a mailbox: the worker has nothing to read, and the request is still out.
    page.call("pair", new JSONObject().put("text", "{\"ia\":1}"));
    // The worker is run directly, outside the unique works; it still succeeds, enqueues
    // "outbox-later" and leaves "outbox-every" queued, since l1 is still out.
    ListenableWorker.Result r = TestListenableWorkerBuilder.from(app, OutboxWorker.class).build().startWork().get();
    assertEquals(ListenableWorker.Result.success(), r);
    WorkManager wm = WorkManager.getInstance(app);
    assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("outbox-later").get().get(0).getState());
    assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("outbox-every").get().get(0).getState());
  }

  @Test public void dueAndPruneRules() throws Exception {
    // Traces Outbox.due: bewaard is due at once and fout never. A verzonden item turns due again
    // somewhere between 9 and 11 hours after sentAt, or between 1 and 3 hours when it has a photo.
    long now = System.currentTimeMillis(), hour = 3_600_000L;
    assertTrue(Outbox.due(new JSONObject().put("status", "bewaard").put("sentAt", now), now));
    assertFalse(Outbox.due(new JSONObject().put("status", "fout"), now));
    assertFalse(Outbox.due(new JSONObject().put("status", "verzonden").put("sentAt", now - 9 * hour), now));
    assertTrue(Outbox.due(new JSONObject().put("status", "verzonden").put("sentAt", now - 11 * hour), now));
    assertFalse(Outbox.due(new JSONObject().put("status", "verzonden").put("sentAt", now - hour).put("hasPhoto", true), now));
    assertTrue(Outbox.due(new JSONObject().put("status", "verzonden").put("sentAt", now - 3 * hour).put("hasPhoto", true), now));

    // Finished items go seven days after they were done; others stay.
    Vault v = new Vault(app);
    // The list is written straight into the vault under Outbox.LIST, with a result under
    // Outbox.RES plus "old", so pruning is tested without going through the ops.
    v.put(Outbox.LIST, new JSONArray()
        .put(new JSONObject().put("id", "old").put("status", "verwerkt").put("doneAt", now - 8 * 24 * hour))
        .put(new JSONObject().put("id", "new").put("status", "verwerkt").put("doneAt", now - hour))
        .put(new JSONObject().put("id", "err").put("status", "fout")).toString());
    v.put(Outbox.RES + "old", "{}");
    // "old" was done 8 days ago and goes, together with its result. "new" was done an hour ago and
    // stays, as does "err", which has no doneAt.
    JSONObject state = Outbox.sync(app, 0);
    assertEquals(2, state.getJSONArray("items").length());
    assertEquals(null, item(state, "old"));
    assertEquals(null, v.get(Outbox.RES + "old"));
    // With only verwerkt and fout items left, the first count from Outbox.waiting is 0.
    assertEquals(0, Outbox.waiting(state)[0]);
  }
}
