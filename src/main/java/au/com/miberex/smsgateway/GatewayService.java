/*
 * A foreground service that keeps an ongoing notification. Every 15 seconds on the main thread it
 * passes profile metadata to GatewayPoller, flushes pending delivery reports and updates the
 * online count. For each poll, pollProfile claims at most one command through GatewayClient and
 * records it in DeliveryJournal. It then queues the send on a single-thread modem executor, so
 * messages go out one at a time in order. Sent and delivered results come back through one
 * PendingIntent per part, addressed to SmsResultReceiver. If setup in onCreate fails, poller stays
 * null and no refresh loop is started.
 */
package au.com.miberex.smsgateway;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayService extends Service {
    private static final String CHANNEL = "midas_sms_gateway";
    private static final int NOTIFICATION = 4816;
    /**
     * A single thread means sends never overlap and run in the order pollProfile queued them.
     */
    private final ExecutorService modem = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProfileStore profiles;
    private DeliveryJournal journal;
    private GatewayPoller poller;
    /**
     * Reposts itself every 15 seconds on the main handler. onStartCommand removes any pending copy
     * first, so repeated start commands do not create parallel loops.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!GatewayConfig.enabled(GatewayService.this)) {
                stopSelf();
                return;
            }
            try {
                poller.refresh(profiles.metadata());
                DeliveryReportWorker.flushPending(GatewayService.this);
                updateNotification();
            } catch (Exception exception) {
                notifyText("Connection settings need attention");
            }
            // Reposted even after a failure, so the loop recovers once settings are fixed.
            handler.postDelayed(this, 15_000);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Midas SMS Gateway", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Called before anything that can throw, so the service is already in the foreground when
        // setup fails below.
        startForeground(NOTIFICATION, notification("Starting connections…"));
        try {
            profiles = new ProfileStore(this);
            journal = new DeliveryJournal(this);
            // Runs before the poller exists, so no new poll can begin until interrupted journal
            // entries are handled.
            journal.recoverInterrupted();
            poller = new GatewayPoller(this::pollProfile);
            DeliveryReportWorker.schedule(this);
        } catch (RuntimeException exception) {
            notifyText("Saved settings need repair — open the app");
            stopSelf();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        handler.removeCallbacks(refresh);
        if (poller != null) handler.post(refresh);
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read here, so a null intent is harmless.
        return START_STICKY;
    }

    private Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setContentTitle("Midas SMS Gateway").setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_chat).setContentIntent(open)
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }

    private void notifyText(String text) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(text));
    }

    private void updateNotification() throws Exception {
        JSONArray rows = profiles.metadata();
        int enabled = 0, connected = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getBoolean("enabled")) {
                enabled++;
                String id = row.getString("id");
                // A profile counts as online only if its detail is "Connected" and its last
                // contact was under 60 s ago. A contact 45 s ago counts, while one 75 s ago does
                // not.
                if (profiles.detail(id).equals("Connected") && System.currentTimeMillis() - profiles.lastContact(id) < 60_000) connected++;
            }
        }
        notifyText(connected + " / " + enabled + " connections online");
    }

    private void pollProfile(JSONObject local) {
        String id = local.optString("id");
        try {
            // Checked again on the worker thread because the setting or permission may have
            // changed since the tick queued this job.
            if (!GatewayConfig.enabled(this)) return;
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                profiles.status(id, "SMS permission required", 0);
                return;
            }
            // Only the id is taken from the poller's copy. The full profile is read again from the
            // store, and a profile that is now missing or disabled is skipped.
            JSONObject profile = profiles.profile(id);
            if (profile == null || !profile.optBoolean("enabled")) return;
            GatewayClient client = new GatewayClient();
            JSONObject command = client.claim(profile);
            // Set as soon as claim returns without throwing, even when there is no command to
            // send.
            profiles.status(id, "Connected", System.currentTimeMillis());
            if (command == null) return;
            // A negative subscription_id selects the default SmsManager.
            SmsManager manager = profile.getInt("subscription_id") >= 0
                    ? SmsManager.getSmsManagerForSubscriptionId(profile.getInt("subscription_id"))
                    : SmsManager.getDefault();
            ArrayList<String> parts = manager.divideMessage(command.getString("body"));
            // The journal entry, with its part count, is written before the send is queued. This
            // lets each per-part callback be matched to it.
            String localId = journal.prepare(profile, command.getLong("id"), parts.size());
            modem.execute(() -> {
                if (!GatewayConfig.enabled(this)) {
                    journal.uncertain(localId);
                    return;
                }
                // The send happens only if the journal accepts the move to dispatching. Otherwise
                // the job ends without sending.
                if (!journal.markDispatching(localId)) return;
                try {
                    ArrayList<PendingIntent> sent = new ArrayList<>();
                    ArrayList<PendingIntent> delivered = new ArrayList<>();
                    for (int part = 0; part < parts.size(); part++) {
                        sent.add(callback(localId, "sent", part));
                        delivered.add(callback(localId, "delivered", part));
                    }
                    // One part uses sendTextMessage. A three-part body goes through
                    // sendMultipartTextMessage with three sent and three delivered intents.
                    if (parts.size() == 1) manager.sendTextMessage(command.getString("to"), null, parts.get(0),
                            sent.get(0), delivered.get(0));
                    else manager.sendMultipartTextMessage(command.getString("to"), null, parts, sent, delivered);
                } catch (Exception exception) {
                    // After an exception it is unknown whether the message left, so the entry is
                    // marked uncertain rather than sent again.
                    journal.uncertain(localId);
                    profiles.status(id, "SMS outcome uncertain — check delivery history before retrying", 0);
                }
            });
        } catch (Exception exception) {
            // Messages from HttpFailure and IllegalStateException, such as those from
            // GatewaySecretStore, are shown as they are. Anything else gets a generic message.
            String message = exception instanceof GatewayClient.HttpFailure || exception instanceof IllegalStateException
                    ? exception.getMessage() : "Connection failed — verify server, token and network";
            profiles.status(id, message, 0);
        }
    }

    /**
     * All these intents share request code 0, but each has its own data URI. Intents that differ
     * in data are distinct PendingIntents, so FLAG_UPDATE_CURRENT does not overwrite the extras of
     * another part or kind. They are mutable from Android 12 on, so the system can add the
     * delivery report's pdu and format extras.
     */
    private PendingIntent callback(String id, String kind, int part) {
        Intent intent = new Intent(this, SmsResultReceiver.class)
                .setAction(getPackageName() + ".SMS_" + kind.toUpperCase(Locale.ROOT))
                .setData(Uri.parse(journal.callbackUri(id, kind, part)))
                .putExtra("local_id", id).putExtra("kind", kind).putExtra("part", part);
        return PendingIntent.getBroadcast(this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(refresh);
        if (poller != null) poller.stop();
        // shutdown rather than shutdownNow lets already queued sends still run.
        modem.shutdown();
        // Scheduled again so delivery reports keep being handled after the service ends.
        DeliveryReportWorker.schedule(this);
        super.onDestroy();
    }
}
