/*
 * Dialog button listener that reads the current text of the EditText it was given and passes it to
 * the activity's onNameEntered. The text is read at click time, not when the listener is built.
 */
package com.peltara.area;

import android.content.DialogInterface;
import android.widget.EditText;

class NameDialogListener implements android.content.DialogInterface.OnClickListener {
 
	private final EditText nameField;
 
	final GcmActivity activity;
 
	NameDialogListener(GcmActivity outer,EditText editText) {
	
		activity = outer;
		
		nameField = editText;
	
	}
 
	public void onClick(DialogInterface dialog, int which) {
 
		// 入力された名前を渡す
		activity.onNameEntered(nameField.getText().toString());
 
	}
 
}
