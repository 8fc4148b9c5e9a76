/*
 * Activity base that collects key presses into a text buffer. On Enter it passes the buffer to
 * processRfidInput and then clears it. Back goes to the default handler, and every other key is
 * consumed.
 */
package com.zalreria.antterminal.custom;

import android.app.Activity;
import android.view.KeyEvent;

import com.zalreria.antterminalManagement.KeyCodes;

public abstract class RfidAbstractActivity extends Activity {
	
	private String rfidBuffer = "";
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_ENTER:
			processRfidInput(rfidBuffer);
			// The buffer is cleared after the call, so an Enter with no preceding keys delivers an
			// empty string.
			rfidBuffer = "";
			break;
		default:
			// Keys that KeyCodes maps to null are consumed but add nothing to the buffer.
			String key = KeyCodes.GetStringFromKeyCode(keyCode);
			if (key != null) {
				rfidBuffer += key;
			}
		}
		return true;
	}
	
	protected abstract void processRfidInput(String rfid);

}
