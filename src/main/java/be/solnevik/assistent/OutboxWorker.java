package be.solnevik.assistent;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

/**
 * Sends what is due, waits a while for answers, and stops the periodic work once
 * nothing is left waiting.
 */
public class OutboxWorker extends Worker {
  public OutboxWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

  @Override public Result doWork() {
    Context ctx = getApplicationContext();
    try {
      // Each run waits at most 25 s for answers.
      JSONObject state = Outbox.sync(ctx, 25000);
      int[] wait = Outbox.waiting(state);
      if (wait[0] == 0) Outbox.stop(ctx);          // the queue is empty: no periodic work needed
      else if (wait[1] > 0) Outbox.later(ctx, 60); // something was sent recently: check again soon
      return Result.success();
    } catch (Exception e) {
      // Any failure asks WorkManager to run again later with backoff.
      return Result.retry();
    }
  }
}
