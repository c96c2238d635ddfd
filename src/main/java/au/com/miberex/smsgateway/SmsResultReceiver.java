/*
 * Handles the result broadcast for one part of an outgoing SMS. It records the outcome and result
 * code in DeliveryJournal, then schedules the report worker and flushes pending reports.
 */
package au.com.miberex.smsgateway;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String localId = intent.getStringExtra("local_id"),
                kind = intent.getStringExtra("kind");
        int part = intent.getIntExtra("part", -1);
        // Broadcasts missing the local id, kind or part index are ignored.
        if (localId == null || kind == null || part < 0) return;
        try (DeliveryJournal journal = new DeliveryJournal(context)) {
            journal.callback(localId, kind, part, getResultCode() == Activity.RESULT_OK,
                    getResultCode());
        } catch (RuntimeException ignored) { return; }
        DeliveryReportWorker.schedule(context);
        DeliveryReportWorker.flushPending(context);
    }
}
