/*
 * Handles the result broadcast for one part of an outgoing SMS. It records the outcome and result
 * code in DeliveryJournal, then schedules the report worker and flushes pending reports.
 */
package au.com.miberex.smsgateway;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

public class SmsResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String localId = intent.getStringExtra("local_id"),
                kind = intent.getStringExtra("kind");
        int part = intent.getIntExtra("part", -1);
        // Broadcasts missing the local id, kind or part index are ignored.
        if (localId == null || kind == null || part < 0) return;
        boolean ok = getResultCode() == Activity.RESULT_OK;
        byte[] pdu = intent.getByteArrayExtra("pdu");
        if (kind.equals("delivered") && pdu != null) {
            // A delivery comes with RESULT_OK and the carrier's status report: 0 (GSM) or 2 << 16
            // (CDMA) is delivered. While the centre still tries (GSM 0x20-0x3F, CDMA error class
            // 2), a later report decides.
            SmsMessage report = SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"));
            int status = report == null ? -1 : report.getStatus();
            if (status >= 0x20 && status < 0x40 || (status >> 24 & 3) == 2) return;
            ok = status == 0 || status == 2 << 16;
        }
        try (DeliveryJournal journal = new DeliveryJournal(context)) {
            journal.callback(localId, kind, part, ok, getResultCode());
        } catch (RuntimeException ignored) { return; }
        DeliveryReportWorker.schedule(context);
        DeliveryReportWorker.flushPending(context);
    }
}
