/*
 * Polls for server messages while the app runs. onCreate reads the device id, checks registration
 * and starts a daemon timer that asks NotificationService for a message every minute. Each message
 * is posted as an ongoing notification that opens ShowNotificationMessageActivity. If the server
 * reports the device as unregistered, the service stops itself, and onDestroy cancels the timer.
 */
package com.obmemex.android.uhub;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.NotificationService;
import com.obmemex.android.uhub.util.AsyncServerTask;

import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationMessageService extends Service {
	private String imei;
	private Timer timer;
	private SharedPreferences sp;
	private boolean isRegesterUser = false;

	/**
	 * show the notification message.
	 */
	private void showNotification(String msg) {
		Intent intent = new Intent();
		intent.setClass(this, ShowNotificationMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("notification_message", msg);
		NotificationManager barManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification barMsg = new Notification(R.drawable.icon,
				getString(R.string.notification_msg_hint),
				System.currentTimeMillis());
		// FLAG_CANCEL_CURRENT drops any earlier pending intent, so tapping opens the latest
		// message rather than a stale extra.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		barMsg.icon = R.drawable.icon;
		barMsg.defaults = Notification.DEFAULT_SOUND;
		barMsg.setLatestEventInfo(this,
				getString(R.string.notification_msg_hint), "uhub",
				contentIntent);
		// Ongoing, so the user cannot swipe it away; id 0 is reused, so each new message replaces
		// the last.
		barMsg.flags = Notification.FLAG_ONGOING_EVENT;
		barManager.notify(0, barMsg);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		Log.d("PCCW_uHub", "Create Notification Service!");
		super.onCreate();
		imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		checkRegesterUser();
		// A daemon timer thread; the first poll comes after 60000 ms and then one every 60000 ms,
		// off the main thread.
		timer = new Timer(true);
		// The timer starts before the asynchronous registration check returns, so polling may
		// begin before stopSelf is called.
		timer.schedule(new MyTask(), 1 * 60 * 1000, 1 * 60 * 1000);
		Log.d("PCCW_uHub", "Start Notification Service!");
	}

	private class MyTask extends TimerTask {
		@Override
		public void run() {
			String msg = NotificationService.getInstance()
					.getNotificationMessage(imei);
			if (msg != null) {
				showNotification(msg);
			}
		}
	}
	
	/**
	 * check the phone if regestering.
	 */
	private void checkRegesterUser(){
		sp = getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE);
		isRegesterUser = sp.getBoolean("isRegesterUser", false);
		// The server is asked only while no stored flag exists; once true is saved, later starts
		// skip the check.
		if(!isRegesterUser){
			AsyncServerTask checkTask = new AsyncServerTask(this){
				boolean isSuccess = false;
				@Override
				protected void doSuccess(Object result) {
					isSuccess = (Boolean)result;
					if(isSuccess){
						sp.edit().putBoolean("isRegesterUser", true).commit();
						Log.d("PCCW_uHub", "this phone is regester!");
					}else{
						Log.d("PCCW_uHub", "this phone not regester! stop this service.");
						// stopSelf leads to onDestroy, which cancels the polling timer.
						NotificationMessageService.this.stopSelf();
					}
				}
				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException, SocketException {
					return NotificationService.getInstance().sendRegisterUser(imei);
				}
			};
			checkTask.execute(imei);
		}
	}
}
