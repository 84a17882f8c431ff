/*
 * Constructing one starts a thread that calls loadupload.consume with the Handler; both fields are
 * assigned before start().
 */
package com.obmemex.android.uhub;

import android.os.Handler;

class Consumer extends Thread {
    private Handler mhandler;
    private LoadUpload loadupload;

    public Consumer(Handler handler, LoadUpload loadupload) {
        mhandler = handler;
        this.loadupload = loadupload;
        start();
    }

    public void run()
    {
        loadupload.consume(mhandler);
    }


}
