/*
 * Shows a list of four send options (email, SMS, Facebook, Twitter) taken from string resources.
 * Tapping a row returns that row's displayed label under the "method" extra with result code 2 and
 * closes the screen.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SendMethodDialog extends FolderBaseActivity {
	private CharSequence byEmail;
	private CharSequence bySms;
	private CharSequence byFacebook;
	private CharSequence byTwitter;
	private CharSequence cancel;
	private CharSequence sendingMessage;
	ListView lvSendMethod;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sendmethod);
		byEmail = getString(R.string.byEmail);
		bySms = getString(R.string.bySms);
		byFacebook = getString(R.string.byFacebook);
		byTwitter = getString(R.string.byTwitter);
		cancel = getString(R.string.cancel);
		sendingMessage = getString(R.string.sendingMessage);
		lvSendMethod = (ListView) findViewById(R.id.lv);
		// The array order fixes the row order. The caller receives the label text, not the
		// position.
		lvSendMethod.setAdapter(new ArrayAdapter<String>(this,R.layout.choosedialogstyle,R.id.method, new String[]{byEmail.toString(),bySms.toString(),byFacebook.toString(),byTwitter.toString()}));
		lvSendMethod.setDivider(getResources().getDrawable(R.color.white));
		lvSendMethod.setDividerHeight(1);
		lvSendMethod.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TextView tvMethod = (TextView) view.findViewById(R.id.method);
				CharSequence value = tvMethod.getText();
				Intent intent =  new Intent();
				intent.putExtra("method", value);
				// Uses result code 2 rather than RESULT_OK, so the caller must test for 2.
				setResult(2, intent);
				finish();
			}
		});
	}

}
