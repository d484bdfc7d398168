/*
 * Provides the shared harness for screen tests. Before a test class runs, it starts TrackerServer,
 * points the server address property at it, and seeds one account, one watch bound to it and a
 * recent position. logIn, next and waitFor drive the UI the way a user would, pumping the main
 * looper until server replies arrive. After each test, logOut clears dialogs, the loader, the
 * active user, the saved credentials and the database, so the next launch stops at the login
 * screen.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.IOLoader;
import com.tornenex.tracker.stubserver.TrackerServer;
import com.tornenex.tracker.stubserver.TrackerState;
import com.tornenex.tracker.utils.ProgressDialogUtils;
import com.tornenex.tracker.utils.TrackerShareData;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Screens driven as a user goes, from the launcher, against the tracker server stand-in (started,
 * and the server setting pointed at it, before the application starts). The stand-in knows one
 * account with one watch bound as admin, with a last position.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	protected static final String PHONE = "13800000051";
	protected static final String PASSWORD = "secret1";
	protected static final String IMEI = "867426020000051";
	protected static final String WATCH_PHONE = "13900000051";
	/**
	 * The server is started once per class, so state that one test adds stays visible to the later
	 * tests of the same class.
	 */
	protected static TrackerServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TrackerServer();
		// The property takes the address start returns; stopServer clears it again so it does not
		// carry into the next class.
		System.setProperty(ServerAddress.PROPERTY, server.start());
		server.state().addAccount(PHONE, PASSWORD);
		server.state().addWatch(IMEI, "123456", WATCH_PHONE);
		server.state().bindWatch(PHONE, IMEI, 1);
		// The position is stamped one minute in the past.
		server.state().reportPosition(IMEI, new TrackerState.Position(System.currentTimeMillis() - 60000, 22.54, 114.05));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty(ServerAddress.PROPERTY);
	}

	@After
	public void logOut() {
		// Each of these is app-wide singleton state that would otherwise carry from one test into
		// the next.
		ProgressDialogUtils.getInstance().dismissProgressDialog();
		IOLoader.getInstance(RuntimeEnvironment.getApplication()).onDestroy(true);
		QQConnectList.getInstance().ClearActivedUser();
		// TrackerShareData keeps the first test's preferences, so the next test's launcher would
		// log this account in again.
		TrackerShareData.GetShareInstance(RuntimeEnvironment.getApplication()).SetLastActivedUserID("");
		TrackerShareData.GetShareInstance(RuntimeEnvironment.getApplication()).SetLastActivedUserPassword("");
		// The database is closed last, after the active user and saved credentials are cleared.
		DataBaseAdapter.getInstance().CloseTrackerDataBase();
	}

	/** Logs in by hand on the login screen; returns the screen the app goes to next, started. */
	protected static Activity logIn(String phone, String password) throws Exception {
		// With the saved credentials cleared by logOut, the launcher stops at the login screen
		// instead of logging in.
		final Activity login = Start.launch();
		((TextView) login.findViewById(R.id.login_account_et)).setText(phone);
		((TextView) login.findViewById(R.id.login_password_et)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// A login that starts no screen ends in the "not in time" failure from next.
		return next(login);
	}

	/** The activity that from started next, started itself (fails when none is started in time). */
	protected static Activity next(final Activity from) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		// getNextStartedActivity consumes the intent peeked above, so a second call waits for a
		// newer start. The class is looked up from the intent's component, so this works only for
		// explicit intents.
		Intent intent = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	protected static void assertScreen(Class<? extends Activity> expected, Activity actual) {
		assertEquals(expected, actual.getClass());
	}

	/**
	 * Searches depth-first, returning the view itself when it matches, otherwise the first match
	 * in child order, or null when none matches.
	 */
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

	/** Waits until the screen is finishing. */
	static void waitGone(final Activity screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	/** Runs the main looper (where replies are delivered) until done, for at most 15 s. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// The deadline is 15000 ms. Each round idles the looper and then sleeps 5 ms, giving
		// server threads time to post replies. The condition is checked once more after the loop,
		// so a success at the deadline still passes.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("not in time", done.call());
	}
}
