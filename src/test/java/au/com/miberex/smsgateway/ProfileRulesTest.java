/*
 * Checks the rules in ProfileStore, GatewayConfig and GatewaySecretStore directly, apart from the
 * first test, which opens the screen so the legacy settings are imported. AndroidKeyStoreStub is
 * installed before each test.
 */
package au.com.miberex.smsgateway;

import static au.com.miberex.smsgateway.ConnectionsTest.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import au.com.miberex.smsgateway.stubs.AndroidKeyStoreStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that connections rest on: legacy import, addresses, validation, sealing. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void keystore() { AndroidKeyStoreStub.install(); }

    @Test public void legacySettingsBecomeOneConnectionOnFirstStart() throws Exception {
        // After the screen opens, these legacy preferences become one CMS profile with the same
        // token, SIM and enabled flag; the token preference is removed and the gateway stays
        // enabled.
        GatewayConfig.prefs(app).edit().putString("token", TOKEN).putString("server", "https://old.example")
                .putInt("subscription_id", 2).putBoolean("enabled", true).commit();
        String screen = Screens.text(Screens.open());
        assertTrue(screen, screen.contains("CMS\nold.example\n"));
        JSONObject moved = new ProfileStore(app).profiles().getJSONObject(0);
        assertEquals(TOKEN, moved.getString("token"));
        assertEquals(2, moved.getInt("subscription_id"));
        assertTrue(moved.getBoolean("enabled"));
        assertFalse(GatewayConfig.prefs(app).contains("token"));
        assertTrue(GatewayConfig.enabled(app));
    }

    @Test public void blankLegacyTokenIsDroppedWithoutAConnection() {
        // Constructing ProfileStore and reading metadata is enough to drop a whitespace-only
        // legacy token without creating a profile.
        GatewayConfig.prefs(app).edit().putString("token", "   ").commit();
        assertEquals(0, new ProfileStore(app).metadata().length());
        assertFalse(GatewayConfig.prefs(app).contains("token"));
    }

    @Test public void normalizeServerAcceptsOnlyPlainHttpsAddresses() {
        assertEquals("https://cms.example", ProfileStore.normalizeServer(" https://cms.example/ "));
        // Scheme case and port are kept, /a/../b resolves to /b and trailing slashes are removed.
        assertEquals("HTTPS://cms.example:8443/b", ProfileStore.normalizeServer("HTTPS://cms.example:8443/a/../b//"));
        // Refused in turn: plain http, user info, a query, a fragment, no host, an empty host and
        // no scheme.
        for (String refused : new String[] { "http://cms.example", "https://user:pw@cms.example",
                "https://cms.example/?q=1", "https://cms.example/#top", "https://", "https:///path", "cms.example" })
            assertThrows(refused, IllegalArgumentException.class, () -> ProfileStore.normalizeServer(refused));
    }

    @Test public void makeChecksNameThenServerThenToken() {
        ProfileStore store = new ProfileStore(app);
        // Every field is bad here, so each message shows the order: the name (121 over 120) first,
        // then the server, then a token whose leading space is not trimmed.
        assertEquals("Enter a connection name (maximum 120 characters).", assertThrows(IllegalArgumentException.class,
                () -> store.saveProfile(null, "x".repeat(121), "http://x", "bad", -1, true)).getMessage());
        assertEquals("Use an HTTPS server URL without username, password, query or fragment.",
                assertThrows(IllegalArgumentException.class,
                        () -> store.saveProfile(null, "CMS", "http://x", "bad", -1, true)).getMessage());
        assertEquals("Enter the 64-character gateway token from this server.", assertThrows(IllegalArgumentException.class,
                () -> store.saveProfile(null, "CMS", "https://x", " " + TOKEN, -1, true)).getMessage());
        assertEquals(0, store.metadata().length());
    }

    @Test public void secretOpensOnlyUnderItsIdentity() {
        GatewaySecretStore secrets = new GatewaySecretStore();
        // The revision string is bound into the sealed value, so unsealing under another revision
        // throws IllegalStateException.
        String sealed = secrets.seal(TOKEN, "revision-1");
        assertEquals(TOKEN, secrets.unseal(sealed, "revision-1"));
        assertThrows(IllegalStateException.class, () -> secrets.unseal(sealed, "revision-2"));
    }
}
