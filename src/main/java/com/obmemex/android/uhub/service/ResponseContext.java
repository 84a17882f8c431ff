/*
 * Carries a Response being filled by parse listeners, plus a scratch object.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.uhub.model.Response;

public class ResponseContext<T extends Response> {
	public T resp;
	public Object tempObject;
	
	public ResponseContext(T resp) {
		this.resp = resp;
	}

	public void reset() {
		try {
			// Replaces resp with a new instance of its runtime class; if that fails, the old
			// response is kept.
			resp = (T) resp.getClass().newInstance();
			tempObject = null;
		} catch (IllegalAccessException e) {}
		  catch (java.lang.InstantiationException e) {}
	}
}
