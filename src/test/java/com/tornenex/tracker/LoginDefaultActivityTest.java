package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.TorneNexApplication;
import com.tornenex.tracker.stubserver.TrackerServer;
import com.tornenex.tracker.stubserver.TrackerState;
import com.tornenex.tracker.utils.ProgressDialogUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The program as it starts: the launcher of the manifest, logging in against the server stand-in
 * (set before the application starts).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDefaultActivityTest {
	private static final String PHONE = "13800000051";
	private static final String PASSWORD = "secret1";
	private static final String IMEI = "867426020000051";
	private static TrackerServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TrackerServer();
		System.setProperty(ServerAddress.PROPERTY, server.start());
		server.state().addAccount(PHONE, PASSWORD);
		server.state().addWatch(IMEI, "123456", "13900000051");
		server.state().bindWatch(PHONE, IMEI, 1);
		server.state().reportPosition(IMEI, new TrackerState.Position(System.currentTimeMillis() - 60000, 22.54, 114.05));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty(ServerAddress.PROPERTY);
	}

	@After
	public void logOut() {
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		QQConnectList.getInstance().ClearActivedUser();
		DataBaseAdapter.getInstance().CloseTrackerDataBase();
	}

	@Test
	public void theProgramStartsToTheLoginScreen() throws Exception {
		Activity activity = Start.launch();

		assertTrue(RuntimeEnvironment.getApplication() instanceof TorneNexApplication);
		assertTrue(activity instanceof LoginDefaultActivity);
		assertTrue(activity.findViewById(R.id.login_btn).isShown());
		assertTrue(activity.findViewById(R.id.login_account_et).isShown());
	}

	@Test
	public void aRegisteredAccountLogsInAndSeesItsWatchOnTheMap() throws Exception {
		final Activity login = Start.launch();
		logIn(login, PASSWORD);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TrackerActivity.class.getName(), next.getComponent().getClassName());

		Activity tracker = Robolectric.buildActivity(TrackerActivity.class, next).setup().get();
		final List<Marker> markers = find(tracker.getWindow().getDecorView(), MapView.class).getMap().getMarkers();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !markers.isEmpty();
			}
		});
		// the map shows the last position in its own (GCJ-02) coordinates, a few hundred metres off
		LatLng position = markers.get(markers.size() - 1).getPosition();
		assertEquals(22.54, position.latitude, 0.01);
		assertEquals(114.05, position.longitude, 0.01);
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndStaysOnTheLoginScreen() throws Exception {
		Activity login = Start.launch();
		logIn(login, "wrong12");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});

		assertEquals(login.getString(R.string.login_psw_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	private static void logIn(Activity login, String password) {
		((TextView) login.findViewById(R.id.login_account_et)).setText(PHONE);
		((TextView) login.findViewById(R.id.login_password_et)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the main looper (where replies are delivered) until done, for at most 15 s. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("not in time", done.call());
	}
}
