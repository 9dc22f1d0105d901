/*
 * Asks the web service whether the field's email address is acceptable and treats a successful
 * result as valid. It records whether the request itself failed so the error text can tell the two
 * cases apart.
 */
package org.drariria.util.checker;

import android.widget.TextView;

import org.drariria.application.AlarmApp;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

public class EmailUniqueTextViewChecker implements TextViewChecker {
	
	/**
	 * Written by isValid and read by getFormatDescription, so the message only reflects the most
	 * recent check.
	 */
	private boolean checkFailed = false;

	@Override
	public boolean isValid(TextView field) {
		try {
			checkFailed=false;
			return AlarmApp.getWebClient().checkEmailAdress(field.getText().toString()).wasSuccessful();
		} catch (WebException e) {
			LogEx.exception(e);
			checkFailed=true;
		}
		return false;
	}

	@Override
	public String getFormatDescription() {
		if (checkFailed){
			return "Das \u00dcberpr\u00fcfen des Benutzernamens ist fehlgeschlagen";
		}else{
			return "Es existiert bereits ein Benutzer mit dieser Email-Adresse.";
		}
	}

}
