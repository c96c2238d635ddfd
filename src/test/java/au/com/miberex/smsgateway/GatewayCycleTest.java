/*
 * Runs the whole gateway against two local GatewayServerStub servers: connections are added on the
 * screen, GatewayService is built and started as the system would, and the tests then inspect what
 * ShadowSmsManager recorded and what each server received. Send and delivery results are produced
 * by sending back the PendingIntents the app gave SmsManager, through fire() and deliver(), which
 * wait for the threads that work starts. await() polls a condition for up to 15 seconds because
 * polls and reports run off the test thread. open() grants SEND_SMS and registers subscription 7
 * before the activity opens; close() destroys the service and both servers.
 */
package au.com.miberex.smsgateway;

import static au.com.miberex.smsgateway.ConnectionsTest.TOKEN;
import static au.com.miberex.smsgateway.Screens.choose;
import static au.com.miberex.smsgateway.Screens.dialog;
import static au.com.miberex.smsgateway.Screens.field;
import static au.com.miberex.smsgateway.Screens.tap;
import static au.com.miberex.smsgateway.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.Spinner;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import au.com.miberex.smsgateway.stubs.GatewayServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The gateway's cycle against stand-in servers: claim, send, results, reports. */
@RunWith(RobolectricTestRunner.class)
public class GatewayCycleTest {
    /**
     * Four hundred characters is more than one SMS part; the send test expects three parts.
     */
    static final String LONG = "x".repeat(400);
    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayServerStub cms, billing;
    private MainActivity activity;
    private ServiceController<GatewayService> service;

    @Before public void open() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
        cms = new GatewayServerStub(TOKEN);
        billing = new GatewayServerStub(TOKEN);
        activity = Screens.open();
        for (int id : new int[] { -1, 7 }) { // The managers outlive a test; so would their records.
            sim(id).clearLastSentTextMessageParams();
            sim(id).clearLastSentMultipartTextMessageParams();
        }
    }

    @After public void close() {
        if (service != null) service.destroy();
        cms.close();
        billing.close();
    }

    /**
     * sim is the spinner position: 0 sends through the default manager and 1 through subscription
     * 7, as sendShortOnDefaultAndLongOnSim7 shows.
     */
    private void add(String name, GatewayServerStub server, int sim) {
        tap(activity, "Add Connection");
        choose("Other system");
        field("Connection name").setText(name);
        field("Server address").setText(server.url());
        field("Gateway token").setText(TOKEN);
        Screens.inDialog(Spinner.class).setSelection(sim);
        tap(activity, "Save");
    }

    /** Start Gateway on the screen, then the service as the system builds it, and its first poll. */
    private void startGateway() {
        tap(activity, "Start Gateway");
        // The intent the tap asked to start is reused so the service receives the same extras.
        Intent start = shadowOf(app).getNextStartedService();
        // create() then startCommand(0, 1) follows the system's order, and the controller is kept
        // so close() can destroy it.
        service = Robolectric.buildService(GatewayService.class, start).create().startCommand(0, 1);
        Screens.idle();
    }

    /**
     * Checks every 20 ms and fails after 15 seconds; CycleRulesTest uses it too.
     */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private static void fire(PendingIntent intent, int result) throws Exception { fire(intent, result, null); }

    /** Delivers a result broadcast as the radio would, then waits for the report flush it starts. */
    private static void fire(PendingIntent intent, int result, Intent extras) throws Exception {
        intent.send(RuntimeEnvironment.getApplication(), result, extras);
        Screens.idle();
        // Joins every thread whose name starts with Example so the work it started has finished
        // before the caller asserts.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Example")) thread.join();
    }

    /** The radio's delivery result: RESULT_OK with the carrier's GSM status report, TP-Status status. */
    private static void deliver(PendingIntent intent, int status) throws Exception {
        // Only the final byte varies, set from status; every other byte is fixed.
        byte[] pdu = { 0, 2, 1, 4, (byte) 0x81, 0x21, 0x43, 0x62, 0x21, 0x71, 0, 0, 0, 0, 0x62, 0x21, 0x71, 0, 0, 0, 0, (byte) status };
        fire(intent, Activity.RESULT_OK, new Intent().putExtra("pdu", pdu).putExtra("format", "3gpp"));
    }

    private static ShadowSmsManager sim(int id) {
        // A negative id picks the default SmsManager; any other id picks that subscription's
        // manager.
        return shadowOf(id < 0 ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(id));
    }

    private void sendShortOnDefaultAndLongOnSim7() throws Exception {
        cms.queue(11, "+61400000001", "Hello");
        billing.queue(21, "0400000002", LONG);
        add("CMS", cms, 0);
        add("Billing", billing, 1);
        startGateway();
        // The short text goes through single-part sending and the long one through multipart, so
        // each manager's other record stays empty.
        await("both sends", () -> sim(-1).getLastSentTextMessageParams() != null
                && sim(7).getLastSentMultipartTextMessageParams() != null);
    }

    private String notification() {
        // Reads the text of the notification posted under id 4816.
        Notification shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(4816);
        return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test public void startAndStopGatewayFromTheScreen() {
        // With SEND_SMS denied, Start Gateway only requests the permission and leaves the gateway
        // disabled.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        tap(activity, "Start Gateway");
        assertTrue(text(activity).contains("Allow SMS permission, then tap Start Gateway."));
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.SEND_SMS));
        assertFalse(GatewayConfig.enabled(app));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        tap(activity, "Start Gateway");
        assertTrue(GatewayConfig.enabled(app));
        assertTrue(text(activity).contains("Gateway is on"));
        assertEquals(GatewayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(activity, "Stop Gateway");
        assertFalse(GatewayConfig.enabled(app));
        assertEquals(GatewayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void serviceCountsOnlineConnectionsAndShowsFailedClaims() throws Exception {
        add("CMS", cms, 0);
        // Billing's server expects a different token, so its claims fail with 401 while CMS
        // connects.
        billing.token("f".repeat(64));
        add("Billing", billing, 0);
        startGateway();
        assertEquals("Starting connections…", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ProfileStore store = new ProfileStore(app);
        // Waits until Billing's detail has left Never connected and CMS shows Connected.
        await("both polls", () -> !store.detail(store.metadata().optJSONObject(1).optString("id")).equals("Never connected")
                && store.detail(store.metadata().optJSONObject(0).optString("id")).equals("Connected"));
        // Fifteen seconds of main-looper time let the notification be rebuilt from those details.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("1 / 2 connections online", notification());
        String screen = text(activity);
        assertTrue(screen, screen.contains("CMS\n" + cms.url().substring(8) + "\nConnected\n"));
        assertTrue(screen, screen.contains("Needs attention\nServer returned HTTP 401\n"));
    }

    @Test public void sendsEachClaimOnceOnTheDefaultAndAChosenSim() throws Exception {
        sendShortOnDefaultAndLongOnSim7();
        assertEquals("+61400000001", sim(-1).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Hello", sim(-1).getLastSentTextMessageParams().getText());
        // The 400-character text is split into three parts, each with its own delivery intent.
        assertEquals(3, sim(7).getLastSentMultipartTextMessageParams().getParts().size());
        assertEquals(LONG, String.join("", sim(7).getLastSentMultipartTextMessageParams().getParts()));
        assertEquals(3, sim(7).getLastSentMultipartTextMessageParams().getDeliveryIntents().size());
        // Both server queues are empty, so each message was claimed once.
        assertEquals(0, cms.queued() + billing.queued());
        assertNull(sim(-1).getLastSentMultipartTextMessageParams());
        assertNull(sim(7).getLastSentTextMessageParams());
    }

    @Test public void resultsAreReportedToTheServer() throws Exception {
        sendShortOnDefaultAndLongOnSim7();
        ShadowSmsManager.TextSmsParams text = sim(-1).getLastSentTextMessageParams();
        // local_id is read from the sent intent's saved extras so the delivered report's
        // provider_message_id can be checked against it.
        String localId = shadowOf(text.getSentIntent()).getSavedIntent().getStringExtra("local_id");
        fire(text.getSentIntent(), Activity.RESULT_OK);
        deliver(text.getDeliveryIntent(), 0x20); // The centre is still trying.
        // A still-trying status adds no report, so only the sent report exists.
        assertEquals(1, cms.reports(11).size());
        // Status 0 completes delivery and adds a second report, delivered, with
        // provider_message_id "android-" plus the local id.
        deliver(text.getDeliveryIntent(), 0);
        List<JSONObject> reports = cms.reports(11);
        assertEquals(2, reports.size());
        assertEquals("sent", reports.get(0).getString("status"));
        assertEquals("delivered", reports.get(1).getString("status"));
        assertEquals("android-" + localId, reports.get(1).getString("provider_message_id"));

        // One failed part among three yields one failed report with result code 1,
        // RESULT_ERROR_GENERIC_FAILURE, and no sent report.
        List<PendingIntent> sent = sim(7).getLastSentMultipartTextMessageParams().getSentIntents();
        fire(sent.get(0), Activity.RESULT_OK);
        fire(sent.get(1), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        fire(sent.get(2), Activity.RESULT_OK);
        reports = billing.reports(21);
        assertEquals(1, reports.size());
        assertEquals("failed", reports.get(0).getString("status"));
        assertEquals("Android SMS part failed; result=1", reports.get(0).getString("error"));
    }

    @Test public void aFailedDeliveryIsNotReportedAsDelivered() throws Exception {
        cms.queue(11, "+61400000001", "Hello");
        add("CMS", cms, 0);
        startGateway();
        await("the send", () -> sim(-1).getLastSentTextMessageParams() != null);
        fire(sim(-1).getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        deliver(sim(-1).getLastSentTextMessageParams().getDeliveryIntent(), 0x46); // Validity period expired.
        // An expired-validity status is a failed delivery, so no delivered report follows the sent
        // one.
        assertEquals(1, cms.reports(11).size());
        assertEquals("sent", cms.reports(11).get(0).getString("status"));
    }

    @Test public void failedReportsWaitForTheJobAndBlockOnAuthentication() throws Exception {
        cms.queue(11, "+61400000001", "Hello");
        add("CMS", cms, 0);
        startGateway();
        await("the send", () -> sim(-1).getLastSentTextMessageParams() != null);
        // With the server stopped the sent report cannot be posted; it stays pending and the job
        // with id 4820 is scheduled.
        cms.stop();
        fire(sim(-1).getLastSentTextMessageParams().getSentIntent(), Activity.RESULT_OK);
        try (DeliveryJournal journal = new DeliveryJournal(app)) {
            assertTrue(journal.summary().startsWith("1 pending reports"));
        }
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(4820) != null);

        cms.start();
        try (DeliveryJournal journal = new DeliveryJournal(app)) {
            // The minute of backoff passes.
            journal.getWritableDatabase().execSQL("UPDATE reports SET next_at=next_at-?", new Object[] { 60_000 });
        }
        DeliveryReportJob job = Robolectric.buildService(DeliveryReportJob.class).create().get();
        // The job is started directly with id 4820; onStartJob returning true means it goes on in
        // the background until it marks itself finished.
        assertTrue(job.onStartJob(new JobParameters(null, null, 4820, null, null, null, 0, false, false, false, null, null, null)));
        await("the job", () -> shadowOf(job).getIsJobFinished());
        assertEquals("sent", cms.reports(11).get(0).getString("status"));

        // Changing the server's token before delivery makes the delivered report fail
        // authentication, which Delivery details lists as blocked.
        cms.token("e".repeat(64));
        deliver(sim(-1).getLastSentTextMessageParams().getDeliveryIntent(), 0);
        tap(activity, "Delivery details");
        assertTrue(shadowOf(dialog()).getMessage().toString()
                .startsWith("1 pending reports · 0 uncertain sends · 1 reports blocked by server authentication"));
    }

    @Test public void interruptedSendsShowAsUncertainInDeliveryDetails() throws Exception {
        add("CMS", cms, 0);
        JSONObject origin = new ProfileStore(app).profiles().getJSONObject(0);
        try (DeliveryJournal journal = new DeliveryJournal(app)) {
            // Message 1 is only prepared, message 2 is dispatching without callbacks, and message
            // 3 is dispatching and sent; the summary after start counts 2 uncertain sends and 1
            // pending report.
            journal.prepare(origin, 1, 1);
            journal.markDispatching(journal.prepare(origin, 2, 1));
            journal.markDispatching(journal.prepare(origin, 3, 1));
            // Preparing message 3 again returns its existing id, so the callback lands on the
            // dispatching row.
            journal.callback(journal.prepare(origin, 3, 1), "sent", 0, true, -1);
        }
        startGateway();
        tap(activity, "Delivery details");
        assertTrue(shadowOf(dialog()).getMessage().toString()
                .startsWith("1 pending reports · 2 uncertain sends · 0 reports blocked by server authentication"));
    }
}
