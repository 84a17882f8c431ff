/*
 * Keeps this device's push-messaging token in step with the app server. The GCM client library
 * supplies and stores the token. AsyncServerTask runs each server request in the background and
 * then calls doSuccess. registerDevice(context) is the entry point. If no token is stored yet and
 * a Google account is present, it asks GCM to register and calls itself again with one fewer
 * attempt left. Once a token exists, it sends the user-to-token mapping to the server and starts a
 * delete-then-remap pass. State shared across these calls is GCMRegistrar's stored registration id
 * and its "registered on server" flag.
 */
package com.obmemex.android.uhub.util.gcm;

import static com.obmemex.android.uhub.util.gcm.CommonUtilities.SENDER_ID;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.SendRequestUtil;

import java.net.SocketException;
import java.util.ArrayList;

public class GCMServerUtil {

	/**
	 * Sends a flat key/value list (act, userid, token). It returns the server's resp, or null when
	 * one of the three account exceptions is caught and printed.
	 */
	private static Response updateNotificationMapping(String userid,
			String token) {
		try {
			ArrayList<Object> params = new ArrayList<Object>();
			params.add("act");
			params.add("updatedevicemapping");
			params.add("userid");
			params.add(userid);
			params.add("token");
			params.add(token);
			ResponseContext<Response> response = SendRequestUtil
					.sendUpdateDeviceMapping(params);
			return response.resp;
		} catch (UsernamePasswordNotCorrectException e) {
			e.printStackTrace();
		} catch (AccountNotActivatedException e) {
			e.printStackTrace();
		} catch (NotRegisteredException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the same request shape as the update call, but with act deletedevicemapping. Unlike the
	 * update call, it lets the account exceptions propagate.
	 */
	private static Response deleteNotificationMapping(String userid,
			String token) throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("deletedevicemapping");
		params.add("userid");
		params.add(userid);
		params.add("token");
		params.add(token);
		ResponseContext<Response> response = SendRequestUtil
				.sendUpdateDeviceMapping(params);
		return response.resp;
	}

	/**
	 * Sends only the token, through sendForResponse rather than sendUpdateDeviceMapping, so no
	 * user id goes with it.
	 */
	private static Response deleteDevice(String token)
			throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("deletedevicetoken");
		params.add("token");
		params.add(token);
		ResponseContext<Response> response = SendRequestUtil
				.sendForResponse(params);
		return response.resp;
	}

	public static void registerDevice(final Context context) {
		GCMRegistrar.checkDevice(context);
		// Starts with a budget of 5 registration attempts.
		registerDevice(context, null, 5);

	}

	public static void registerDevice(final Context context,
			String registerId, final int attemptTimes) {
		// A null or empty id falls back to the token GCM has stored, which is empty when the
		// device was never registered.
		if (registerId == null || "".equals(registerId)) {
			registerId = GCMRegistrar.getRegistrationId(context);
		}
		if ("".equals(registerId.trim())) {
			boolean flag = false;
			AccountManager am = AccountManager.get(context);
			Account[] acArray = am.getAccounts();
			for (int i = 0; i < acArray.length; i++) {
				String tempName = acArray[i].name;
				String tempType = acArray[i].type;
				// An account qualifies when its name is set and its type ends with "com.google".
				if (tempName != null && tempType.endsWith("com.google")) {
					flag = true;
					break;
				}
			}
			// Each successful task re-enters with attemptTimes - 1, and the stored id is read
			// again each time. From 5, at most five register requests go out (5, 4, 3, 2, 1). At 0
			// the dialog below is shown if there is still no token.
			if (flag && attemptTimes > 0) {
				new AsyncServerTask(context) {
					@Override
					protected void doSuccess(Object model) {
						registerDevice(context, null, attemptTimes - 1);
					}
					@Override
					protected Object doSeverRequest(Object... params)
							throws BusinessException, SocketException {
						GCMRegistrar.register(context, SENDER_ID);
						return null;
					}
				}.execute();
			} else {
				// Both buttons have null listeners, so either one just closes the dialog.
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setMessage(R.string.txt_missing_acount_msg);
				dialog.setNegativeButton(R.string.cancel, null);
				dialog.setPositiveButton(R.string.confirm, null);
				dialog.show();
			}
			
		} else {
			new AsyncServerTask(context) {
				@Override
				protected void doSuccess(Object model) {

				}
				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException, SocketException {
					// The flag is set before the request is sent, whatever the server then
					// answers.
					GCMRegistrar.setRegisteredOnServer(context, true);
					return updateNotificationMapping(SpaceService.getInstance()
							.user.email,
							(String) params[0]);
				}
			}.execute(registerId);
			// Starts right after execute, without waiting for the mapping task to finish. It
			// deletes the token on the server, then sends the mapping again.
			deleteDeviceAndRegister(context, true);
		}
		System.out.println("registerId: " + registerId);
	}
	
	/**
	 * Sends the mapping only, with no retries and no delete step. deleteDeviceAndRegister uses it
	 * to remap after a deletion.
	 */
	private static void registerDevice(final Context context,
			String registerId) {
		new AsyncServerTask(context) {
			@Override
			protected void doSuccess(Object model) {

			}
			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				GCMRegistrar.setRegisteredOnServer(context, true);
				return updateNotificationMapping(SpaceService.getInstance()
						.user.email, (String) params[0]);
			}
		}.execute(registerId);

	}

	
	public static void unregisterDevice(final Context context) {
		final String registrationId = GCMRegistrar
				.getRegistrationId(context);
		// Does nothing when GCM holds no token.
		if (!"".equals(registrationId)) {
			new AsyncServerTask(context) {
				@Override
				protected void doSuccess(Object model) {

				}
				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException, SocketException {
					try {
						deleteNotificationMapping(SpaceService.getInstance()
								.user.email, registrationId);
						// Clearing the flag is skipped if the delete request throws one of the
						// caught exceptions.
						GCMRegistrar.setRegisteredOnServer(context, false);
					} catch (UsernamePasswordNotCorrectException e) {
						e.printStackTrace();
					} catch (AccountNotActivatedException e) {
						e.printStackTrace();
					} catch (NotRegisteredException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}
	}

	public static void deleteDeviceAndRegister(final Context context,
			final boolean isRegister) {
		final String registrationId = GCMRegistrar
				.getRegistrationId(context);
		if (!"".equals(registrationId)) {
			new AsyncServerTask(context) {
				@Override
				protected void doSuccess(Object model) {
					// With isRegister true, the mapping is sent again after the deletion, using
					// the token currently stored by GCM.
					if(isRegister) {
						registerDevice(context,
								GCMRegistrar.getRegistrationId(context));
					}
				}
				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException, SocketException {
					try {
						deleteDevice(registrationId);
						GCMRegistrar.setRegisteredOnServer(context, false);
					} catch (UsernamePasswordNotCorrectException e) {
						e.printStackTrace();
					} catch (AccountNotActivatedException e) {
						e.printStackTrace();
					} catch (NotRegisteredException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
		}
	}

	public static void unRegisterDeviceFromGoogle(Context context) {
		// Only asks GCM to drop the registration; the server-side mapping is left as it is.
		GCMRegistrar.unregister(context);
	}

}
