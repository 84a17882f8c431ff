package com.obmemex.android.uhub.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.HttpURLConnection;

/**
 * This class Timer will start a thread to check remain time
 */


public class Timer extends Thread {
    protected Context ctx;
    /**
     * Tick length in milliseconds; elapsed time grows by this much per tick.
     */
    protected int m_rate = 100;
    /**
     * Starts true and is cleared in run(), so finish() called before start() has no effect.
     */
    private boolean isFinished = true;

    private AlertDialog alertDialog;
    public HttpURLConnection conn;

    /* Default Constructor */
    public Timer(final int length) {

        this.m_length = length;
        this.m_elapsed = 0;
        this.ctx = null;
    }

    /*
     * Constructor with a context, used to broadcast the timeout
     */
    public Timer(final int length, final Context context) {
        this.m_length = length;
        this.m_elapsed = 0;
        this.ctx = context;
    }

    /*
     * Reset restarts the timer.
     */
    public synchronized void reset() {
        m_elapsed = 0;
    }

    private int m_length;
    private int m_elapsed;

    /**
     * Elapsed time counts whole ticks and must exceed length. For example, a length of 1000 times
     * out on the 11th tick, after about 1100 ms. An interrupted sleep does not count as a tick.
     */
    public void run() {
        isFinished = false;
        while (true) {
            try {
                Thread.sleep(m_rate);
            } catch (InterruptedException ie) {
                continue;
            }
            synchronized (this) { 
                if (isFinished) {
                    break;
                }
                m_elapsed += m_rate;
                if (m_elapsed > m_length) {
                    LogCat.d("sam" + " : " + "timer timeout");
                    // Disconnecting first makes a blocked read on the connection fail before the
                    // broadcast.
                    if(conn != null){ 
                        conn.disconnect(); 
                    }
                    timeout();
                    break;
                }
            }
        }

    }

    /*
     * subclass should override this methods to take an action after the timeout
     * points
     */
    public void timeout() {
        // With the single-argument constructor ctx is null. The broadcast then throws, and the
        // error is logged.
        try{
        	try{
        		Intent intent = new Intent("com.obmemex.android.uhub.AllUploadsActivity.action");
        		intent.putExtra("upload_error", "Y");
        		ctx.sendBroadcast(intent);
            }catch(Exception e){
        		Log.e("PCCW_uHub", e.getMessage());            	
            }
        }finally{
        	try{
        		// Any exception from stop() is ignored so that run() can return normally.
        		stop();
        	}catch(Exception e){}
        }
    }

    /*
     * finish() should be called when the application task has finished
     * otherwise, a Timeout event will be resulted
     */
    public void finish() {
        // Checked only after each sleep, so the thread may run up to one more tick.
        isFinished = true;
    }
}
