/*
 * Starts the program as the launcher does and checks logging in against the server state. The
 * first test checks the start screen and the application class. The second logs in with the seeded
 * account, waits for markers on the map, and compares the last one to the seeded position. The
 * third types a wrong password and expects the error toast, with no next screen started and the
 * login screen left open.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.service.TorneNexApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/** The program as it starts: the launcher of the manifest, logging in against the server stand-in. */
public class LoginDefaultActivityTest extends ScreenTestBase {
	@Test
	public void theProgramStartsToTheLoginScreen() throws Exception {
		Activity activity = Start.launch();

		// The application object must be the program's own class, so its start-up code has run
		// before any screen.
		assertTrue(RuntimeEnvironment.getApplication() instanceof TorneNexApplication);
		assertTrue(activity instanceof LoginDefaultActivity);
		assertTrue(activity.findViewById(R.id.login_btn).isShown());
		assertTrue(activity.findViewById(R.id.login_account_et).isShown());
	}

	@Test
	public void aRegisteredAccountLogsInAndSeesItsWatchOnTheMap() throws Exception {
		Activity tracker = logIn(PHONE, PASSWORD);
		assertScreen(TrackerActivity.class, tracker);

		// Markers arrive only after the position is fetched, so the wait runs until the list holds
		// any.
		final List<Marker> markers = find(tracker.getWindow().getDecorView(), MapView.class).getMap().getMarkers();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !markers.isEmpty();
			}
		});
		// the map shows the last position in its own (GCJ-02) coordinates, a few hundred metres off
		LatLng position = markers.get(markers.size() - 1).getPosition();
		// The tolerance of 0.01 degrees, about a kilometre of latitude, covers the few hundred
		// metres the coordinate shift adds.
		assertEquals(22.54, position.latitude, 0.01);
		assertEquals(114.05, position.longitude, 0.01);
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndStaysOnTheLoginScreen() throws Exception {
		Activity login = Start.launch();
		((TextView) login.findViewById(R.id.login_account_et)).setText(PHONE);
		((TextView) login.findViewById(R.id.login_password_et)).setText("wrong12");
		login.findViewById(R.id.login_btn).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Any toast ends the wait, and the text is checked afterwards, so a wrong toast
				// fails showing its own text.
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});

		assertEquals(login.getString(R.string.login_psw_error), ShadowToast.getTextOfLatestToast());
		// No activity was started by the failed login.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}
}
