package standin.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.bootstrap.account.TDSUser;

import java.util.UUID;

/**
 * Stand-in for the third-party sign-in services (Apple, Google, Facebook, TapTap, LINE, Twitter and
 * Steam sign-in SDKs), which are not part of this build. Each service signs this device in with
 * one account of its own, made on first use and kept, and hands back that account's token
 * ("<service>-<account>"), which the XD API exchanges for the XD user. A TapTap sign-in also makes
 * that account TapSDK's current user.
 */
public final class SignInServices {
    private SignInServices() {
    }

    public static String signIn(Context context, String service) {
        SharedPreferences accounts = context.getSharedPreferences("standin_signin_accounts", Context.MODE_PRIVATE);
        String account = accounts.getString(service, null);
        if (account == null) {
            account = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            accounts.edit().putString(service, account).apply();
        }
        String token = service.toLowerCase() + "-" + account;
        if ("TAP_TAP".equals(service)) {
            TDSUser.becomeWithSessionToken(token);
        }
        return token;
    }
}
