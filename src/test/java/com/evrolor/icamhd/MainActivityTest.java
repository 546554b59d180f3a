/*
 * Checks the start screen in two cases. With no saved camera, it shows both paw buttons and the
 * version text and starts nothing. With one saved camera, it hides the right paw and goes on to
 * the main menu.
 */
package com.evrolor.icamhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.evrolor.icam.util.CameraConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void withoutCamerasShowsInstallAndManualWithVersion() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_left_paw).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_right_paw).getVisibility());
		assertEquals("v1.0.0", ((TextView) activity.findViewById(R.id.txt_app_ver)).getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withACameraOpensTheMainMenu() throws Exception {
		// A single saved camera is enough for the start screen to move on to the main menu.
		CameraConfig.getInstance().addCamera("cam1", "001122334455", "uuid-1", "");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_right_paw).getVisibility());
		// The menu is not started by the time setup returns, so the test waits for it. peek leaves
		// the intent queued, so getNextStartedActivity below can still take it.
		AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainMenuActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
