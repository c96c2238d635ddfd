/*
 * Tests DeliveryJournal, GatewayClient and GatewayPoller directly, without the screen. Each test
 * installs AndroidKeyStoreStub, opens a journal on the Robolectric application and closes it
 * afterwards; origin is the profile record handed to prepare(). The journal tests call prepare,
 * markDispatching, callback, pendingReports, acknowledge and failedReport in the order of the send
 * cycle and check delivery state, report rows and backoff, partly by querying its database
 * directly.
 */
package au.com.miberex.smsgateway;

import static au.com.miberex.smsgateway.ConnectionsTest.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import au.com.miberex.smsgateway.stubs.AndroidKeyStoreStub;
import au.com.miberex.smsgateway.stubs.GatewayServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the send-and-report cycle rests on. */
@RunWith(RobolectricTestRunner.class)
public class CycleRulesTest {
    private DeliveryJournal journal;
    private JSONObject origin;

    @Before public void open() throws Exception {
        AndroidKeyStoreStub.install();
        journal = new DeliveryJournal(RuntimeEnvironment.getApplication());
        origin = new JSONObject().put("id", "p1").put("server", "https://localhost:1").put("name", "CMS")
                .put("revision", "r1").put("token", TOKEN).put("subscription_id", -1);
    }

    @After public void close() { journal.close(); }

    private String state(String id) { return journal.delivery(id).optString("state"); }

    @Test public void aRepeatedClaimIsOneDeliveryDispatchedOnce() {
        // The same origin and message 5 give the same id, so a repeated claim is one delivery, and
        // markDispatching succeeds only the first time.
        String first = journal.prepare(origin, 5, 2);
        assertEquals(first, journal.prepare(origin, 5, 2));
        assertTrue(journal.markDispatching(first));
        assertFalse(journal.markDispatching(first));
        assertFalse(journal.markDispatching(journal.prepare(origin, 5, 2)));
    }

    @Test public void failureIsStickyAndEachStatusIsReportedOnce() throws Exception {
        String id = journal.prepare(origin, 5, 2);
        journal.markDispatching(id);
        // A delivery prepared with 2 parts gets callbacks for part indexes 0 and 1; repeating part
        // 0's success changes nothing, and with one of two parts sent it stays dispatching.
        journal.callback(id, "sent", 0, true, -1);
        journal.callback(id, "sent", 0, true, -1);
        assertEquals("dispatching", state(id));
        // One failed part makes the delivery failed; later sent and delivered successes don't
        // reverse it, and the failure yields a single report that carries the result code.
        journal.callback(id, "sent", 1, false, 4);
        journal.callback(id, "sent", 1, false, 4);
        journal.callback(id, "delivered", 0, true, -1);
        journal.callback(id, "delivered", 1, true, -1);
        assertEquals("failed", state(id));
        JSONArray reports = journal.pendingReports();
        assertEquals(1, reports.length());
        assertEquals("failed", reports.getJSONObject(0).getString("status"));
        assertEquals("Android SMS part failed; result=4", reports.getJSONObject(0).getString("error"));
    }

    @Test public void theTokenIsDroppedOnceEveryReportIsAcknowledged() throws Exception {
        // With one part, a single sent callback queues a report.
        String id = journal.prepare(origin, 5, 1);
        journal.callback(id, "sent", 0, true, -1);
        journal.acknowledge(journal.pendingReports().getJSONObject(0).getLong("report_id"));
        // Acknowledging only the sent report keeps the sealed token, because the delivered report
        // still has to go out with it.
        assertFalse(journal.delivery(id).isNull("token_cipher"));
        journal.callback(id, "delivered", 0, true, -1);
        JSONObject delivered = journal.pendingReports().getJSONObject(0);
        assertEquals(TOKEN, delivered.getString("token"));
        journal.acknowledge(delivered.getLong("report_id"));
        // Once every report is acknowledged the token cipher is cleared and nothing is left for
        // retry.
        assertTrue(journal.delivery(id).isNull("token_cipher"));
        assertFalse(journal.needsRetry());
    }

    @Test public void failedReportsBackOffUpToFifteenMinutesAndBlockOnAuthentication() throws Exception {
        String id = journal.prepare(origin, 5, 1);
        journal.callback(id, "sent", 0, true, -1);
        long report = journal.pendingReports().getJSONObject(0).getLong("report_id");
        // Each pair is {attempts so far, expected delay}: 0 gives 60 s and 3 gives 8 minutes,
        // consistent with doubling from one minute, while 4 and 9 are capped at 15 minutes.
        long[][] backoff = { { 0, 60_000 }, { 3, 8 * 60_000 }, { 4, 15 * 60_000 }, { 9, 15 * 60_000 } };
        for (long[] step : backoff) {
            long before = System.currentTimeMillis();
            journal.failedReport(report, (int) step[0], false);
            try (Cursor c = journal.getReadableDatabase().rawQuery("SELECT next_at,attempts FROM reports", null)) {
                c.moveToFirst();
                // next_at must fall within five seconds after before plus the expected delay, and
                // attempts becomes the passed count plus one.
                assertTrue(c.getLong(0) - before >= step[1] && c.getLong(0) - before <= step[1] + 5_000);
                assertEquals(step[0] + 1, c.getLong(1));
            }
        }
        // A report whose next_at lies ahead is not pending yet, but needsRetry() still counts it.
        assertEquals(0, journal.pendingReports().length());
        assertTrue(journal.needsRetry());
        // Passing true marks the failure as authentication; the report then stops counting for
        // retry and summary() lists it as blocked.
        journal.failedReport(report, 10, true);
        assertFalse(journal.needsRetry());
        assertEquals("1 pending reports · 0 uncertain sends · 1 reports blocked by server authentication", journal.summary());
    }

    @Test public void claimRefusesInvalidMessagesRejectionsAndFailedAnswers() throws Exception {
        try (GatewayServerStub server = new GatewayServerStub(TOKEN)) {
            JSONObject profile = new JSONObject().put("server", server.url()).put("token", TOKEN);
            GatewayClient client = new GatewayClient();
            // An empty queue makes claim() return null rather than throw.
            assertNull(client.claim(profile));
            // The first four are refused in order: an id of 0, a too-short number, empty text and
            // 8001 characters; id 4 with 8000 characters and no leading plus is accepted.
            server.queue(0, "+61400000001", "Hi");
            server.queue(1, "+6140000", "Hi");
            server.queue(2, "+61400000001", "");
            server.queue(3, "+61400000001", "x".repeat(8001));
            for (int i = 0; i < 4; i++)
                assertEquals("Invalid SMS claim", assertThrows(IOException.class, () -> client.claim(profile)).getMessage());
            server.queue(4, "61400000001", "x".repeat(8000));
            assertEquals(4, client.claim(profile).getLong("id"));
            // Changing the server's token leaves the client's stale, so claim() throws HttpFailure
            // carrying status 401.
            server.token("f".repeat(64));
            GatewayClient.HttpFailure refused = assertThrows(GatewayClient.HttpFailure.class, () -> client.claim(profile));
            assertEquals(401, refused.status);
            assertEquals("Server returned HTTP 401", refused.getMessage());
            // This report uses the token the server now expects but a message id it never issued,
            // and comes back as a generic rejection.
            JSONObject unknown = new JSONObject().put("message_id", 99).put("status", "sent").put("local_id", "l1")
                    .put("error", JSONObject.NULL).put("server", server.url()).put("token", "f".repeat(64));
            assertEquals("Server rejected request", assertThrows(IOException.class, () -> client.report(unknown)).getMessage());
        }
    }

    @Test public void thePollerRunsEachEnabledProfileOncePerInterval() throws Exception {
        List<String> runs = Collections.synchronizedList(new ArrayList<>());
        // The poller is given a runner called once per profile run; b is disabled and must never
        // run.
        GatewayPoller poller = new GatewayPoller(profile -> runs.add(profile.getString("id")));
        try {
            JSONArray profiles = new JSONArray().put(new JSONObject().put("id", "a").put("enabled", true))
                    .put(new JSONObject().put("id", "b").put("enabled", false));
            poller.refresh(profiles);
            GatewayCycleTest.await("the first run", () -> !runs.isEmpty());
            poller.refresh(profiles);
            // The sleep gives a wrongly scheduled second run of a time to show up before the list
            // is compared.
            Thread.sleep(200);
            assertEquals(List.of("a"), runs);
        } finally {
            poller.stop();
        }
    }
}
