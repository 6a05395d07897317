package paying;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test code only: while {@link #pays} is set, the user pays at the store stand-ins' purchase
 * screens (both ask IInAppBillingService.userPays), which never happens on their own. Registered
 * in robolectric.properties.
 */
public class PayingUser {
    public static volatile boolean pays;

    @Implements(value = IInAppBillingService.class, isInAndroidSdk = false)
    public static class InAppStore {
        @Implementation
        protected static boolean userPays() {
            return pays;
        }
    }
}
