/*
 * Editor listener that checks a text field with each given checker when the user presses Next or
 * Done. It sets or clears the field's error text, then returns false so the keyboard's default
 * action still runs.
 */
package org.drariria.util.checker;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import org.drariria.util.LogEx;

public class EditorActionChecker implements OnEditorActionListener {

	private final TextViewChecker[] checker;

	public EditorActionChecker(TextViewChecker ... checker) {
		this.checker = checker;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (checkRequired(actionId)) {
			performCheck(v);
		}
		return false;
	}

	protected void performCheck(TextView v) {
		LogEx.verbose("check");
		// Every checker writes to the same field, so the last checker decides the shown error. A
		// later passing check clears an earlier failure.
		for(TextViewChecker check: checker){
			if (check.isValid(v)) {
				setError(v, null);
			} else {
				setError(v, check.getFormatDescription());
			}
		}
	}

	protected void setError(TextView field, String error) {
		field.setError(error);
	}

	protected boolean checkRequired(int actionId) {
		return (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE);
	}

}
