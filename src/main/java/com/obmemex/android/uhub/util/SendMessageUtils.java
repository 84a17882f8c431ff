/*
 * Builds share intents for SMS and email and, for email attachments, first makes sure a thumbnail
 * image exists in the cache. sendEmailAndAttachment looks for a cache file named after the item
 * id. If it is missing, loadImage2Cache downloads the thumbnail from the path chosen by
 * getThumbnailencodedurl, or falls back to a bundled drawable picked by getBitmapRes. It writes
 * the image with saveImageToCache, then signals a Handler that calls openEmail, which attaches the
 * cache file only if it exists by then.
 */
package com.obmemex.android.uhub.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketException;

/**
 * Description : utils for the operations of send message which include send SMS, email and email with attachment
 */

public class SendMessageUtils {
	/**
	 * The text is only prefilled through the sms_body extra; the messaging app opened by
	 * ACTION_VIEW does the sending.
	 */
	public static void sendSMS(Context ctx, String msgText) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.putExtra("sms_body", msgText);
		it.setType("vnd.android-dir/mms-sms");
		ctx.startActivity(it);
	}
	
	public static String getThumbnailencodedurl(Item item){
		String thumbnailencodedurl = null;
		String itemMimetype = item.mediatype;		
		// VIDEO is matched ignoring case, but only a MovieItem takes this branch; a video item of
		// any other class falls through to the base field below.
		if ("VIDEO".equalsIgnoreCase(itemMimetype) && item instanceof MovieItem) {
			MovieItem movieItem = (MovieItem) item;
			// movies in status T, F or N have no thumbnail
			if (!movieItem.status.equals("T") && !movieItem.status.equals("F")
					&& !movieItem.status.equals("N")) {
				thumbnailencodedurl = ((MovieItem) item).thumbnailencodedurl;
			} else {
				thumbnailencodedurl = null;
			}
		} 
		else {
			thumbnailencodedurl = item.thumbnailencodedurl;
		}
		return thumbnailencodedurl;
	}
	/**
	 * Delegates with a null item, so no cache file is looked up and no attachment is added.
	 */
	public static void sendEmail(final Context ctx, final String msgText,
			final String title, final String toAddr[]) {
		sendEmailAndAttachment(ctx, msgText, title, toAddr, null);
	}

	public static void sendEmailAndAttachment(final Context ctx,
			final String msgText, final String title, final String toAddr[],
			final Item item) {
		File attachment = item == null ? null : FileUtils.getInstance().getCacheFile(item.id + ".jpg");
		// The no-argument Handler binds to the calling thread's looper. It is only signalled from
		// loadImage2Cache, which is reached only when item is non-null, so item.id here is never
		// read for a null item.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				openEmail(ctx, msgText, title, toAddr, item.id + ".jpg");
			}
		};
		if(item == null) {
			openEmail(ctx, msgText, title, toAddr, null);
		} else {
			// attachment is non-null on this branch because item is non-null; an already cached
			// file skips the download and opens the email at once.
			if(attachment != null && !attachment.exists()) {
				loadImage2Cache(item, ctx, handler);
			} else {
				openEmail(ctx, msgText, title, toAddr, item.id + ".jpg");
			}
		}
	}

	public static void loadImage2Cache(final Item item, final Context ctx,
			final Handler handler) {
		if (item != null) {
			// The name must match the one sendEmailAndAttachment and the handler use: item id plus
			// .jpg.
			final String file_id = item.id + ".jpg";
			final String itemMimetype = item.mediatype;
			final String path = getThumbnailencodedurl(item);
			new BlockingServerTask(ctx) {
				@Override
				protected Object doSeverRequest(Object... args)  throws BusinessException,
				SocketException{
					byte[] imageBuff = null;
					// A null path arrives as an empty string and skips the download. Download
					// exceptions are caught and also leave null, so both cases end in doSuccess's
					// fallback.
					if (!"".equals(args[0].toString())) {
						try {
							imageBuff = SpaceService.getInstance().downloadThumbnail(args[0].toString());
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					return imageBuff;
				}

				@Override
				protected void doSuccess(Object resultObj) {
					// A null result means no thumbnail, so the item type's default drawable is
					// encoded as PNG at quality 100 and cached, and the email still has an image.
					if (resultObj == null) {
						Bitmap bm = BitmapFactory.decodeResource(
								ctx.getResources(),
								getBitmapRes(itemMimetype));

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
						resultObj = baos.toByteArray();
						saveImageToCache(file_id, (byte[]) resultObj);
					} else {
						saveImageToCache(file_id, (byte[]) resultObj);
					}
					sendMessage();
				}

				@Override
				protected void doFailed(Object object) {
					// Failure caches the same default drawable, so the handler is signalled on
					// success and on failure alike.
					super.doFailed(object);
					Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(),
							getBitmapRes(itemMimetype));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
					Object resultObj = baos.toByteArray();
					saveImageToCache(file_id, (byte[]) resultObj);
					sendMessage();
				}

				private void sendMessage() {
					// With a null handler the image is only cached and no email is opened.
					if (handler != null)
						handler.sendMessage(new Message());
				}
			}.execute(path == null ? "" : path);
		}
	}

	/**
	 * Unlike getThumbnailencodedurl, the match here is case-sensitive: "video" gets the generic
	 * all_files_100 icon.
	 */
	public static int getBitmapRes(String itemMimetype) {
		int rsource = R.drawable.all_files_100;
		if ("VIDEO".equals(itemMimetype))
			rsource = R.drawable.icon_movie_thumbnail_default;
		else if ("AUDIO".equals(itemMimetype))
			rsource = R.drawable.album_cover;
		else if ("PHOTO".equals(itemMimetype))
			rsource = R.drawable.my_gallery_100;
		return rsource;
	}

	private static void openEmail(Context ctx, String msgText, String title,
			String toAddr[], String filename) {
		File attachment = null;
		if (filename != null)
			attachment = FileUtils.getInstance().getCacheFile(filename);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		if (toAddr != null)
			emailIntent
					.putExtra(android.content.Intent.EXTRA_EMAIL, toAddr);

		title = title == null ? "" : title;
		msgText = msgText == null ? "" : msgText;
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		emailIntent.setType("*/*");
		if (attachment != null && attachment.exists())
			emailIntent
					.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(attachment));
		ctx.startActivity(Intent.createChooser(emailIntent,"Choose Email Client"));
	}

	/**
	 * Write errors are logged and swallowed; openEmail's exists check then decides whether an
	 * attachment goes out.
	 */
	private static void saveImageToCache(String filename, byte[] data) {
		try {
			File saveFile = FileUtils.getInstance().getCacheFile(filename);
			FileOutputStream os = new FileOutputStream(saveFile);
			os.write((byte[]) data);
			os.flush();
			os.close();
		} catch (Exception e) {
			Log.w("PCCW_uHub",
					"saveImageToCache faild to write sd card", e);
		}
	}
}
