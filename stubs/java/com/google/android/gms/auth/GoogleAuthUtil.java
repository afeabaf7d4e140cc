/* Stand-in for Google sign-in's GoogleAuthUtil (sign-in services are not rebuilt here): hands out a token for a
   Google account that is on the device, and refuses any other. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                // A made-up token from the name, scope ignored; Google's fetches a real OAuth
                // token.
                return "token-" + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
    }
}
