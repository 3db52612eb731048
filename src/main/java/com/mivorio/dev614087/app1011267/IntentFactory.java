package com.mivorio.dev614087.app1011267;

import android.net.Uri;

/** Prepares links from the page before they are handed to other apps. */
final class IntentFactory {

    private IntentFactory() {
    }

    /** The link cut to at most maxLength characters. */
    static Uri filter(Uri uri, int maxLength) {
        String s = uri.toString();
        // A link of exactly maxLength characters is returned unchanged. A longer one is parsed
        // again from its first maxLength characters.
        return s.length() > maxLength ? Uri.parse(s.substring(0, maxLength)) : uri;
    }

    /** The link with its scheme in lower case, as other apps' intent filters expect. */
    static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
