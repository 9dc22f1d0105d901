/*
 * Rule for one text field: a validity test plus its error message.
 */
package org.drariria.util.checker;

import android.widget.TextView;

public interface TextViewChecker {
	public boolean isValid(TextView field);

	public String getFormatDescription();
	
}
