/*
 * Keeps the album screen's remaining-character counter in step with a text field, recomputing it
 * from the activity's smsMaxLength on every edit.
 */
package com.application.fotodanzPlus;

import android.text.Editable;
import android.text.TextWatcher;

final class CharCounterTextWatcher implements TextWatcher {

	// the variables
	final AlbumActivity albumActivity;
	
	
	CharCounterTextWatcher(AlbumActivity act) {
		albumActivity = act;
	}
	
	
	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public final void afterTextChanged(Editable arg0) {
	}
	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// Counts the whole current text, not just the changed range; with smsMaxLength 160 and 170
		// characters typed the label shows -10, since nothing clamps it at zero.
		int charLeft = albumActivity.smsMaxLength - s.length();
		albumActivity.charsLeftText.setText(Integer.toString(charLeft));
	}
	
	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

}
