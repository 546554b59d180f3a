package com.evrolor.icam;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;

/**
 * Binds the activity's lifecycle to a spice manager. Extend activities which execute requests from this class
 * instead of the default {@link Activity}.
 */
public class BaseSpiceActivity extends Activity {
	private SpiceManager spiceManager = new SpiceManager(UncachedSpiceService.class);

	@Override
	protected void onStart() {
		// Bind to the service before the activity becomes visible so requests can run; onStop
		// releases it again.
		spiceManager.start(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		spiceManager.shouldStop();
		super.onStop();
	}

	protected SpiceManager getSpiceManager() {
		return spiceManager;
	}
}
