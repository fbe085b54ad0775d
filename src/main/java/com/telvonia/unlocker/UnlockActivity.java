/*
 * Shows this device's UUID and checks a numeric unlock code typed by the user. A matching code
 * calls unlock on the application, and any other number calls lock. The application object must
 * implement Unlockable. onCreate must run before unlock is tapped, because it builds the UUID
 * factory and binds both fields to this activity.
 */
package com.telvonia.unlocker;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvonia.common.R;
import com.telvonia.ui.Field;
import com.telvonia.util.DeviceUUIDFactory;

public class UnlockActivity extends Activity 
{
	DeviceUUIDFactory deviceIdFactory = null;
	Field<TextView> deviceid = new Field<TextView>(R.id.unlock_deviceid);
	Field<EditText> unlockpin = new Field<EditText>(R.id.unlock_code);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.unlock_activity);
		this.deviceIdFactory = new DeviceUUIDFactory(this);

		this.unlockpin.setContext(this);
		this.deviceid.setContext(this);
		
		deviceid.getView().setText(this.deviceIdFactory.getDeviceUuid().toString());
	}	

	
	/**
	 * Runs when the unlock view is tapped and does nothing while the code field is empty. Text
	 * that is not a number, or does not fit in an int, makes parseInt throw. The catch then only
	 * shows a toast and leaves the lock state as it was.
	 */
	public void unlock(View v)
	{
		if (!TextUtils.isEmpty(unlockpin.getView().getText())) {
			try {
				Integer n = Integer.parseInt(unlockpin.getView().getText().toString());
				// Two codes are accepted: the fixed value here, or the absolute hash of the device
				// UUID string modulo 98997. For example, a hash of 200000 gives 200000 - 2 × 98997
				// = 2006, so 2006 unlocks that device.
				if (n == 19720325) {
					// master password
					((Unlockable)getApplication()).unlock();
					Toast.makeText(this, "Unlocked", Toast.LENGTH_LONG).show();
				} else if (Math.abs(this.deviceIdFactory.getDeviceUuid().toString().hashCode()) % 98997 == n) {
					((Unlockable)getApplication()).unlock();
					Toast.makeText(this, "Unlocked", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "Locked", Toast.LENGTH_LONG).show();
					((Unlockable)getApplication()).lock();
				}
			} catch (Exception e) {
				Toast.makeText(this, "Unlock code incorrect!", Toast.LENGTH_LONG).show();
			}
		}
	}
}
