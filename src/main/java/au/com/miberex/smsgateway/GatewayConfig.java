/*
 * Reads gateway settings from a private SharedPreferences file; the gateway counts as disabled
 * until the enabled flag is set.
 */
package au.com.miberex.smsgateway;

import android.content.Context;
import android.content.SharedPreferences;

public final class GatewayConfig {
    private GatewayConfig() {}

    public static SharedPreferences prefs(Context c)
    {
        return c.getSharedPreferences("midas_sms_gateway", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) { return prefs(c).getBoolean("enabled", false); }
}
