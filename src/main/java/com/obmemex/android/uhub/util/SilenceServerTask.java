/*
 * Abstract AsyncServerTask subtype whose constructor just passes the context upward.
 */
package com.obmemex.android.uhub.util;

import android.content.Context;

public abstract class SilenceServerTask extends AsyncServerTask {
    public SilenceServerTask(final Context context)
    {
        super(context);
    }
}
