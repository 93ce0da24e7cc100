/*
 * Switches Wi-Fi and/or Bluetooth according to string extras on the launching intent, then
 * finishes without showing a layout. Each non-empty extra goes to its setter, where "1" means on
 * and any other value means off.
 */
package com.bs.smarttouch;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

public class TempActivity extends Activity {

	public void setBluetoothState(String state) {
		// Only "1" turns Bluetooth on; any other value turns it off. A device without Bluetooth
		// has no adapter, and nothing changes.
		if (BluetoothAdapter.getDefaultAdapter() == null)
			return;
		// A null state would throw here; onCreate only calls this with a non-empty extra.
		if (state.equals("1"))
			BluetoothAdapter.getDefaultAdapter().enable();
		else
			BluetoothAdapter.getDefaultAdapter().disable();
	}

	/**
	 * As with Bluetooth, "1" enables Wi-Fi and any other string disables it.
	 */
	public void setWifiState(String state) {
		WifiManager manager;
		if (state.equals("1")) {
			manager = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			manager.setWifiEnabled(true);
		} else {
			manager = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			manager.setWifiEnabled(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String changeWifiStateTo = intent.getStringExtra("change_wifi_state_to");
		if (!TextUtils.isEmpty(changeWifiStateTo)) {
			setWifiState(changeWifiStateTo);
			// finish() does not end onCreate, so when both extras are present, both radios are
			// switched in one launch.
			finish();
		}

		String changeBluetoothStateTo = intent
				.getStringExtra("change_bluetooth_state_to");
		if (!TextUtils.isEmpty(changeBluetoothStateTo)) {
			setBluetoothState(changeBluetoothStateTo);
			finish();
		}
	}
}
