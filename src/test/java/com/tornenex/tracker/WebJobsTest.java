/*
 * Checks that the in-app discover and About pages and the update offer open pages on the test
 * server's address. assertPage identifies a page by WebActivity, its title and the last URL its
 * WebView loaded. The about label must sit inside the login_set_rl_logout row on each screen that
 * has it, since clicking that row opens the page. The update test puts a version file on the
 * server that reports a higher version, and follows the offer dialog to the download intent.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/** In-app pages (discover, about) and the update check of the main screen, on the server setting. */
public class WebJobsTest extends ScreenTestBase {

	private static void assertPage(Activity web, String title, String url) {
		assertScreen(WebActivity.class, web);
		assertEquals(title, ((TextView) web.findViewById(R.id.web_title_tv)).getText().toString());
		// The WebView shadow records the last URL loaded, so the page never needs to render.
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_wv)).getLastLoadedUrl());
	}

	/** The row that opens the About page or manual is labelled by what it opens. */
	private static void assertAboutRow(Activity screen, String about) {
		TextView label = (TextView) screen.findViewById(R.id.about_tv);
		assertEquals(about, label.getText().toString());
		// Checks where the label sits: the clicked row is the label's parent.
		assertEquals(screen.findViewById(R.id.login_set_rl_logout), label.getParent());
	}

	@Test
	public void theDiscoverAndAboutPagesOpen() throws Exception {
		Activity tracker = logIn(PHONE, PASSWORD);
		// The discover page is the server's discovery index under the same base URL as the server
		// setting.
		CallRecordsJobTest.more(tracker, R.id.btn_discover);
		assertPage(next(tracker), tracker.getString(R.string.discover_label),
				server.url() + "/discovery/tracker/index.html");

		tracker.findViewById(R.id.map_btn_record).performClick();
		// The record button opens NewSettingActivity only after a delay, so the looper idles 600
		// ms first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Activity settings = next(tracker);
		assertScreen(NewSettingActivity.class, settings);
		// The expected title is the about_app string formatted with the app's name.
		String about = settings.getString(R.string.about_app, settings.getString(R.string.app_name));
		settings.findViewById(R.id.about_rl).performClick();
		// About opens the server's root.
		assertPage(next(settings), about, server.url() + "/");

		// the map's top settings menu, and the screen behind the password change, open the manual there too
		tracker.findViewById(R.id.ll_setting).performClick();
		Activity setting = next(tracker);
		assertAboutRow(setting, about);
		setting.findViewById(R.id.login_set_rl_logout).performClick();
		assertPage(next(setting), about, server.url() + "/");
		// The password-change screen is reached from the settings screen opened earlier, which is
		// still the screen the click goes to.
		settings.findViewById(R.id.login_set_rl_modify_loginpsw).performClick();
		Activity change = next(settings);
		change.findViewById(R.id.psw_back).performClick();
		Activity logoutPsw = next(change);
		assertAboutRow(logoutPsw, about);
		logoutPsw.findViewById(R.id.login_set_rl_logout).performClick();
		// Here only the started intent's data is checked: the server root.
		assertEquals(Uri.parse(server.url() + "/"), shadowOf(logoutPsw).getNextStartedActivity().getData());
	}

	@Test
	public void aNewerVersionOnTheServerIsOfferedAtTheStart() throws Exception {
		String apk = server.url() + "/download/tracker.apk";
		// Version 999 on the server is taken as newer, and its comments become the dialog text the
		// wait below looks for.
		server.state().putFile("version/tencent/version.json", ("{\"Android\":{\"version\":999,\"url\":\"" + apk
				+ "\",\"comments\":\"Version 9.9\"},\"Hardware\":{\"version\":[],\"comments\":\"\"}}")
				.getBytes(StandardCharsets.UTF_8));
		final Activity tracker = logIn(PHONE, PASSWORD);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The check requires the view to exist before reading its text, because other
				// dialogs may be the latest while the check runs.
				return dialog != null && dialog.isShowing()
						&& dialog.findViewById(R.id.dialog_notice_one_tv1) != null
						&& "Version 9.9".equals(((TextView) dialog.findViewById(R.id.dialog_notice_one_tv1)).getText().toString());
			}
		});

		// The left button takes the offer and starts a view intent for the apk URL from the
		// version file.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notice_one_btn_left).performClick();
		Intent download = shadowOf(tracker).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(Uri.parse(apk), download.getData());
	}
}
