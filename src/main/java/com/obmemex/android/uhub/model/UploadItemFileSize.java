/*
 * Reply carrying a maximum upload item file size as a long.
 */
package com.obmemex.android.uhub.model;

public class UploadItemFileSize extends Response {
	public long uploaditemfilesizemax;
}
