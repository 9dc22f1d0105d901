/*
 * Validates a field by matching its whole text against a regular expression, with a fixed message
 * on failure.
 */
package org.drariria.util.checker;

import android.widget.TextView;

public class RegexTextviewChecker implements TextViewChecker {

	private final String regex;
	private final String formatDescr;

	public RegexTextviewChecker(String regex, String formatDescr) {
		this.regex = regex;
		this.formatDescr = formatDescr;
	}

	@Override
	public boolean isValid(TextView field) {
		// String.matches needs the entire text to fit, so "abc" fails the pattern "b".
		return field.getText().toString().matches(regex);
	}

	@Override
	public String getFormatDescription() {
		return formatDescr;
	}

}
