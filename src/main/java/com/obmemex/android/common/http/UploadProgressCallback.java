/*
 * Callback that receives the number of bytes sent so far during an upload.
 */
package com.obmemex.android.common.http;

public interface UploadProgressCallback {
	
	Object onProgressUpdate(long sentByteLength);
}
