/*
 * Stand-in for the phone's SMS service, which Robolectric lacks: a shadow of SmsManager that keeps
 * ShadowSmsManager's recording of sends and lets the default manager resolve the phone's default
 * SMS subscription (SubscriptionManager's) instead of asking the missing ISms service. Registered
 * in robolectric.properties.
 */
package au.com.miberex.smsgateway.stubs;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(SmsManager.class)
public class DefaultSimSmsManager extends ShadowSmsManager {
    @RealObject private SmsManager real;

    @Implementation
    protected int getSubscriptionId() {
        int id = ReflectionHelpers.getField(real, "mSubId");
        return id == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID
                ? SubscriptionManager.getDefaultSmsSubscriptionId() : id;
    }
}
