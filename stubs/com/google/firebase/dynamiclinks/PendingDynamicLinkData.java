// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (com.google.firebase:firebase-dynamic-links, not
// served here): a received link and its utm_* query parameters.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }

    /** The link's utm_* query parameters, e.g. "utm_campaign". */
    public Bundle getUtmParameters() {
        Bundle parameters = new Bundle();
        for (String name : link.getQueryParameterNames()) {
            if (name.startsWith("utm_")) {
                parameters.putString(name, link.getQueryParameter(name));
            }
        }
        return parameters;
    }
}
