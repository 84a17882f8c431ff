/*
 * Fills in the hooks of AbstractFileInfoClass for a file detail screen: the layout, a thumbnail
 * loader, the parent screen to go back to, and how a file is opened. openFile derives a MIME type
 * from the item's logical path. It views an already cached copy with ACTION_VIEW, or, when the
 * type is known, starts TransparentActivity to download the file and open it afterwards.
 */
package com.obmemex.android.uhub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.File;
import java.util.Locale;

public class FileInfoActivity extends AbstractFileInfoClass {


	@Override
	protected Bitmap remoteGetImage(String url) {
		Bitmap bmp = null;
		// The thumbnail size is 150 converted by ConverterUtil.getDensitySize for this screen and
		// sent as a string. A null response leaves the bitmap null.
		byte[] imageDate = SpaceService.getInstance().downloadThumbnail(url, String.valueOf(ConverterUtil.getDensitySize(this, 150)));
		if (imageDate != null) {
			bmp = BitmapFactory.decodeByteArray(imageDate, 0, imageDate.length);
		}
		return bmp;
	}

	@Override
	protected int getResourceId() {
		return R.layout.file_info;
	}


	@Override
	protected void openFile(Item item, boolean isFileExist) {
		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		String extension;
		// The extension is the text after the last dot, lowercased with the root locale, e.g.
		// "/docs/Report.PDF" gives "pdf". A path without a dot uses "unkown" as it stands.
		if (item.logicalpath.lastIndexOf(".") == -1) {
			extension = "unkown";
		} else {
			extension = item.logicalpath.substring((item.logicalpath.lastIndexOf(".") + 1)).toLowerCase(Locale.ROOT);
		}
		String mimeType = mtm.getMimeTypeFromExtension(extension);
		if (isFileExist) {
			// The cached copy lives under the cache directory at the save path that DownloadUtils
			// derives from the logical path.
			File file = new File(FileUtils.getInstance().getCacheDir(), DownloadUtils.getSavePathViaLogicPath(item.logicalpath));
			Uri uriPath = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uriPath, mimeType);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				ToastUtil.textToastShowLong(this, R.string.unknown_file_type);
			}
		} else {
			// An uncached file is downloaded only when its MIME type is known. true asks for the
			// file to be opened once the download ends.
			if (mtm.hasMimeType(mimeType)) {
				performDownload(item, true);
			} else {
				ToastUtil.textToastShowLong(this, R.string.unknown_file_type);
			}
		}

	}

	private void performDownload(Item fileItem, boolean isView) {
		if (FileUtils.getInstance().checkSDCardExist()) {
			// The free SD card space must be strictly greater than the file size. If it is not,
			// the method returns without a message.
			if (FileUtils.getInstance().sdcardAvail() - fileItem.filesize > 0) {
				Intent i = new Intent(this, TransparentActivity.class);
				// Passes the item, position 0 and the open-after-download flag to
				// TransparentActivity under these extra keys.
				i.putExtra("download item", fileItem);
				i.putExtra("download position", 0);
				i.putExtra("download item then open the file", isView);
				startActivity(i);
			}
		} else {
			ToastUtil.textToastShowLong(this, R.string.sdcard_exist);
		}
	}

	@Override
	protected Class<?> getBackParentClazz() {
		return SpaceFilesActivity.class;
	}

}
