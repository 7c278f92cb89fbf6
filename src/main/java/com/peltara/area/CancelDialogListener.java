/*
 * Dialog button listener whose click handler returns at once, changing no state and calling
 * nothing on the activity.
 */
package com.peltara.area;

import android.content.DialogInterface;

class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
	 
	final GcmActivity activity;

	CancelDialogListener(GcmActivity outer) {
		
		activity = outer;
 
	}
 
	public void onClick(DialogInterface dialog, int which) {
		return;
	}
 
}
