/*
 * Keeps a local SQLite journal of SMS sends claimed from a gateway server, the per-part Android
 * send and delivery callbacks, and the status reports still owed to the server. prepare records a
 * claim, markDispatching moves it to dispatching once, and callback drives it to sent, delivered
 * or failed, queuing at most one report per delivery and status. Anything left mid-send can be
 * marked uncertain. Report senders read due reports through pendingReports and then call
 * acknowledge or failedReport for each. Every public method is synchronized on the instance, and
 * the server token is held only in sealed form until a finished delivery's reports are all
 * acknowledged.
 */
package au.com.miberex.smsgateway;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeliveryJournal extends SQLiteOpenHelper {
    /**
     * Seals the server token for storage and unseals it for pending reports, in both cases given
     * the delivery's local id as the second argument.
     */
    private final GatewaySecretStore secrets = new GatewaySecretStore();

    public DeliveryJournal(Context context)
    {
        // Uses the application context so the helper holds no activity or service; the schema
        // version is 1.
        super(context.getApplicationContext(), "midas_sms_deliveries.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // One row per claimed message. The UNIQUE key on profile, server and server message id is
        // what lets prepare detect a repeated claim.
        db.execSQL("CREATE TABLE deliveries(local_id TEXT PRIMARY KEY,profile_id TEXT NOT NULL,"
            + "message_id INTEGER NOT NULL,server TEXT NOT NULL,name TEXT NOT NULL,"
            + "revision TEXT NOT NULL,token_cipher TEXT,subscription_id INTEGER NOT NULL,"
            + "parts INTEGER NOT NULL,state TEXT NOT NULL,"
            + "created_at INTEGER NOT NULL,UNIQUE(profile_id,server,message_id))");
        // The primary key makes a repeated callback for the same kind and part a no-op, so the
        // counts in callback never double.
        db.execSQL("CREATE TABLE callbacks(local_id TEXT NOT NULL,kind TEXT NOT NULL,"
            + "part INTEGER NOT NULL,ok INTEGER NOT NULL,PRIMARY KEY(local_id,kind,part))");
        // UNIQUE(local_id,status) keeps one report per status per delivery; next_at is an
        // epoch-millisecond due time.
        db.execSQL("CREATE TABLE reports(id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "local_id TEXT NOT NULL,status TEXT NOT NULL,error TEXT,"
            + "attempts INTEGER NOT NULL DEFAULT 0,next_at INTEGER NOT NULL DEFAULT 0,"
            + "acknowledged INTEGER NOT NULL DEFAULT 0,blocked INTEGER NOT NULL DEFAULT 0,"
            + "UNIQUE(local_id,status))");
    }

    /**
     * Only version 1 exists; raising the constructor's version without a migration here makes
     * every open throw.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { throw new IllegalStateException("Delivery journal upgrade required."); }

    /**
     * SQL NULL becomes JSONObject.NULL, integers become longs, and every other column type is read
     * as a string.
     */
    private JSONObject row(Cursor c) throws JSONException
    {
        JSONObject result = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (c.isNull(i)) result.put(c.getColumnName(i), JSONObject.NULL);
            else if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) result.put(c.getColumnName(i), c.getLong(i));
            else result.put(c.getColumnName(i), c.getString(i));
        }
        return result;
    }

    public synchronized String prepare(JSONObject origin, long messageId, int parts)
    {
        // Server message ids start at 1 and a message may span 1 to 100 parts; anything else is
        // rejected before the database is touched.
        if (messageId < 1 || parts < 1 || parts > 100) throw new IllegalArgumentException("Invalid SMS claim.");
        try {
            SQLiteDatabase db = getWritableDatabase();
            String id = UUID.randomUUID().toString();
            ContentValues v = new ContentValues();
            v.put("local_id", id);
            v.put("profile_id", origin.getString("id"));
            v.put("message_id", messageId);
            v.put("server", origin.getString("server"));
            v.put("name", origin.getString("name"));
            v.put("revision", origin.getString("revision"));
            // The token is sealed together with the fresh local id, so unsealing must pass the
            // same id.
            v.put("token_cipher", secrets.seal(origin.getString("token"), id));
            v.put("subscription_id", origin.getInt("subscription_id"));
            v.put("parts", parts); v.put("state", "prepared");
            v.put("created_at", System.currentTimeMillis());
            // An ignored insert means this profile, server and message id was already claimed, so
            // the earlier local id is returned. Claiming one message twice yields one row, and
            // that row's state decides whether markDispatching succeeds.
            if (db.insertWithOnConflict("deliveries", null, v, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                try (Cursor c = db.rawQuery("SELECT local_id FROM deliveries WHERE profile_id=? AND server=? AND message_id=?", new String[]{origin.getString("id"), origin.getString("server"), Long.toString(messageId)})) {
                    if (c.moveToFirst()) return c.getString(0);
                }
                throw new IllegalStateException("Could not record SMS claim.");
            }
            return id;
        } catch (JSONException e) { throw new IllegalArgumentException("Incomplete SMS origin.", e); }
    }

    public synchronized boolean markDispatching(String id)
    {
        ContentValues v = new ContentValues(); v.put("state", "dispatching");
        // Succeeds only for a row still in prepared, so exactly one caller can move a delivery to
        // dispatching; a repeat call or an unknown id returns false.
        return getWritableDatabase().update("deliveries", v, "local_id=? AND state='prepared'", new String[]{id}) == 1;
    }

    public synchronized void recoverInterrupted()
    {
        // No report is queued for rows moved here, so they appear only in the summary's uncertain
        // count.
        getWritableDatabase().execSQL("UPDATE deliveries SET state='uncertain' WHERE state IN ('prepared','dispatching')");
    }

    public synchronized String callbackUri(String id, String kind, int part)
    {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT profile_id FROM deliveries WHERE local_id=?", new String[]{id})) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("Unknown delivery.");
            // Throws for an unknown local id instead of building a URI.
            return "midas-sms://callback/" + c.getString(0) + "/" + id + "/" + kind + "/" + part;
        }
    }

    public synchronized JSONObject delivery(String id)
    {
        try {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM deliveries WHERE local_id=?", new String[]{id})) {
                return c.moveToFirst() ? row(c) : null;
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * A second report with the same local id and status is silently dropped by the UNIQUE
     * constraint.
     */
    private void report(SQLiteDatabase db, String id, String status, String error)
    {
        ContentValues v = new ContentValues();
        v.put("local_id", id); v.put("status", status); v.put("error", error);
        db.insertWithOnConflict("reports", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void callback(String id, String kind, int part, boolean ok, int code)
    {
        if (!kind.equals("sent") && !kind.equals("delivered")) return;
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            JSONObject delivery = delivery(id);
            // A null token_cipher means every report for the delivery was acknowledged, so late
            // callbacks are committed as no-ops.
            if (delivery == null || part < 0 || part >= delivery.getInt("parts") || delivery.isNull("token_cipher")) { db.setTransactionSuccessful(); return; }
            // Sent is not final, so delivered callbacks can still advance a sent delivery.
            String old = delivery.getString("state");
            if (old.equals("failed") || old.equals("delivered")) { db.setTransactionSuccessful(); return; } // Failure is sticky.
            ContentValues callback = new ContentValues();
            callback.put("local_id", id); callback.put("kind", kind); callback.put("part", part); callback.put("ok", ok ? 1 : 0);
            db.insertWithOnConflict("callbacks", null, callback, SQLiteDatabase.CONFLICT_IGNORE);
            String next = null;
            // COUNT is callbacks received for this kind and SUM(ok) the successes. With parts=3,
            // ok sent callbacks for parts 0 and 2 give 2,2 and no change; a third ok gives 3,3 and
            // state sent; a failed part gives e.g. 3,2 and state failed. Failed delivered
            // callbacks never change the state.
            try (Cursor c = db.rawQuery("SELECT COUNT(*),COALESCE(SUM(ok),0) FROM callbacks WHERE local_id=? AND kind=?", new String[]{id, kind})) {
                c.moveToFirst();
                if (kind.equals("sent") && c.getInt(1) < c.getInt(0)) next = "failed";
                else if (c.getInt(0) == delivery.getInt("parts") && c.getInt(1) == delivery.getInt("parts"))
                    next = kind.equals("sent") ? "sent" : "delivered";
            }
            if (next != null) {
                ContentValues change = new ContentValues(); change.put("state", next);
                db.update("deliveries", change, "local_id=?", new String[]{id});
                // The Android result code survives only in the error text of a failed report.
                report(db, id, next, next.equals("failed") ? "Android SMS part failed; result=" + code : null);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) { throw new IllegalStateException(e); }
        finally { db.endTransaction(); }
    }

    public synchronized void uncertain(String id)
    {
        ContentValues v = new ContentValues(); v.put("state", "uncertain");
        // Rows already resolved by a callback keep their state.
        getWritableDatabase().update("deliveries", v, "local_id=? AND state IN ('prepared','dispatching')", new String[]{id});
    }

    public synchronized JSONArray pendingReports()
    {
        JSONArray result = new JSONArray();
        // Returns due, unblocked, unacknowledged reports, oldest first and at most 100 per call;
        // report_id is aliased so it cannot clash with delivery columns.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT r.id report_id,r.status,r.error,r.attempts,d.* FROM reports r JOIN deliveries d ON d.local_id=r.local_id WHERE r.acknowledged=0 AND r.blocked=0 AND r.next_at<=? ORDER BY r.id LIMIT 100", new String[]{Long.toString(System.currentTimeMillis())})) {
            while (c.moveToNext()) {
                JSONObject row = row(c);
                // GatewayClient.report reads this plain token as its bearer token.
                row.put("token", secrets.unseal(row.getString("token_cipher"), row.getString("local_id")));
                row.remove("token_cipher"); result.put(row);
            }
            return result;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public synchronized void acknowledge(long reportId)
    {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            db.execSQL("UPDATE reports SET acknowledged=1 WHERE id=?", new Object[]{reportId});
            // A sent delivery keeps its token here because a delivered report may still follow.
            db.execSQL("UPDATE deliveries SET token_cipher=NULL WHERE state IN ('delivered','failed') AND NOT EXISTS(SELECT 1 FROM reports WHERE reports.local_id=deliveries.local_id AND acknowledged=0)");
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized void failedReport(long id, int attempts, boolean auth)
    {
        // Backoff doubles from one minute per attempt: attempts 0, 1, 2, 3 give 1, 2, 4, 8
        // minutes, and 4 or more would give 16, so the 15-minute cap applies.
        long delay = Math.min(15 * 60_000L, (1L << Math.min(4, attempts)) * 60_000L);
        ContentValues v = new ContentValues();
        // An authentication failure blocks the report, removing it from pendingReports and
        // needsRetry; any other failure writes blocked=0.
        v.put("attempts", attempts + 1); v.put("next_at", System.currentTimeMillis() + delay); v.put("blocked", auth ? 1 : 0);
        getWritableDatabase().update("reports", v, "id=?", new String[]{Long.toString(id)});
    }

    public synchronized boolean needsRetry()
    {
        // Ignores next_at, so a report not yet due still counts.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM reports WHERE acknowledged=0 AND blocked=0 LIMIT 1", null)) {
            return c.moveToFirst();
        }
    }

    public synchronized String summary()
    {
        // Counts unacknowledged reports, uncertain deliveries, and unacknowledged reports blocked
        // by authentication.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT (SELECT COUNT(*) FROM reports WHERE acknowledged=0),(SELECT COUNT(*) FROM deliveries WHERE state='uncertain'),(SELECT COUNT(*) FROM reports WHERE acknowledged=0 AND blocked=1)", null)) {
            c.moveToFirst();
            return c.getInt(0) + " pending reports · " + c.getInt(1) + " uncertain sends · " + c.getInt(2) + " reports blocked by server authentication";
        }
    }
}
