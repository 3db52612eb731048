package com.mivorio.dev614087.app1011267;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands links to other apps. */
final class IntentHelper {

    private IntentHelper() {
    }

    /** Throws ActivityNotFoundException when no app opens the address. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the address an open-url link carries; false when it has none or no app opens it. */
    static boolean openUri(Context context, Uri uri) {
        // The value comes back decoded, so a %2F in the link becomes a / in the address that is
        // opened.
        String url = uri.getQueryParameter("url");
        if (url == null)
            return false;
        try {
            openUrl(context, url);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** A message to an sms or smsto link, a view of any other. */
    static Intent buildIntent(Uri data, String scheme) {
        // The scheme is compared as given, so "SMS" or "SmsTo" is not matched and gets a view
        // intent.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, data);
    }
}
