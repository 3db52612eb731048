package com.mivorio.dev614087.app1011267;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells link kinds apart and writes them for messages. */
final class UriUtils {

    private UriUtils() {
    }

    /** The app's own link that opens an address in another app: mivorio://openurl?url=ADDRESS. */
    static boolean isOpenUrlLink(Uri uri) {
        // Scheme and host are compared case-sensitively.
        return "mivorio".equals(uri.getScheme()) && "openurl".equals(uri.getHost());
    }

    /** The address an open-url link carries, otherwise the link itself. */
    static String describe(Uri uri) {
        String url = isOpenUrlLink(uri) ? uri.getQueryParameter("url") : null;
        return url != null ? url : uri.toString();
    }

    /** The address without its http or https scheme. */
    static String format(String url) {
        return url.replaceFirst("^(?i)https?://", "");
    }

    /** A tel link with only the dialable characters of its number (tel://+1 555-0100 gives tel:+15550100). */
    static Uri toTelUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    static boolean isWebUrl(Uri uri) {
        // Case-insensitive, unlike isOpenUrlLink.
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }
}
