/*
 * Builds the gateway's whole control screen in code: a status card with a start/stop switch, a
 * list of connection cards, a phone-setup card and a delivery-details button. The on/off state is
 * the "enabled" preference read through GatewayConfig, and profile data comes from a ProfileStore
 * created in onCreate. When that store cannot be created, every store-dependent action becomes a
 * no-op or a message. Each user action first writes its change, then calls refreshService to start
 * the service if the gateway is on, then calls renderConnections to redraw. While the activity is
 * resumed, a main-thread handler re-renders every two seconds, so connection status follows the
 * store's latest contact times.
 */
package au.com.miberex.smsgateway;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds view references that onCreate creates once and renderConnections updates in place; all
 * work, including the periodic refresh, runs on the main thread.
 */
public class MainActivity extends Activity {
    /**
     * INK is normal text, MUTED is secondary lines, GREEN marks a running gateway or connected
     * profile, AMBER marks warnings and notices, and BLUE marks primary buttons.
     */
    private static final int INK = Color.rgb(22, 40, 61), MUTED = Color.rgb(72, 87, 105);
    private static final int BLUE = Color.rgb(18, 83, 171), GREEN = Color.rgb(15, 107, 64);
    private static final int AMBER = Color.rgb(122, 64, 0);

    /**
     * Stays null when the ProfileStore constructor throws; renderConnections, chooseSystem, editor
     * and startGateway check for that before using it.
     */
    private ProfileStore store;
    private LinearLayout connections;
    private TextView notice, gatewayTitle, gatewaySummary, setupSummary;
    private Button gatewayButton, addButton;
    // Last rendered profile list; the connection cards are rebuilt only when it changes.
    private String connectionSnapshot = "";
    /**
     * Forces the first render to build the card list, whatever the snapshot comparison says.
     */
    private boolean connectionsRendered;
    /**
     * Maps each profile id to its status, detail and last-contact TextViews, in that order, so the
     * periodic refresh can change their text without rebuilding the cards.
     */
    private final Map<String, TextView[]> connectionViews = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Refreshes the status display every two seconds while the activity is resumed.
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            renderConnections();
            // Reposts itself; onResume removes any pending copy before posting, which keeps this
            // to a single chain.
            handler.postDelayed(this, 2000L);
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(Color.rgb(243, 246, 250));
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        page.addView(scrollView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Pads the frame by the system bar and display cutout insets so content is not drawn under
        // them; API 30+ uses typed Insets, older versions use the system-window getters.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(
                    insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        LinearLayout root = stack();
        root.setPadding(dp(16), dp(20), dp(16), dp(24));
        scrollView.addView(root);
        text(root, "Example SMS Gateway", 26, true);
        text(root, "Send SMS from all your systems.", 17, false).setTextColor(MUTED);

        LinearLayout gatewayCard = card(root);
        gatewayTitle = text(gatewayCard, "Gateway stopped", 25, true);
        gatewaySummary = text(gatewayCard, "", 18, false);
        // Toggles the gateway. When it is on, the flag is cleared with a synchronous commit before
        // the service is stopped, so the next render reads it as off; when it is off, startGateway
        // runs the permission checks.
        gatewayButton = button(gatewayCard, "Start Gateway", true, () -> {
            if (GatewayConfig.enabled(this)) {
                GatewayConfig.prefs(this).edit().putBoolean("enabled", false).commit();
                stopService(new Intent(this, GatewayService.class));
                renderConnections();
            } else startGateway();
        });
        // Shared notice line for errors and hints; it stays hidden until message() shows it, and
        // the polite live region makes screen readers announce changes.
        notice = text(gatewayCard, "", 17, false);
        notice.setTextColor(AMBER);
        notice.setVisibility(View.GONE);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        text(root, "Connections", 24, true);
        text(root, "CMS, Licensing and Updates", 17, false).setTextColor(MUTED);
        addButton = button(root, "Add Connection", true, this::chooseSystem);
        connections = stack();
        root.addView(connections);

        LinearLayout setupCard = card(root);
        text(setupCard, "Keep SMS working in the background", 20, true);
        setupSummary = text(setupCard, "", 17, false);
        button(setupCard, "Phone setup", false, this::phoneSetup);
        button(root, "Delivery details", false, this::deliveryDetails);
        // If package info cannot be read, only the version footer is dropped.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            text(root, "Example SMS Gateway · v" + version, 16, false).setTextColor(MUTED);
        } catch (Exception ignored) {
        }

        setContentView(page);
        // Requests insets again now that the content view is set, so the listener above pads the
        // first layout.
        page.requestApplyInsets();
        // If the store cannot load, its error text is shown and the add and start buttons are
        // disabled, leaving a read-only screen.
        try {
            store = new ProfileStore(this);
        } catch (RuntimeException error) {
            message(error.getMessage());
            addButton.setEnabled(false);
            gatewayButton.setEnabled(false);
        }
        // Re-sends the service start on launch when the gateway was left on and SMS is still
        // permitted.
        if (store != null && GatewayConfig.enabled(this)
                && granted(Manifest.permission.SEND_SMS)) refreshService();
        renderConnections();
    }

    /**
     * Converts dp to pixels with rounding; for example, 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout stack() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * A line colour of 0 means no outline, which is what the primary button passes.
     */
    private GradientDrawable surface(int fill, int line) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(14));
        if (line != 0) shape.setStroke(dp(1), line);
        return shape;
    }

    /**
     * Appends a full-width white rounded card with 12 dp vertical margins and returns it for the
     * caller to fill.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout layout = stack();
        layout.setPadding(dp(16), dp(12), dp(16), dp(16));
        layout.setBackground(surface(Color.WHITE, Color.rgb(214, 224, 236)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, dp(12));
        parent.addView(layout, params);
        return layout;
    }

    /**
     * The single-argument setTextSize takes scaled pixels, so size follows the user's font scale.
     */
    private TextView text(LinearLayout parent, String value, int size, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(INK);
        text.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        text.setPadding(0, dp(6), 0, dp(6));
        text.setLineSpacing(dp(2), 1.0F);
        parent.addView(text, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return text;
    }

    /**
     * Creates a full-width button at least 56 dp high. Primary buttons are white on blue with no
     * outline, secondary ones are blue on white with a light border, and both ripple when pressed.
     */
    private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(18);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : BLUE);
        // TextView keeps its own minimum height apart from View's minimum, so both are set.
        button.setMinHeight(dp(56));
        button.setMinimumHeight(dp(56));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(Color.rgb(201, 219, 245)),
            surface(primary ? BLUE : Color.WHITE, primary ? 0 : Color.rgb(175, 196, 225)), null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(4));
        parent.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Shows text in the notice line and toasts it only when it differs from the current notice, so
     * an error repeated by the two-second refresh does not pile up toasts. A null text, such as an
     * exception without a message, is replaced by a generic hint.
     */
    private void message(String value) {
        if (value == null) value = "Check your connection settings and try again.";
        if (!value.contentEquals(notice.getText())) {
            Toast.makeText(this, value, Toast.LENGTH_LONG).show();
        }
        notice.setText(value);
        notice.setVisibility(View.VISIBLE);
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the app is exempt from battery optimisation, which is what the
     * background-operation step asks the user to allow.
     */
    private boolean backgroundAllowed() {
        return ((PowerManager) getSystemService(POWER_SERVICE))
            .isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Notifications only need a runtime grant from API 33, so earlier versions count as allowed.
     */
    private boolean notificationsAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || granted(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Redraws the screen from the store in three passes: the gateway and setup summaries, the card
     * list when the profile array changed, and every card's status lines on every call. Any
     * exception, whether from the store or a missing JSON key, goes to message() instead of
     * crashing the timer.
     */
    private void renderConnections() {
        // Returns early when called before the views exist or when the store failed to load.
        if (connections == null || store == null) return;
        try {
            JSONArray rows = store.metadata();
            int enabledCount = 0;
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONObject(i).getBoolean("enabled")) enabledCount++;
            boolean running = GatewayConfig.enabled(this);
            gatewayTitle.setText(running ? "Gateway is on" : "Gateway stopped");
            gatewayTitle.setTextColor(running ? GREEN : INK);
            // For example, with three profiles, two of them enabled, and the gateway on, this
            // reads "2 of 3 connections enabled" followed by the 15-second line.
            gatewaySummary.setText(enabledCount + " of " + rows.length() + " connections enabled\n"
                + (running ? "Checks systems every 15 seconds." : "Switch on to start sending SMS."));
            gatewayButton.setText(running ? "Stop Gateway" : "Start Gateway");
            setupSummary.setText((granted(Manifest.permission.SEND_SMS)
                ? "SMS permission granted" : "SMS permission needed") + "\n"
                + (backgroundAllowed()
                ? "Background operation allowed" : "Allow background operation to avoid delays")
                + (notificationsAllowed() ? "" : "\nAllow notifications to see gateway status"));
            // Cards are rebuilt only when the serialised array differs from the last one;
            // otherwise the existing views are kept and only their texts change below, so views
            // are not recreated every two seconds.
            String shape = rows.toString();
            if (!shape.equals(connectionSnapshot) || !connectionsRendered) {
                connectionsRendered = true;
                connectionSnapshot = shape;
                connections.removeAllViews();
                connectionViews.clear();
                // An empty store gets a prompt card instead, and the loops below do nothing.
                if (rows.length() == 0) {
                    LinearLayout empty = card(connections);
                    text(empty, "Add your first system", 22, true);
                    text(empty, "Choose CMS, Licensing or Updates, then paste "
                        + "that system’s gateway token.", 18, false);
                }
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject profile = rows.getJSONObject(i);
                    String id = profile.getString("id");
                    LinearLayout card = card(connections);
                    text(card, profile.getString("name"), 22, true);
                    text(card, profile.getString("server")
                        .replaceFirst("^https://", ""), 17, false).setTextColor(MUTED);
                    TextView status = text(card, "", 18, true);
                    TextView detail = text(card, "", 17, false);
                    TextView contact = text(card, "", 17, false);
                    contact.setTextColor(MUTED);
                    connectionViews.put(id, new TextView[] { status, detail, contact });
                    // The lambda captures this render's JSONObject; when the array changes, the
                    // cards are rebuilt and the captured object is replaced.
                    button(card, "Manage " + profile.getString("name"), false,
                        () -> manage(profile));
                }
            }
            // Runs on every call, reading contact time and probe text per id, so status changes
            // show without rebuilding the cards.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject profile = rows.getJSONObject(i);
                String id = profile.getString("id");
                long seen = store.lastContact(id);
                String probe = store.detail(id), state, line;
                int colour = INK;
                // The checks run in priority order, so a paused profile reads Paused even while
                // the gateway is stopped. The probe text only matters once the profile is enabled,
                // the gateway is on and SMS is permitted.
                if (!profile.getBoolean("enabled")) {
                    state = "Paused";
                    line = "Resume this connection when you need it.";
                } else if (!running) {
                    state = "Gateway stopped";
                    line = "Start the gateway to connect this system.";
                } else if (!granted(Manifest.permission.SEND_SMS)) {
                    state = "Needs attention";
                    line = "Allow SMS permission in Phone setup.";
                    colour = AMBER;
                } else if (probe.equals("Connected")
                        && seen > 0L
                        && System.currentTimeMillis() - seen < 60000L) {
                    // Connected needs both the stored "Connected" probe and a contact within the
                    // last 60 s; for example, contact 45 s ago shows Connected, while 75 s ago
                    // falls through to Waiting for server.
                    state = "Connected";
                    line = "Ready to receive queued messages.";
                    colour = GREEN;
                } else if (probe.equals("Never connected") || probe.equals("Connected")) {
                    state = "Waiting for server";
                    line = "Keep mobile data or Wi-Fi on.";
                    colour = AMBER;
                } else {
                    // Any other probe text counts as a problem and is shown word for word as the
                    // detail line.
                    state = "Needs attention";
                    line = probe;
                    colour = AMBER;
                }
                // The id always has an entry, because the cards were built from the same array,
                // either just now or on an earlier call whose array was identical.
                TextView[] view = connectionViews.get(id);
                view[0].setText(state);
                view[0].setTextColor(colour);
                view[1].setText(line);
                // The detail line is visible only for the two states that need action or patience;
                // Paused, Gateway stopped and Connected keep it hidden.
                view[1].setVisibility(state.equals("Needs attention")
                    || state.equals("Waiting for server") ? View.VISIBLE : View.GONE);
                view[2].setText("Last contact: " + elapsed(seen));
            }
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    /**
     * Formats the time since contact, truncating to whole units, and treats 0 as never. For
     * example, 125 s gives "2 minutes ago" and 3700 s gives "1 hour ago". A future timestamp is
     * clamped to 0 and reads "Just now".
     */
    private String elapsed(long seen) {
        if (seen == 0L) return "Not yet";
        long seconds = Math.max(0L, (System.currentTimeMillis() - seen) / 1000L);
        if (seconds < 5L) return "Just now";
        if (seconds < 60L) return seconds + " seconds ago";
        long minutes = seconds / 60L;
        if (minutes < 60L) return minutes + (minutes == 1L ? " minute ago" : " minutes ago");
        long hours = minutes / 60L;
        if (hours < 24L) return hours + (hours == 1L ? " hour ago" : " hours ago");
        long days = hours / 24L;
        return days + (days == 1L ? " day ago" : " days ago");
    }

    /**
     * Offers preset names with matching server addresses at the same index.
     */
    private void chooseSystem() {
        if (store == null) return;
        String[] names = { "CMS", "Licensing", "Updates", "Other system" };
        String[] addresses = {
            "https://cms.example", "https://licensing.example",
            "https://updates.example", "https://"
        };
        // The last choice leaves the name blank and pre-fills only the scheme, so the user types
        // the rest of the address.
        new AlertDialog.Builder(this).setTitle("Which system are you adding?")
            .setItems(names, (dialog, choice) -> editor(null,
                choice == 3 ? "" : names[choice], addresses[choice]))
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Opens a per-profile menu whose indexes 0 to 3 mean edit, pause or resume, check, and remove.
     * The second label follows the current enabled flag, so the same index toggles either way.
     */
    private void manage(JSONObject profile) {
        String id = profile.optString("id");
        String[] actions = { "Edit Connection",
            profile.optBoolean("enabled") ? "Pause Connection" : "Resume Connection",
            "Check Connection", "Remove Connection" };
        new AlertDialog.Builder(this).setTitle(profile.optString("name")).setItems(actions,
            (dialog, choice) -> {
            if (choice == 0) editor(profile, "", "");
            else if (choice == 1) {
                // Flips the stored flag, then re-sends the service start if the gateway is on,
                // then redraws; the changed array rebuilds the cards.
                store.setEnabled(id, !profile.optBoolean("enabled"));
                refreshService();
                renderConnections();
            } else if (choice == 2) {
                String response;
                if (!profile.optBoolean("enabled")) {
                    response = "Resume this connection before checking it.";
                } else if (GatewayConfig.enabled(this)) {
                    refreshService();
                    response = "Connection check requested. The status will update after the next check.";
                } else {
                    response = "Start the gateway before checking a connection.";
                }
                message(response);
            } else new AlertDialog.Builder(this)
                .setTitle("Remove " + profile.optString("name") + "?")
                .setMessage("This removes the connection from this phone. "
                    + "Pending delivery reports are kept and messages already sent will not be resent.")
                .setNegativeButton("Cancel", null).setPositiveButton("Remove", (d, w) -> {
                    // Runs only after the second confirmation. Deleting changes the array, so the
                    // next render rebuilds the card list without this profile.
                    store.deleteProfile(id);
                    refreshService();
                    renderConnections();
                }).show();
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Asks in one system prompt for only the permissions still missing. The result callback does
     * not look at the request code and just re-renders; with nothing missing, it re-renders
     * straight away.
     */
    private void permissions() {
        ArrayList<String> requested = new ArrayList<>();
        for (String permission : new String[] {
            Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE
        }) if (!granted(permission)) requested.add(permission);
        // Adds notification permission to the request on API 33+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsAllowed())
            requested.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!requested.isEmpty())
            requestPermissions(requested.toArray(new String[0]), 44);
        else renderConnections();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        renderConnections();
    }

    /**
     * Needs a loaded store and SEND_SMS. Without the permission, it starts the request and asks
     * the user to tap again, because the grant arrives later. Only after both checks pass is the
     * flag committed, so refreshService reads it as on.
     */
    private void startGateway() {
        if (store == null) {
            message("Repair saved connection settings before starting.");
            return;
        }
        if (!granted(Manifest.permission.SEND_SMS)) {
            permissions();
            message("Allow SMS permission, then tap Start Gateway.");
            return;
        }
        notice.setVisibility(View.GONE);
        GatewayConfig.prefs(this).edit().putBoolean("enabled", true).commit();
        refreshService();
        renderConnections();
    }

    /**
     * Does nothing while the gateway is off, so edit, pause and remove can call it whatever the
     * gateway state.
     */
    private void refreshService() {
        if (!GatewayConfig.enabled(this)) return;
        try {
            Intent service = new Intent(this, GatewayService.class);
            // From API 26 the start must go through startForegroundService; if the system refuses
            // with a RuntimeException, the user gets a message instead of a crash.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
            else startService(service);
        } catch (RuntimeException error) {
            message("Android could not start the gateway. Keep this screen open and try again.");
        }
    }

    /**
     * Builds a one-off dialog from the current permission and battery checks. It does not update
     * while open, and both action buttons dismiss it before acting.
     */
    private void phoneSetup() {
        LinearLayout box = stack();
        box.setPadding(dp(20), dp(12), dp(20), dp(12));
        text(box, "Complete these steps once so SMS keeps working when the screen is off.",
            18, false);
        text(box, "1. Allow permissions", 20, true);
        text(box, (granted(Manifest.permission.SEND_SMS)
            ? "SMS permission granted" : "SMS permission needed") + "\n"
            + (notificationsAllowed()
            ? "Notifications allowed" : "Notifications needed") + "\n"
            + (granted(Manifest.permission.READ_PHONE_STATE)
            ? "SIM selection allowed" : "Phone permission allows SIM selection"), 17, false);
        text(box, "2. Allow background operation", 20, true);
        text(box, backgroundAllowed()
            ? "Background operation allowed" : "Choose Allow when Android asks about battery use.",
            17, false);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        // The dialog is created before its buttons are added so their lambdas can dismiss it; they
        // are added to the box before show.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Phone setup")
            .setView(scroll).setNegativeButton("Done", null).create();
        button(box, "Allow permissions", true, () -> {
            dialog.dismiss();
            permissions();
        });
        button(box, "Allow background operation", false, () -> {
            dialog.dismiss();
            // If the direct exemption request cannot be opened, the fallback opens the general
            // battery-optimisation settings list.
            try {
                startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
            } catch (Exception error) {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        });
        dialog.show();
    }

    /**
     * Opens the journal only to read its summary; try-with-resources closes it even if summary
     * throws, and any error goes to the notice line.
     */
    private void deliveryDetails() {
        try (DeliveryJournal journal = new DeliveryJournal(this)) {
            new AlertDialog.Builder(this).setTitle("Delivery details")
                .setMessage(journal.summary() + "\n\nPending reports are waiting for a server response. "
                    + "An uncertain send needs checking in the system’s delivery history before retrying. "
                    + "Stopping the gateway keeps these records.")
                .setPositiveButton("Done", null).show();
        } catch (Exception error) {
            message(error.getMessage());
        }
    }

    /**
     * Adds a bold label above a single-line input at least 56 dp high; the label also serves as
     * its content description.
     */
    private EditText field(LinearLayout parent, String label, String hint, String value,
            int input) {
        text(parent, label, 18, true);
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setContentDescription(label);
        field.setTextSize(18);
        field.setSingleLine(true);
        field.setInputType(input);
        field.setText(value);
        field.setMinHeight(dp(56));
        parent.addView(field, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Shows the add or edit form. When existing is null, the preset name and server hints fill the
     * fields; for an edit, the profile's values fill them and the token starts blank.
     */
    private void editor(JSONObject existing, String nameHint, String serverHint) {
        if (store == null) return;
        LinearLayout form = stack();
        form.setPadding(dp(20), dp(12), dp(20), dp(16));
        text(form, "Paste the gateway token from this system’s SMS Gateway page.", 17, false);
        EditText name = field(form, "Connection name", "e.g. Licensing",
            existing == null ? nameHint : existing.optString("name"),
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText server = field(form, "Server address", "https://your-system",
            existing == null ? serverHint : existing.optString("server"),
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText token = field(form, "Gateway token", existing == null
            ? "Paste the 64-character token" : "Leave blank to keep the saved token", "",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keeps the typed token out of saved view state, so it is not restored after the activity
        // is recreated.
        token.setSaveEnabled(false);
        if (existing != null)
            text(form, "Changing the server address requires a new gateway token.",
                16, false);

        text(form, "Send using", 18, true);
        // Parallel lists indexed by spinner position. Index 0 holds -1 for the phone's default
        // SIM, and each active subscription follows; for example, two SIMs give three entries, and
        // position 2 saves the second SIM's subscription id.
        ArrayList<Integer> subscriptions = new ArrayList<>();
        ArrayList<String> subscriptionNames = new ArrayList<>();
        subscriptions.add(-1);
        subscriptionNames.add("Phone’s default SMS SIM");
        // Listing subscriptions can throw SecurityException without phone-state permission; then
        // only the default entry is offered.
        try {
            SubscriptionManager manager = getSystemService(SubscriptionManager.class);
            List<SubscriptionInfo> active = manager.getActiveSubscriptionInfoList();
            if (active != null) for (SubscriptionInfo info : active) {
                subscriptions.add(info.getSubscriptionId());
                // Slot indexes start at zero, so slot 0 is shown as SIM 1.
                subscriptionNames.add((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.isEmbedded()
                    ? "eSIM" : "SIM") + " " + (info.getSimSlotIndex() + 1) + " · "
                    + info.getCarrierName());
            }
        } catch (SecurityException ignored) {
        }
        Spinner sim = new Spinner(this);
        ArrayAdapter<String> simNames = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_dropdown_item, subscriptionNames);
        sim.setAdapter(simNames);
        sim.setMinimumHeight(dp(56));
        sim.setContentDescription("SMS SIM");
        form.addView(sim);
        if (existing != null) {
            // The boxed int is matched with equals. A saved id that is no longer active is not
            // found, so the spinner stays on the default entry.
            int selected = subscriptions.indexOf(existing.optInt("subscription_id", -1));
            if (selected >= 0) sim.setSelection(selected);
        }
        CheckBox enabled = new CheckBox(this);
        enabled.setText("Enable this connection");
        enabled.setTextSize(18);
        enabled.setMinHeight(dp(56));
        // New connections start enabled; edits keep the saved flag.
        enabled.setChecked(existing == null || existing.optBoolean("enabled"));
        form.addView(enabled);
        TextView error = text(form, "", 17, false);
        error.setTextColor(AMBER);
        error.setVisibility(View.GONE);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(existing == null ? "Add Connection" : "Edit Connection")
            .setView(scroll).setNegativeButton("Cancel", null)
            .setPositiveButton("Save", null).create();
        // The Save listener is attached after showing so a failed save keeps the dialog open.
        dialog.setOnShowListener(created -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Replaces the positive button's click handler so the dialog closes only after
            // saveProfile succeeds; any exception's message appears in the form and the dialog
            // stays open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    // Only a new profile requires a token; on edit, a blank token is passed to
                    // saveProfile as is.
                    if (existing == null && token.getText().toString().trim().isEmpty())
                        throw new IllegalArgumentException(
                            "Paste this system’s gateway token before saving.");
                    store.saveProfile(existing == null ? null : existing.getString("id"),
                        name.getText().toString(), server.getText().toString(),
                        token.getText().toString().trim(),
                        subscriptions.get(sim.getSelectedItemPosition()), enabled.isChecked());
                    // Clears the token field before the dialog closes.
                    token.setText("");
                    dialog.dismiss();
                    notice.setVisibility(View.GONE);
                    refreshService();
                    renderConnections();
                } catch (Exception problem) {
                    error.setText(problem.getMessage());
                    error.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after layout, when getBottom reflects the
                    // now-visible error line.
                    scroll.post(() -> scroll.smoothScrollTo(0, error.getBottom()));
                }
            });
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a single chain if a refresh is still queued. Posting runs one
        // refresh at once, which picks up permission or battery changes made in Settings.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        // Stops the refresh chain while the screen is not in front.
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
