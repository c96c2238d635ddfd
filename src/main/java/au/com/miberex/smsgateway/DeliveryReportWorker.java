/*
 * Sends queued delivery reports to the gateway server and arranges retries. runNow reads due
 * reports from DeliveryJournal, posts each through GatewayClient, and acknowledges or records a
 * failure per report. Afterwards schedule queues a job only while unacknowledged, unblocked
 * reports remain. flushPending runs the same work on a new thread, and the scheduled job calls
 * runNow directly.
 */
package au.com.miberex.smsgateway;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeliveryReportWorker {
    /**
     * Only one flush runs per process at a time; a call made while one is running returns at once.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    public static void schedule(Context context)
    {
        try (DeliveryJournal journal = new DeliveryJournal(context)) {
            if (!journal.needsRetry()) return;
            // A fixed job id makes each schedule call replace the pending job rather than add
            // another; the job persists across reboot, needs any network and waits at least a
            // minute.
            JobInfo job = new JobInfo.Builder(4820, new ComponentName(context, DeliveryReportJob.class))
                .setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(60_000).build();
            context.getSystemService(JobScheduler.class).schedule(job);
        } catch (RuntimeException ignored) { /* scheduling failures are ignored */ }
    }

    public static void flushPending(Context context)
    {
        Context app = context.getApplicationContext();
        new Thread(() -> runNow(app), "ExampleDeliveryReports").start();
    }

    public static void runNow(Context context)
    {
        if (!BUSY.compareAndSet(false, true)) return;
        try (DeliveryJournal journal = new DeliveryJournal(context)) {
            JSONArray reports = journal.pendingReports();
            GatewayClient client = new GatewayClient();
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                try {
                    client.report(report);
                    journal.acknowledge(report.getLong("report_id"));
                } catch (Exception failure) {
                    // HTTP 401 or 403 blocks the report; any other exception, including parse and
                    // network errors, only delays it.
                    boolean auth = failure instanceof GatewayClient.HttpFailure && (((GatewayClient.HttpFailure)failure).status == 401 || ((GatewayClient.HttpFailure)failure).status == 403); journal.failedReport(report.getLong("report_id"), report.getInt("attempts"), auth);
                }
            }
        } catch (Exception ignored) {
            // Unacknowledged reports stay in the journal and are retried later.
        } finally {
            BUSY.set(false);
            // Runs after the flag is cleared, even when the flush failed, so leftover reports
            // always get another job.
            schedule(context);
        }
    }
}
