/*
 * Drives MainActivity's connection screen through the Screens helpers: tapping labelled buttons,
 * choosing dialog items and filling fields, then reading the screen text or the records
 * ProfileStore holds. open() gives each test a fresh activity, and addCms() and manage() chain the
 * common steps of adding the CMS preset and opening its manage menu. Some tests set Robolectric
 * shadow state first (subscriptions, granted permissions, resolvable activities) so the app sees
 * that phone before the tap.
 */
package au.com.miberex.smsgateway;

import static au.com.miberex.smsgateway.Screens.choose;
import static au.com.miberex.smsgateway.Screens.dialog;
import static au.com.miberex.smsgateway.Screens.field;
import static au.com.miberex.smsgateway.Screens.tap;
import static au.com.miberex.smsgateway.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The connection jobs, done on the screen as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    /**
     * Sixty-four characters, the 16-character string repeated four times, which the save form
     * accepts; the other test classes import it.
     */
    static final String TOKEN = "0123456789abcdef".repeat(4);
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before public void open() { activity = Screens.open(); }

    /**
     * The preset fills name and server, so only the token is typed; a test that calls this depends
     * on the saved connection being named CMS, because manage() taps "Manage CMS".
     */
    private void addCms() {
        tap(activity, "Add Connection");
        choose("CMS");
        field("Gateway token").setText(TOKEN);
        tap(activity, "Save");
    }

    /**
     * Only valid after addCms(): opens the CMS connection's menu and picks one action by its
     * label.
     */
    private void manage(String action) {
        tap(activity, "Manage CMS");
        choose(action);
    }

    @Test public void addsAPresetConnection() {
        tap(activity, "Add Connection");
        choose("CMS");
        // Choosing the preset fills name and server address before anything is typed.
        assertEquals("CMS", field("Connection name").getText().toString());
        assertEquals("https://cms.example", field("Server address").getText().toString());
        field("Gateway token").setText(TOKEN);
        tap(activity, "Save");
        assertFalse(dialog().isShowing());
        String screen = text(activity);
        // The card lists the name, the host without its scheme and the gateway state on
        // consecutive lines.
        assertTrue(screen, screen.contains("CMS\ncms.example\nGateway stopped\n"));
        assertTrue(screen, screen.contains("1 of 1 connections enabled"));
        assertFalse(screen, screen.contains("Add your first system"));
    }

    @Test public void addsAnOtherSystemOnAChosenSimPaused() throws Exception {
        // One active subscription, id 7 in slot index 1, gives the form's SIM spinner a second
        // entry.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1)
                        .setCarrierName("Carrier").buildSubscriptionInfo());
        tap(activity, "Add Connection");
        choose("Other system");
        assertEquals("", field("Connection name").getText().toString());
        assertEquals("https://", field("Server address").getText().toString());
        field("Connection name").setText("Billing");
        field("Server address").setText("https://billing.example/");
        field("Gateway token").setText(TOKEN);
        Spinner sim = Screens.inDialog(Spinner.class);
        // Slot index 1 is labelled SIM 2, so the label counts slots from one and appends the
        // carrier name.
        assertEquals("SIM 2 · Carrier", sim.getAdapter().getItem(1));
        sim.setSelection(1);
        // Unchecking the dialog's checkbox saves the connection disabled, so it shows as Paused
        // and is not counted as enabled.
        Screens.inDialog(CheckBox.class).setChecked(false);
        tap(activity, "Save");
        String screen = text(activity);
        assertTrue(screen, screen.contains("Billing\nbilling.example\nPaused\n"));
        assertTrue(screen, screen.contains("0 of 1 connections enabled"));
        JSONObject saved = new ProfileStore(app).profiles().getJSONObject(0);
        // The profile stores the subscription id, 7, not the spinner position, 1.
        assertEquals(7, saved.getInt("subscription_id"));
        assertEquals(TOKEN, saved.getString("token"));
    }

    /**
     * Three refused saves in turn: missing token, then a plain-http address, then a malformed
     * token; none of them stores a record.
     */
    @Test public void mistakesKeepTheFormOpenWithTheirMessage() {
        tap(activity, "Add Connection");
        choose("Other system");
        field("Connection name").setText("Billing");
        field("Server address").setText("https://billing.example");
        tap(activity, "Save");
        assertTrue(dialog().isShowing());
        assertTrue(Screens.dialogText().contains("Paste this system’s gateway token before saving."));
        field("Server address").setText("http://billing.example");
        field("Gateway token").setText(TOKEN);
        tap(activity, "Save");
        assertTrue(Screens.dialogText().contains(
                "Use an HTTPS server URL without username, password, query or fragment."));
        field("Server address").setText("https://billing.example");
        // This token is still 64 characters long but ends in a non-hex character, so its length
        // alone cannot be why it is refused.
        field("Gateway token").setText(TOKEN.substring(1) + "g");
        tap(activity, "Save");
        assertTrue(dialog().isShowing());
        assertTrue(Screens.dialogText().contains(
                "Enter the 64-character gateway token from this server."));
        assertEquals(0, new ProfileStore(app).metadata().length());
    }

    @Test public void editKeepsTheTokenUnlessTheServerChanges() throws Exception {
        addCms();
        String id = new ProfileStore(app).metadata().getJSONObject(0).getString("id");
        manage("Edit Connection");
        // The edit form never shows the stored token; leaving it blank keeps the old one.
        assertEquals("", field("Gateway token").getText().toString());
        // A trailing slash normalizes to the same server, so the blank token is accepted.
        field("Server address").setText("https://cms.example/");
        tap(activity, "Save");
        assertFalse(dialog().isShowing());
        assertEquals(TOKEN, new ProfileStore(app).profile(id).getString("token"));
        manage("Edit Connection");
        // A different host with a blank token is refused, and the stored server stays as it was.
        field("Server address").setText("https://other.example");
        tap(activity, "Save");
        assertTrue(dialog().isShowing());
        assertTrue(Screens.dialogText().contains(
                "Enter a new gateway token when changing the server."));
        assertEquals("https://cms.example", new ProfileStore(app).profile(id).getString("server"));
    }

    @Test public void pauseAndResume() {
        addCms();
        manage("Pause Connection");
        String screen = text(activity);
        assertTrue(screen, screen.contains("CMS\ncms.example\nPaused\n"));
        assertTrue(screen, screen.contains("0 of 1 connections enabled"));
        manage("Resume Connection");
        screen = text(activity);
        assertTrue(screen, screen.contains("CMS\ncms.example\nGateway stopped\n"));
        assertTrue(screen, screen.contains("1 of 1 connections enabled"));
    }

    @Test public void checkAnswersByState() {
        addCms();
        manage("Check Connection");
        assertTrue(text(activity).contains("Start the gateway before checking a connection."));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        tap(activity, "Start Gateway");
        // Clears the start that Start Gateway made so the next started service is the one the
        // check itself asks for.
        shadowOf(app).clearStartedServices();
        manage("Check Connection");
        assertTrue(text(activity).contains("Connection check requested. The status will update after the next check."));
        assertEquals(GatewayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Pausing after the gateway is running shows that the paused state takes precedence in the
        // check's answer.
        manage("Pause Connection");
        manage("Check Connection");
        assertTrue(text(activity).contains("Resume this connection before checking it."));
    }

    @Test public void removeAfterConfirmation() {
        addCms();
        manage("Remove Connection");
        // Removal goes through a confirmation dialog titled with the connection's name.
        assertEquals("Remove CMS?", shadowOf(dialog()).getTitle().toString());
        tap(activity, "Remove");
        String screen = text(activity);
        assertFalse(screen, screen.contains("Manage CMS"));
        assertTrue(screen, screen.contains("Add your first system"));
        assertEquals(0, new ProfileStore(app).metadata().length());
    }

    @Test public void statusLinesFollowTheStoredDetail() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        addCms();
        tap(activity, "Start Gateway");
        ProfileStore store = new ProfileStore(app);
        String id = store.metadata().getJSONObject(0).getString("id");
        assertTrue(text(activity).contains("Waiting for server\nKeep mobile data or Wi-Fi on.\nLast contact: Not yet"));
        // status(id, detail, time) writes the detail and last-contact time the card shows; idling
        // the main looper two seconds lets the screen pick each change up.
        store.status(id, "Connected", System.currentTimeMillis() - 10_000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(activity), text(activity).contains("Connected\nLast contact: 1"));
        // Ninety minutes without contact turns a Connected detail back into Waiting for server,
        // and the age reads 1 hour ago, so the shown age drops the leftover 30 minutes.
        store.status(id, "Connected", System.currentTimeMillis() - 90 * 60_000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(activity).contains("Waiting for server\nKeep mobile data or Wi-Fi on.\nLast contact: 1 hour ago"));
        // A time of 0 leaves the earlier last-contact time on screen, while a detail other than
        // Connected shows as Needs attention with its text.
        store.status(id, "Server returned HTTP 401", 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(activity).contains("Needs attention\nServer returned HTTP 401\nLast contact: 1 hour ago"));
    }

    @Test public void phoneSetupAsksForPermissionsAndBackgroundOperation() {
        tap(activity, "Phone setup");
        tap(activity, "Allow permissions");
        assertArrayEquals(new String[] { Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        tap(activity, "Phone setup");
        tap(activity, "Allow background operation");
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:au.com.miberex.smsgateway", asked.getDataString());
        // A phone without the direct request gets the battery-optimisation settings list.
        shadowOf(app).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new android.content.pm.ActivityInfo();
        list.activityInfo.packageName = "android";
        list.activityInfo.name = "Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        tap(activity, "Phone setup");
        tap(activity, "Allow background operation");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
