/*
 * Runs a caller-supplied task once for each enabled profile in a JSON array, using four worker
 * threads. Runs are triggered every 15 seconds by a single-thread scheduler and also right after
 * each refresh. Each tick reads the current volatile profiles array. The busy set and the started
 * map together stop an id from running twice at once, or more often than once per 15 seconds.
 * After stop, tick returns at once and queued jobs skip the task.
 */
package au.com.miberex.smsgateway;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayPoller {
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    /**
     * Four fixed threads and a queue of 128. When the queue is full, execute throws
     * RejectedExecutionException, which tick handles per profile.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128));
    /**
     * Holds ids whose task is queued or running. tick adds an id, and the job's finally block or a
     * rejection removes it.
     */
    private final Set<String> busy = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Maps each id to the time its last run was handed to the workers. tick checks it against the
     * 15-second interval.
     */
    private final Map<String, Long> started = new ConcurrentHashMap<>();
    private final Task task;
    private volatile JSONArray profiles = new JSONArray();
    private volatile boolean stopped;

    public interface Task { void run(JSONObject profile) throws Exception; }

    public GatewayPoller(Task task) {
        this.task = task;
        clock.scheduleWithFixedDelay(this::tick, 15_000, 15_000, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized because the scheduler thread and callers of refresh both run it. This makes the
     * check on started and the put that follows act as one step.
     */
    private synchronized void tick() {
        if (stopped) return;
        final JSONArray snapshot = profiles;
        final long now = System.currentTimeMillis();
        for (int i = 0; i < snapshot.length(); i++) {
            JSONObject profile = snapshot.optJSONObject(i);
            if (profile == null || !profile.optBoolean("enabled")) continue;
            final String id = profile.optString("id");
            // Each profile is polled at most once per interval and never concurrently with itself.
            if (id.isEmpty() || now - started.getOrDefault(id, 0L) < 15_000 || !busy.add(id)) continue;
            // For example, an id started at 1000 ms is skipped by a tick at 14000 ms, since 13000
            // is under 15000. A tick at 16000 ms runs it.
            started.put(id, now);
            try {
                workers.execute(() -> {
                    try {
                        if (!stopped) task.run(profile);
                    } catch (Exception ignored) {
                    } finally {
                        busy.remove(id);
                    }
                });
            } catch (RejectedExecutionException exception) {
                // Undoing both entries lets a rejected profile be tried again on the next tick,
                // instead of waiting out the interval.
                busy.remove(id);
                started.remove(id);
            }
        }
    }

    public void refresh(JSONArray values) {
        try {
            // Rebuilding the array from its string form gives a copy that later changes to the
            // caller's array do not affect. A parse failure becomes IllegalArgumentException.
            profiles = new JSONArray(values.toString());
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        // Ticks at once so newly enabled profiles start without waiting up to 15 seconds.
        tick();
    }

    public void stop() {
        // Set before shutdown so jobs still reaching a worker see it and skip the task.
        stopped = true;
        clock.shutdownNow();
        workers.shutdownNow();
    }
}
