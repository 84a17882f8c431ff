package com.obmemex.android.uhub;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * All Files tab
 * 
 */
public class AllFilesActivity extends BaseNavBarActivity {
	// 自定義常數，作為向系統申請選取檔案的識別碼用
	private int m_resultcode = 1;
	private LinearLayout ll_space, ll_android;
	/**
	 * Holds the local path resolved from the last picked file.
	 */
	private String path;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ll_space = (LinearLayout) findViewById(R.id.allfiles_space);
		ll_android = (LinearLayout) findViewById(R.id.allfiles_android);
		ll_space.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(AllFilesActivity.this, SpaceFilesActivity.class);
				startActivity(i);
			}
		});
		ll_android.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 建立一個「開啟檔案」的動作
				Intent i = new Intent(Intent.ACTION_SEND);
				// 在這邊我們開啟所有類型檔案
				i.setType("*/*");
				// This replaces the ACTION_SEND given to the constructor, so the chooser actually
				// sends ACTION_GET_CONTENT.
				i.setAction(Intent.ACTION_GET_CONTENT);
				// 利用Intent來開啟系統選取檔案的視窗，並在前面加上please_choose的提示語
				startActivityForResult(Intent.createChooser(i,
						getResources().getText(R.string.please_choose)), m_resultcode);
			}
		});
	}

	// 傳回呼叫選取檔案程式的結果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 判斷使用者是否真的有選取檔案了
		if (data == null)
			Toast.makeText(this, R.string.allfilesactivity_toast1, Toast.LENGTH_LONG).show();
		else if (resultCode == RESULT_OK && requestCode == m_resultcode) {// 確認傳回結果是我們預期的
			// uri feeds the content lookup, while the string form is what the scheme test reads.
			Uri uri = data.getData();
			String uri_string = data.getDataString();
			Log.d("PCCW_uHub", "data.getType() = " + data.getType());
			Log.d("PCCW_uHub", "URI = " + data.getDataString());
			
			if (uri_string.toLowerCase().startsWith("content://")) {
				path = startWithContent(uri);
			} else if (uri_string.toLowerCase().startsWith("file://")) {
				path = startWithFile(uri_string);
			} else {
				Toast.makeText(this, R.string.allfilesactivity_toast2, Toast.LENGTH_LONG).show();
				return;
			}
			
			// isNotBlank also rejects the null that startWithContent returns when no path can be
			// found.
			if (StringUtils.isNotBlank(path)) {
				// The limit is 20,971,520 bytes. A 21,000,000-byte file is refused, and a file of
				// exactly SIZE bytes is accepted.
				if (new File(path).length() > SIZE) {
					Toast.makeText(this, R.string.allfilesactivity_toast4, Toast.LENGTH_LONG).show();
				} else {
					Intent handIntent = new Intent();
					handIntent.setClass(this, FileUploadActivity.class);
					handIntent.putExtra("filepath", path);
					startActivity(handIntent);
				}
			} else {
				Toast.makeText(this, R.string.allfilesactivity_toast5, Toast.LENGTH_LONG).show();
			}
		}
	}

	private String startWithFile(String uri_string) {
		// strip the "file://" prefix
		String logicpath = Uri.decode(uri_string.substring(7));
		return logicpath;
	}

	/**
	 * Only the first row is read. Null is returned when the query gives no cursor, lacks the DATA
	 * column, or has no rows.
	 */
	private String startWithContent(Uri uri) {
		String[] proj = { MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.MIME_TYPE };
		// managedQuery ties the cursor's lifecycle to this activity.
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		if (cursor == null) {
			return null;
		}
		int data_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
		if (data_index < 0 || !cursor.moveToFirst()) {
			return null;
		}
		String localpath = cursor.getString(data_index);
		return localpath;
	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.allfiles;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		// No title button text is supplied because isTitleBtnVisable keeps the button hidden.
		return null;
	}

	@Override
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.allfilesactivity_title_text);
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {
		
	}

	@Override
	protected void handleMenuView() {
		
	}

	@Override
	protected void handleMenuRefresh() {
		
	}
	
	/**
	 * SIZE is 10 * 2 * 1024 * 1024 = 20,971,520 bytes, the upper bound on an upload.
	 */
	private static final long SIZE = 10 * 2 * 1024 * 1024;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
