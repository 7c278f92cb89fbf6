/*
 * Dialog button listener that closes the owning activity with finish, whichever button was
 * clicked.
 */
package com.peltara.area;

import android.content.DialogInterface;

class FinishDialogListener implements android.content.DialogInterface.OnClickListener {
	 
	final GcmActivity activity;

	FinishDialogListener(GcmActivity outer) {

		activity = outer;
 
	}
 
	public void onClick(DialogInterface dialog, int which) {
 
		activity.finish();
	}
 
}
