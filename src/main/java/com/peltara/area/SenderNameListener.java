/*
 * Dialog click handler that saves the typed text under "sender" in the activity's pref and shows
 * it in textView_sender.
 */
package com.peltara.area;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 見守る相手（sender）の名前を保存して表示する。
 */
class SenderNameListener implements DialogInterface.OnClickListener {

	private final EditText nameField;

	final GcmActivity activity;

	SenderNameListener(GcmActivity outer, EditText editText) {
		activity = outer;
		nameField = editText;
	}

	public void onClick(DialogInterface dialog, int which) {
		String sender = nameField.getText().toString();
		// The value is committed before the label changes, so a later GcmActivity shows the same
		// name. Empty text is stored unchanged.
		activity.pref.edit().putString("sender", sender).commit();
		((TextView) activity.findViewById(R.id.textView_sender)).setText(sender);
	}
}
