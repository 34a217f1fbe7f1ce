package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for the Getui push SDK's PushManager (the SDK is not served by a public registry).
 * It opens no push connection: initialising does nothing, so the app starts as it would with the
 * SDK, and the SDK's callbacks reach GTIntentService only when something calls them.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Context context) {
    }

    public void initialize(Context context) {
    }
}
