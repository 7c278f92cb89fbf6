/*
 * Dialog click handler that saves the typed text under "receiver" in the activity's pref and shows
 * it in textView_receiver.
 */
package com.peltara.area;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 位置を送る相手（receiver）の名前を保存して表示する。
 */
class ReceiverNameListener implements DialogInterface.OnClickListener {

	private final EditText nameField;

	final GcmActivity activity;

	ReceiverNameListener(GcmActivity outer, EditText editText) {
		activity = outer;
		nameField = editText;
	}

	public void onClick(DialogInterface dialog, int which) {
		String receiver = nameField.getText().toString();
		// The value is committed before the label changes, so a newly opened GcmActivity shows the
		// same name. Empty text is saved as it is.
		activity.pref.edit().putString("receiver", receiver).commit();
		((TextView) activity.findViewById(R.id.textView_receiver)).setText(receiver);
	}
}
