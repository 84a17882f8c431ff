package com.obmemex.android.uhub.util.gcm;

import android.content.Context;

/**
 * Constants shared by the GCM registration code. displayMessage has an empty body, so calling it
 * shows nothing.
 */
public final class CommonUtilities {

    /**
     * Sender id passed to GCMRegistrar.register when this device asks Google for a registration
     * id.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCMDemo";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
        "com.test.gcmtest.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Does nothing.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
    }
}
