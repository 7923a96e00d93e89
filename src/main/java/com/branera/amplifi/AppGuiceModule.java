/*
 * Guice module binding the device interfaces to their Firehawk implementations; MainApplication
 * layers it over RoboGuice's default module, so these bindings replace any defaults.
 */
package com.branera.amplifi;

import com.google.inject.AbstractModule;
import com.branera.amplifi.device.AssetManager;
import com.branera.amplifi.device.DeviceConnectionManager;
import com.branera.amplifi.device.FirehawkAssetManager;
import com.branera.amplifi.device.FirehawkDeviceConnectionManager;

class AppGuiceModule extends AbstractModule {

	@Override
	protected void configure() {
		// Anything injecting DeviceConnectionManager receives a FirehawkDeviceConnectionManager.
		bind(DeviceConnectionManager.class).to(FirehawkDeviceConnectionManager.class);
		bind(AssetManager.class).to(FirehawkAssetManager.class);
	}
}
