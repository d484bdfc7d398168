/*
 * Starts, one at a time, the screens and dialog that no other screen opens, and runs the one job
 * each has. The onboarding guide closes on a tap on its last page; a chat picture is copied into
 * the public camera folder; the watch's QR code dialog saves a PNG named after the watch, shares
 * it, or does nothing when cancelled. The last test checks that logging in fetches the watch's
 * profile from the test server into the active buddy. External storage is set to mounted wherever
 * a test writes to the camera folder.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.view.BabyImeiSaveDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The onboarding guide, saving a chat picture, the watch QR code, device info fetched after login. */
public class SmallJobsTest extends ScreenTestBase {
	@Test
	public void theGuideShowsThreePagesAndATapOnTheLastClosesIt() throws Exception {
		// nothing in the program starts GuideActivity: its own start
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		// The pager's adapter must give exactly three pages.
		assertEquals(3, pager.getAdapter().getCount());

		// Jumps to the third page without smooth scrolling; the idle lets the pager lay out that
		// page's view before it is clicked.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The pager's last child is taken as the view of the third page; clicking it must finish
		// the guide.
		View last = pager.getChildAt(pager.getChildCount() - 1);
		last.performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void aChatPictureIsCopiedIntoTheCameraFolder() throws Exception {
		// The picture lives in the app's cache directory; the copy keeps its file name, which is
		// how it is found below.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat_20261214.jpg");
		// Four known bytes, so the copy can be compared byte for byte.
		Files.write(picture.toPath(), new byte[] {1, 2, 3, 4});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);	// as on a device
		// The camera folder is created first because the copy goes straight into it.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		// nothing in the program starts SelectPicPopActivity: its own start, with the picture's path
		Activity pop = Robolectric.buildActivity(SelectPicPopActivity.class,
				new Intent().putExtra("file", picture.getPath())).setup().get();
		// The take-photo button performs the save in this screen.
		pop.findViewById(R.id.btn_take_photo).performClick();

		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), picture.getName());
		// The copy must have the same bytes and the same file name in DCIM.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(saved.toPath()));
		assertEquals(pop.getString(R.string.save_image_succ), ShadowToast.getTextOfLatestToast());
		// After saving, the screen shows save_image_succ and finishes.
		assertTrue(pop.isFinishing());
	}

	@Test
	public void theWatchQrCodeIsSavedAndShared() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity tracker = logIn(PHONE, PASSWORD);
		// Any bitmap works for the dialog; a 40 by 40 black one is enough to write a PNG.
		Bitmap qr = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		qr.eraseColor(Color.BLACK);
		// nothing in the program shows BabyImeiSaveDialog: its own start, with the code's bitmap
		BabyImeiSaveDialog dialog = new BabyImeiSaveDialog(tracker, 0, qr);
		dialog.show();
		dialog.findViewById(R.id.baby_zbar_save).performClick();

		// The file is named after the IMEI of the logged-in watch with an upper-case ".PNG", which
		// is why the test logs in first.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), IMEI + ".PNG");
		assertTrue(saved.isFile());
		assertEquals(tracker.getString(R.string.save_image_succ), ShadowToast.getTextOfLatestToast());
		// Saving also closes the dialog.
		assertTrue(!dialog.isShowing());

		// A new dialog is needed because saving closed the first one.
		dialog = new BabyImeiSaveDialog(tracker, 0, qr);
		dialog.show();
		dialog.findViewById(R.id.baby_zbar_email).performClick();
		// Sharing starts a chooser; the real ACTION_SEND intent is inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(tracker).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The attached stream points at the same IMEI-named PNG.
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(IMEI + ".PNG"));
	}

	@Test
	public void cancellingTheWatchQrCodeDialogSavesNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity tracker = logIn(PHONE, PASSWORD);
		BabyImeiSaveDialog dialog = new BabyImeiSaveDialog(tracker, 0, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		dialog.show();
		dialog.findViewById(R.id.baby_zbar_cancel).performClick();

		assertFalse(dialog.isShowing());
		// The check expects no IMEI-named PNG to be in DCIM before this test; cancelling must not
		// write one or start any activity.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), IMEI + ".PNG").exists());
		assertNull(shadowOf(tracker).getNextStartedActivity());
	}

	@Test
	public void afterLoginTheWatchProfileIsFetched() throws Exception {
		// The server's profile for the watch; the assertions show the order sex 1, height 121,
		// weight 23.
		server.state().setProfile(IMEI, 1, 121, 23);
		logIn(PHONE, PASSWORD);
		// The buddy is taken right after login; the profile arrives later and is written into this
		// same object.
		final Buddy buddy = TorneNexTool.getActiveBuddy();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waiting on the height is enough, since weight and sex arrive in the same reply.
				return buddy.getHeight() == 121;
			}
		});
		assertEquals(23, buddy.getWeight());
		assertEquals(1, buddy.getSex());
	}
}
