/*
 * Keeps this preference's text encrypted in shared preferences: setText encrypts with SimpleCrypto
 * under a fixed key string before storing, getText decrypts on read, and onSetInitialValue uses
 * getText to fill a restored dialog.
 */
package com.pelvenor.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.pelvenor.ErrorHandler;

public class EditPasswordPreference extends EditTextPreference {
	private static final String MASTERPASSWORD = "MASTER_PASSWORD_PLACEHOLDER";
	
	public EditPasswordPreference(Context context) {
		super(context);
	}

	public EditPasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditPasswordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public String getText() {
		String passwordString = "";
		try {
			// Reads the ciphertext straight from shared preferences; a missing or empty entry
			// skips decryption and returns the empty string.
			String encriptedPassword = getSharedPreferences().getString(getKey(), "");
			if(!TextUtils.isEmpty(encriptedPassword)) {
				passwordString = SimpleCrypto.decrypt(MASTERPASSWORD, encriptedPassword);
			}
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
		return passwordString;
	}

	@Override
	public void setText(String text) {
		
		try {
			String ecryptedPassword = "";
			// If encryption throws, the empty string is what the commit below writes, replacing
			// any value stored before.
			try {
				ecryptedPassword = SimpleCrypto.encrypt(MASTERPASSWORD, text);
			} catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
			} 
				
			getSharedPreferences().edit().putString(getKey(), ecryptedPassword).commit();
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// On restore the field is filled through getText, so the user edits decrypted text rather
		// than the stored ciphertext.
		if (restore)
			getEditText().setText(getText());
		else
			super.onSetInitialValue(restore, defaultValue);
	}

}
