/*
 * Forwards straight to ShareActivity: onCreate reads the serialized Item from the "data" extra,
 * passes it on under the same key, and finishes itself, so the disclaimer layout and title are
 * only shown briefly.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obmemex.android.uhub.model.Item;

public class DisclaimerActivity extends BaseActivity {
	private Button yesConfirm;
	private Button noConfirm;
	private View.OnClickListener listener;
	private Item startItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openShareManager();
	}

	private void openShareManager() {
		// A missing extra gives null, which is passed on to ShareActivity unchanged.
		startItem = (Item) getIntent().getSerializableExtra("data");
		final Intent intent = new Intent();
		intent.setClass(DisclaimerActivity.this, ShareActivity.class);
		intent.putExtra("data", this.startItem);

		new Thread() {
			@Override
			public void run() {
				DisclaimerActivity.this.finish();
			}
		}.start();
		startActivity(intent);
	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.disclaimer;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return null;
	}

	@Override
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.disclaimerTitle);
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {
	}

}
