/*
 * Shows a music item's tags (title, album, artist and genre) and lets the user edit them. onCreate
 * copies the item's tags into working fields, finds the four editors and fills them. Confirming an
 * editor dialog stores its text in one working field and calls updateName. updateName sends the
 * tags and a rename to SpaceService in a BlockingServerTask, and only on result code 0 copies the
 * working values back onto mMusicItem. openFile starts MusicPlayerActivity with a one-song queue,
 * but only when cellular data is allowed, Wi-Fi is connected or a local copy exists; otherwise it
 * shows a warning.
 */
package com.obmemex.android.uhub;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.EditorTextView;

import java.util.ArrayList;

public class MusicInfoActivity extends AbstractFileInfoClass{
	
	/**
	 * The four tag editors all share editorListener, and all four are made read-only together when
	 * the access level has no write right.
	 */
	private EditorTextView mSongTextViwe;
	private EditorTextView mAlbumTextViwe;
	private EditorTextView mArtistTextViwe;
	private EditorTextView mGenreTextViwe;
	private JukeboxItem mMusicItem;
	
	/**
	 * Working copies of the tags, filled from mMusicItem in onCreate; edits change these first and
	 * reach the item only after the server accepts the update.
	 */
	private String title;	
	private String album;	
	private String artist;
	private String genre;
	
	/**
	 * Only the positive button acts, so cancelling a dialog leaves the working copies unchanged
	 * and sends nothing to the server.
	 */
	private EditorTextView.EditorTextViewOnClickListener editorListener = new EditorTextView.EditorTextViewOnClickListener() {
		
		@Override
		public void onClick(View v, DialogInterface dialog, int which) {
			if (android.content.DialogInterface.BUTTON_POSITIVE == which) {
				EditorDialogClickListener(v);
			}
		}
	};
	
	/**
	 * Puts the confirmed text into the working field that matches the view id; the song editor's
	 * id matches no case, so its dialog only resends with the current title.
	 */
	private void EditorDialogClickListener(View v){
		switch(v.getId()){
		case R.id.file_music_info_album:
			album = ((EditorTextView)v).getText().toString();
			break;
		case R.id.file_music_info_artist:
			artist = ((EditorTextView)v).getText().toString();
			break;
		case R.id.file_music_info_genre:
			genre = ((EditorTextView)v).getText().toString();
			break;
		}
		updateName(null);
	}
	
	/**
	 * A non-null newFileName replaces the working title, and null keeps it, which lets tag edits
	 * reuse this path.
	 */
	@Override
	protected void updateName(String newFileName){
		if(newFileName != null){
			title = newFileName;
		}
		// song metadata may be missing, so compare null-safely
		final boolean isChangeFlag = !TextUtils.equals(mMusicItem.title, title)||!TextUtils.equals(mMusicItem.album, album)||
				!TextUtils.equals(mMusicItem.artist, artist)||!TextUtils.equals(mMusicItem.genre, genre);
		
		// The task runs even when nothing changed; the request then returns false, makes no server
		// call, and doSuccess does nothing.
		new BlockingServerTask(this) {
			// Stays -100 when the request is skipped; only the rename's code decides success, and
			// 0 means accepted.
			int resultCode = -100;
			
			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				final boolean flag = (Boolean)params[1];
				final String url = String.valueOf(params[0]);
				LogCat.d(url);
				if(flag){
					// Tags are sent first and the rename second, both keyed by the item's current
					// path.
					SpaceService.getInstance().updateSongInfo(url,title,album,artist,genre);
					resultCode = SpaceService.getInstance().updateItemName(url, title);
				}
				return flag;
			}
			@Override
			protected void doSuccess(Object result) {
				final boolean isSuccess = (Boolean)result;
				if(isSuccess){
					if(resultCode == 0){
						if(title != null){
							// Swaps the old name for the new title inside the path, e.g. name
							// song.mp3 and title tune.mp3 turn /a/song.mp3 into /a/tune.mp3.
							mMusicItem.logicalpath = mMusicItem.logicalpath.replace(mMusicItem.name, title);
							mMusicItem.name = title;
						}
						
						mMusicItem.title = title;
						mMusicItem.album = album;
						mMusicItem.artist = artist;
						mMusicItem.genre = genre;

						LogCat.d("update after " + mMusicItem.logicalpath);
						setItem(mMusicItem);
						// Leaves a flag in the shared cache map under this key and marks the item
						// as changed for the base class.
						CacheManager.getCacheMap().put("TransparentActivity", 1);
						isModifiedFlag = true;
					}else{
						// Only these two rejection codes show a message; any other non-zero code
						// ends silently.
						if(resultCode == 50204){
							ToastUtil.textToastShowLong(getApplicationContext(), R.string.txt_update_name_duplicate);
						}else if(resultCode==50222){
							ToastUtil.textToastShowLong(getApplicationContext(), R.string.txt_update_name_invalid_charcter);
						}
					}
				}
			}
		}.execute(mMusicItem.logicalpath, isChangeFlag);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class supplies the item, and the cast requires a JukeboxItem.
		mMusicItem = (JukeboxItem)getItem();
		title = mMusicItem.title;	
		album = mMusicItem.album;	
		artist = mMusicItem.artist;
		genre = mMusicItem.genre;
		// find resource ui
		setInitMusicView();
		// set resource ui
		setMusicView();
	}
	
	@Override
	protected int getResourceId() {
		return R.layout.music_info;
	}

	@Override
	protected void openFile(Item item, boolean isFileExist) {
		SharedPreferences sp = MusicInfoActivity.this.getSharedPreferences("com.obmemex.android.uhub", MODE_PRIVATE);	
		boolean isShuffle = false;
		// Playback is allowed when the stored cellular-data setting is on, Wi-Fi is connected or
		// the file exists locally; otherwise the cellular warning is shown.
		if(sp.getBoolean("Enable_Cellular_Data", Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE)
				|| NetworkStatusHelper.getInstance().isWifiConnected(MusicInfoActivity.this)
				|| DownloadUtils.isLocalFileExists(mMusicItem.logicalpath)
				) {
			Intent intent = new Intent(this, MusicPlayerActivity.class);
			intent.putExtra("shuffle_music_player", isShuffle);
			// The player reads its queue from static fields, so they are set before it starts: a
			// one-song list at index 0, with shuffle always false.
			MusicPlayerActivity.index = 0;
			
			ArrayList<Item> playList = new ArrayList<Item>();
			playList.add(mMusicItem);
			MusicPlayerActivity.itemList = playList;
			startActivity(intent);
		} else {
			showCellularWarning();
		}
	}
	
	/**
	 * Fills the editors from the item's stored values, not from the working copies.
	 */
	private void setMusicView(){
		setFileNameTextView(mMusicItem.title);
		setAlbumTextView(mMusicItem.album);
		setArtistTextView(mMusicItem.artist);
		setGenreTextView(mMusicItem.genre);
	}

	/**
	 * A null tag is shown as empty text; the artist and album setters follow the same rule.
	 */
	private void setGenreTextView(String value){
		if(value != null){
			mGenreTextViwe.setText(value);
		}else{
			mGenreTextViwe.setText("");
		}
	}

	private void setArtistTextView(String value){
		if(value != null){
			mArtistTextViwe.setText(value);
		}else{
			mArtistTextViwe.setText("");
		}
	}
	
	private void setAlbumTextView(String value){
		if(value != null){
			mAlbumTextViwe.setText(value);
		}else{
			mAlbumTextViwe.setText("");
		}
	}
	
	private void setInitMusicView(){
		mAlbumTextViwe = (EditorTextView)this.findViewById(R.id.file_music_info_album);
		mArtistTextViwe = (EditorTextView)this.findViewById(R.id.file_music_info_artist);
		mGenreTextViwe = (EditorTextView)this.findViewById(R.id.file_music_info_genre);
		mSongTextViwe = (EditorTextView)this.findViewById(R.id.file_music_info_song);
		//register listener
		mSongTextViwe.setDialogListener(editorListener);	
		mSongTextViwe.setDialogTitle(getString(R.string.txt_file_music_info_song));
		mAlbumTextViwe.setDialogListener(editorListener);
		mAlbumTextViwe.setDialogTitle(getString(R.string.txt_file_music_info_album));
		mArtistTextViwe.setDialogListener(editorListener);
		mArtistTextViwe.setDialogTitle(getString(R.string.txt_file_music_info_artist));
		mGenreTextViwe.setDialogListener(editorListener);
		mGenreTextViwe.setDialogTitle(getString(R.string.txt_file_music_info_genre));
		
		LogCat.d("accesslevel="+mMusicItem.accesslevel);
		// If the access level has no 'w' in any case, all four fields become read-only and lose
		// their edit background.
		if(!accesslevel.toLowerCase().contains("w")){
			mSongTextViwe.setBackgroundDrawable(null);
			mAlbumTextViwe.setBackgroundDrawable(null);
			mGenreTextViwe.setBackgroundDrawable(null);
			mArtistTextViwe.setBackgroundDrawable(null);
			mAlbumTextViwe.setEnableEditor(false);
			mGenreTextViwe.setEnableEditor(false);
			mArtistTextViwe.setEnableEditor(false);
			mSongTextViwe.setEnableEditor(false);
		}
	}

	@Override
	protected Bitmap remoteGetImage(String path) {
		// Asks for a thumbnail sized 150 density-scaled units; a null download gives a null
		// bitmap, as does data BitmapFactory cannot decode.
		byte[]imageDate = SpaceService.getInstance().downloadThumbnail(path,
				String.valueOf(ConverterUtil.getDensitySize(this, 150)));		
		Bitmap bmp = null;
		if(imageDate != null){
			bmp = BitmapFactory.decodeByteArray(imageDate, 0, imageDate.length);
		}
		return bmp;
	}

	@Override
	protected Class<?> getBackParentClazz() {
		return JukeboxActivity.class;
	}

}
