/*
 * Shows the name of a registered PC passed in by the launching intent and, after the user confirms
 * in a dialog, asks the server to remove that registration. The button opens the dialog, its OK
 * button calls removePC, and removePC runs a BlockingServerTask using the id read in onCreate. The
 * screen returns RESULT_OK to its caller and closes only from the task's success step.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.util.BlockingServerTask;

public class SettingRemovePCActivity extends BaseNavBarActivity{

	@Override
	protected int getMainLayoutID() {
		return R.layout.setting_remove_pc;
	}

	@Override
	protected CharSequence getTitleText() {
		return "Remove PC Registration";
	}
	
	private TextView remove_pc_name;
	private Button setting_remove_btn;
	private String pc_name;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remove_pc_name = (TextView)findViewById(R.id.setting_remove_pc_name);
		setting_remove_btn = (Button)findViewById(R.id.setting_remove_btn);
		
		pc_name = getIntent().getStringExtra("pcname").toString();
		// The id extra is what the server removal uses; the name is only displayed.
		id = getIntent().getStringExtra("id");
		remove_pc_name.setText(pc_name);
		
		setting_remove_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingRemovePCActivity.this)
				.setTitle("Delete PC")
				.setMessage("Do you want to delete this Item ?")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// Only confirming starts the removal; the Cancel handler is empty,
								// so it just dismisses the dialog.
								removePC();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
			}
			
		});
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return null;
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {

	}

	@Override
	protected void handleMenuRefresh() {
		
	}

	@Override
	protected void handleMenuView() {
		
	}
	
	private void removePC(){
		new BlockingServerTask(this) {
			
			protected Object doSeverRequest(Object... arg0) throws BusinessException {
				SpaceService.getInstance().removeSettingPC(id);
				return null;
			}
			
			protected void doSuccess(Object ret) {
				// RESULT_OK tells the launching activity that the removal succeeded before this
				// screen closes.
				setResult(RESULT_OK);
				SettingRemovePCActivity.this.finish();
			}
			
			// An empty override means a wrong-credentials error gets no handling of its own on
			// this screen.
			protected void doUsernamePasswordNotCorrectException(UsernamePasswordNotCorrectException e) {
				
			}
			
		}.execute();
	}
}
