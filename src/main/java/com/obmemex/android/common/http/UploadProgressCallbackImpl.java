/*
 * Implements the upload callback by returning null for each update, and exposes a public sent-byte
 * field that starts at zero.
 */
package com.obmemex.android.common.http;

public class UploadProgressCallbackImpl implements UploadProgressCallback {
	public long m_sentByteLength = 0;
		@Override
		public Object onProgressUpdate(long sentByteLength) { 
			return null;
		}

	public long getM_sentByteLength() {
		return m_sentByteLength;
	}
}
