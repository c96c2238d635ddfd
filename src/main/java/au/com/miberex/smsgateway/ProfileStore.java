/*
 * Keeps gateway connection profiles as one JSON array string in a private SharedPreferences file,
 * with each token sealed by GatewaySecretStore together with a per-save revision UUID. The
 * constructor moves a single legacy connection out of GatewayConfig's preferences. Every
 * read-modify-commit of the array runs under one class-wide lock, so separate instances never
 * interleave their writes. Callers only receive copies: metadata drops the cipher, while profile,
 * profiles and saveProfile replace it with the plaintext token. Status text and last-contact times
 * live under separate per-id keys outside the array.
 */
package au.com.miberex.smsgateway;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileStore {
    /**
     * Static, so every instance serializes on the same monitor, not just calls within one object.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences prefs;
    private final GatewaySecretStore secrets = new GatewaySecretStore();

    public ProfileStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("midas_sms_profiles", Context.MODE_PRIVATE);
        // Runs on every construction; the migrated flag limits the import to once, while legacy
        // cleanup is retried until it succeeds.
        synchronized (LOCK) { migrate(); }
    }

    public static String normalizeServer(String value) {
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || uri.getPort() > 65535)
                throw new IllegalArgumentException();
            String s = uri.normalize().toASCIIString();
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            return s;
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Use an HTTPS server URL without username, password, query or fragment.");
        }
    }

    private JSONArray stored() {
        // A missing key parses as an empty array, but unparsable data throws instead of returning
        // empty, so no later commit can overwrite it with an empty list.
        try { return new JSONArray(prefs.getString("profiles", "[]")); }
        catch (Exception e) {
            throw new IllegalStateException(
                    "Saved connections are damaged. Settings were retained for recovery.", e);
        }
    }

    private void commit(JSONArray profiles, boolean migrated) {
        // Uses synchronous commit so a failed write surfaces as an exception; the array and the
        // migrated flag go in one edit.
        if (!prefs.edit().putString("profiles", profiles.toString())
                .putBoolean("migrated", migrated).commit())
            throw new IllegalStateException("Could not save connections. Existing settings were retained.");
    }
    private void migrate() {
        SharedPreferences legacy = GatewayConfig.prefs(context);
        JSONArray profiles = stored();
        // Imports the legacy token only when no profiles exist and it is non-blank; the flag is
        // committed even when nothing was imported.
        if (!prefs.getBoolean("migrated", false)) {
            String token = legacy.getString("token", "");
            if (profiles.length() == 0 && token != null && !token.trim().isEmpty())
                profiles.put(make(null, "CMS", legacy.getString("server", "https://cms.example"),
                        token.trim(), legacy.getInt("subscription_id", -1),
                        legacy.getBoolean("enabled", false)));
            commit(profiles, true);
        }
        // While a legacy token remains, it is removed only after a stored profile exists and every
        // stored token unseals through profiles().
        if (legacy.contains("token") && !legacy.getString("token", "").trim().isEmpty()) {
            if (stored().length() == 0)
                throw new IllegalStateException(
                        "Legacy credentials were retained because their encrypted connection is missing.");
            // Make sure the stored tokens decrypt before the legacy copy is removed.
            profiles();
        }
        // Removes token, server and subscription_id but leaves enabled; a failed removal makes
        // construction throw, and the next construction retries.
        if (legacy.contains("token") && !legacy.edit().remove("token").remove("server")
                .remove("subscription_id").commit())
            throw new IllegalStateException(
                    "Encrypted settings saved, but legacy credentials could not be removed.");
    }

    /**
     * Validates name, then server, then token, so the first failing field decides the message the
     * caller sees.
     */
    private JSONObject make(String id, String name, String server, String token,
                            int subscriptionId, boolean enabled) {
        if (name == null || name.trim().isEmpty() || name.length() > 120)
            throw new IllegalArgumentException(
                    "Enter a connection name (maximum 120 characters).");
        String normalized = normalizeServer(server);
        // Exactly 64 hex characters with no trimming; surrounding spaces are rejected here.
        if (token == null || !token.matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException(
                    "Enter the 64-character gateway token from this server.");
        try {
            // A new revision on every save, even when the id is kept, and the same stored value is
            // later handed to unseal.
            String revision = UUID.randomUUID().toString();
            return new JSONObject()
                    .put("id", id == null ? UUID.randomUUID().toString() : id)
                    .put("name", name.trim()).put("server", normalized)
                    .put("revision", revision)
                    .put("token_cipher", secrets.seal(token, revision))
                    .put("subscription_id", subscriptionId).put("enabled", enabled);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public JSONArray metadata() {
        synchronized (LOCK) {
            // Reads no token, so listing works without unsealing anything.
            JSONArray safe = new JSONArray(); JSONArray raw = stored();
            try { for (int i = 0; i < raw.length(); i++) {
                JSONObject p = new JSONObject(raw.getJSONObject(i).toString());
                p.remove("token_cipher"); safe.put(p);
            }} catch (JSONException e) { throw new IllegalStateException(
                "Saved connections are damaged.", e); }
            return safe;
        }
    }

    public JSONObject profile(String id) {
        synchronized (LOCK) {
            JSONArray profiles = stored();
            try {
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject current = profiles.getJSONObject(i);
                    // Returns the first record with this id; a null id never matches, so it
                    // returns null.
                    if (current.getString("id").equals(id)) {
                        JSONObject p = new JSONObject(current.toString());
                        p.put("token", secrets.unseal(
                                p.getString("token_cipher"), p.getString("revision")));
                        p.remove("token_cipher");
                        return p;
                    }
                }
            } catch (JSONException e) { throw new IllegalStateException(
                "Saved connection is damaged.", e); }
            return null;
        }
    }

    /**
     * Unseals every record, so one record that fails makes the whole call fail; migrate relies on
     * this as its check.
     */
    public JSONArray profiles() {
        synchronized (LOCK) {
            JSONArray result = new JSONArray();
            JSONArray raw = stored();
            try { for (int i = 0; i < raw.length(); i++) {
                JSONObject p = new JSONObject(raw.getJSONObject(i).toString());
                p.put("token", secrets.unseal(
                        p.getString("token_cipher"), p.getString("revision")));
                p.remove("token_cipher"); result.put(p);
            }} catch (JSONException e) { throw new IllegalStateException(
                "Saved connection is damaged. Re-pair it.", e); }
            return result;
        }
    }

    public JSONObject saveProfile(String id, String name, String server, String token,
                                  int subscriptionId, boolean enabled) {
        synchronized (LOCK) {
            JSONArray profiles = stored(); int index = -1; JSONObject old = null;
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject current = profiles.optJSONObject(i);
                if (current == null) throw new IllegalStateException("Saved connection is damaged.");
                // A null id never matches, since optString gives a string, so null always means a
                // new profile; with duplicate ids the last one is replaced.
                if (current.optString("id").equals(id)) { old = current; index = i; }
            }
            if (id != null && old == null) throw new IllegalArgumentException("Connection no longer exists.");
            if (token == null || token.isEmpty()) {
                if (old == null || !old.optString("server")
                        .equals(normalizeServer(server))) throw new IllegalArgumentException(
                        "Enter a new gateway token when changing the server.");
                token = secrets.unseal(
                        old.optString("token_cipher"), old.optString("revision"));
            }
            // Re-seals under a new revision even when the token did not change.
            JSONObject updated = make(id, name, server, token, subscriptionId, enabled);
            try {
                // Replaces the record in place to keep list order; new profiles are appended.
                if (index >= 0) profiles.put(index, updated); else profiles.put(updated);
                commit(profiles, true);
                JSONObject result = new JSONObject(updated.toString());
                // The returned copy carries the plaintext token, not the cipher.
                result.remove("token_cipher"); result.put("token", token);
                return result;
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }

    public void deleteProfile(String id) {
        synchronized (LOCK) {
            // Drops every record with this id, duplicates included; an unknown id commits the list
            // unchanged.
            JSONArray old = stored(); JSONArray kept = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject current = old.optJSONObject(i);
                if (current == null)
                    throw new IllegalStateException(
                        "Saved connection is damaged.");
                if (!current.optString("id").equals(id)) kept.put(current);
            }
            commit(kept, true);
        }
    }

    public void setEnabled(String id, boolean enabled) {
        synchronized (LOCK) {
            JSONArray profiles = stored();
            try {
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject current = profiles.getJSONObject(i);
                    // Updates every record with this id; an unknown id still commits the unchanged
                    // array.
                    if (current.getString("id").equals(id)) current.put("enabled", enabled);
                }
                commit(profiles, true);
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }

    public void status(String id, String detail, long acceptedAt) {
        // Written with asynchronous apply outside the lock; an acceptedAt of zero or less keeps
        // the previous contact time.
        SharedPreferences.Editor editor = prefs.edit().putString("detail:" + id, detail);
        if (acceptedAt > 0) editor.putLong("contact:" + id, acceptedAt); editor.apply();
    }

    /**
     * Defaults apply to ids that have never reported status.
     */
    public String detail(String id) { return prefs.getString("detail:" + id, "Never connected"); }
    public long lastContact(String id) { return prefs.getLong("contact:" + id, 0); }
}
