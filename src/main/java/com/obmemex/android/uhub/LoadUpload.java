/*
 * Drives a progress Handler from a worker thread: produce sets the target done (default 100), and
 * consume sends one message per percent from 1 up to done, 100 ms apart. consume is synchronized
 * and blocks while the last run already reached the target.
 */
package com.obmemex.android.uhub;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Used show uploading finish percentage.
 */
class LoadUpload {
    private int percentage = 0;
    private int done = 100;

    public  void produce(int done) {
        Log.d("AllUploadsDBHandle", "LoadUpload produce done = " + done);
        if (!"".equals(done)) {
            this.done = done;
        }
        Log.d("AllUploadsDBHandle", "LoadUpload produce done = " + this.done);
    }

    public synchronized void consume(final Handler handler) {
        // This wait only ends on a notify or notifyAll on this object.
        while (percentage == done) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A run starts only when there is a new target and the last run has not already reached
        // 100.
        if ((percentage != done) && (percentage != 100)) {
            // Example: with done 40 and percentage 0, messages with what 1 through 40 go out over
            // about 4 s, leaving percentage 40.
            for (int i = 1; i <= done; i++) {
                try {
                    Thread.sleep(100);
                    percentage = i;
                    if (percentage <= done) {
                        // The percentage travels in the message's what field.
                        Message msg = handler.obtainMessage(percentage);
                        handler.sendMessage(msg);
                    } else if (percentage == done) {
                        Thread.currentThread().interrupt();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            notifyAll();
        } else {
            return;
        }
    }
}
