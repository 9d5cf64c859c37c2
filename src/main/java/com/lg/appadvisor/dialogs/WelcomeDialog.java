/*
 * Shows the welcome screen over the splash activity, saves the "don't show again" choice each time
 * it changes, and reports closing to the parent both from the OK button and from a cancel such as
 * the back key.
 */
package com.lg.appadvisor.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lg.appadvisor.R;
import com.lg.appadvisor.SplashScreenActivity;
import com.lg.appadvisor.util.Settings;

public class WelcomeDialog extends Dialog {

	private SplashScreenActivity parent;

	public WelcomeDialog(SplashScreenActivity _parent) {
		super(_parent);
		
		parent = _parent;
		
		setContentView(R.layout.welcomescreen);

		
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The setting is stored inverted: checking the box saves AppAdvisorShowWelcome as
				// false.
				Settings.setSetting(parent, "AppAdvisorShowWelcome", !isChecked);				
			}
		};	
		
		View.OnClickListener closeListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				closeDialog();
				
			}
		};
		
		CheckBox dontShowAgain = (CheckBox) findViewById(R.id.welcomescreen_dontShowCheckbox);
		dontShowAgain.setOnCheckedChangeListener(onCheckedChangeListener);
		
		Button okButton = (Button) findViewById(R.id.welcomeDialog_CancelButton);
		okButton.setOnClickListener(closeListener);
		
		setCancelable(true);
		
		setOnCancelListener(cancelListener);
		
		setTitle(parent.getString(R.string.welcomescreen_title));
	}
	
	/**
	 * Only notifies the parent; on the OK path nothing here dismisses the dialog, while a cancel
	 * has already dismissed it.
	 */
	private void closeDialog() {
		parent.welcomeScreenClosed();
	}

}
