/*
 * Starts the app for a look at its first screen instead of asserting anything. A TrackerServer is
 * started before the class and its address is put into the system property that ServerAddress
 * reads, and both are undone after it. launch() asks the package manager for the launch intent,
 * builds the activity class the intent names, and idles the main looper. start() then walks the
 * decor view recursively and prints the screen's class, its title and every text that is shown.
 */
package com.tornenex.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.stubserver.TrackerServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (mvn -B test -Pstart; left out of the default test run): the tracker server stand-in
 * started, the server setting pointing at it, the manifest's launcher started through its
 * MAIN/LAUNCHER intent under Robolectric, and the screen it shows printed: title and visible texts
 * (an empty field shows its hint in brackets).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static TrackerServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TrackerServer();
		// start() returns the address the app's server setting must point to; the property is set
		// before any activity reads it.
		System.setProperty(ServerAddress.PROPERTY, server.start());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// Clearing the property keeps later tests in the same JVM from reaching a stopped server.
		System.clearProperty(ServerAddress.PROPERTY);
	}

	/** The manifest's MAIN/LAUNCHER activity, started as the launcher starts it. */
	static Activity launch() throws Exception {
		// Uses the package manager's launch intent, so the activity started is the one the
		// manifest declares, not one named here.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Idling runs work the activity posts at start, so what is printed is the screen as it
		// settles.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		StringBuilder screen = new StringBuilder();
		screen.append("\nServer stand-in: ").append(server.url())
				.append("\nScreen: ").append(activity.getClass().getName())
				.append("\nTitle: ").append(activity.getTitle()).append('\n');
		texts(activity.getWindow().getDecorView(), screen);
		System.out.println(screen);
	}

	private static void texts(View view, StringBuilder out) {
		// isShown also checks the view's parents, so returning here skips a hidden subtree without
		// visiting its children.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// A TextView with text prints it indented; an empty one prints nothing unless it is an
			// EditText with a hint.
			if (text.getText().length() > 0) {
				out.append("  ").append(text.getText()).append('\n');
			} else if (view instanceof EditText && text.getHint() != null) {
				out.append("  [").append(text.getHint()).append("]\n");
			}
		}
		// Recursion goes depth first in child order, so texts print top to bottom as laid out in
		// the view tree.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
