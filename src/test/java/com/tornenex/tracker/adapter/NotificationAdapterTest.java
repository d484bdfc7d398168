/*
 * Robolectric tests of `NotificationAdapter` rows built straight from `getView` with a plain
 * `ListView` parent. The first checks that the date header shows only on the first row of each
 * date. It also checks that every row's address text is filled once the main looper has run, since
 * addresses arrive later. The second rebinds one row view to another record while its lookup is
 * still pending. It checks that the row ends with the address of the record it was last bound to.
 */
package com.tornenex.tracker.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.datastorage.NotificationMessage.NotificationMessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationAdapterTest {

	@Test
	public void rowsAreGroupedByDateAndShowWhereTheyHappened() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
		messages.add(new NotificationMessage("1", "2024-05-01", "08:00", NotificationMessageType.SOS, 0, 22.54, 114.05, ""));
		messages.add(new NotificationMessage("1", "2024-05-01", "09:30", NotificationMessageType.LOWBATTERY, 0, 22.55, 114.06, ""));
		messages.add(new NotificationMessage("1", "2024-05-02", "07:15", NotificationMessageType.SOS, 0, 22.56, 114.07, ""));
		NotificationAdapter adapter = new NotificationAdapter(activity, messages, new Handler());
		ListView parent = new ListView(activity);

		int[] header = new int[3];
		TextView[] address = new TextView[3];
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, parent);
			header[i] = row.findViewById(R.id.ll_time_container).getVisibility();
			address[i] = (TextView) row.findViewById(R.id.tv_address);
		}
		// Rows 0 and 1 share a date, so only row 0 shows the header; row 2 starts a new date.
		assertEquals(View.VISIBLE, header[0]);
		assertEquals(View.GONE, header[1]);
		assertEquals(View.VISIBLE, header[2]);

		// Runs the posted work on the main looper so the address lookups deliver.
		shadowOf(Looper.getMainLooper()).idle();
		for (TextView tv : address) {
			assertFalse(tv.getText().toString().isEmpty());
		}
	}

	@Test
	public void aRowBoundAgainBeforeItsAddressArrivesShowsTheAddressOfItsNewRecord() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<NotificationMessage> messages = new ArrayList<NotificationMessage>();
		messages.add(new NotificationMessage("1", "2024-06-01", "08:00", NotificationMessageType.SOS, 0, 23.11, 113.26, ""));
		messages.add(new NotificationMessage("1", "2024-06-01", "09:00", NotificationMessageType.SOS, 0, 23.12, 113.27, ""));
		NotificationAdapter adapter = new NotificationAdapter(activity, messages, new Handler());
		ListView parent = new ListView(activity);
		View row = adapter.getView(1, null, parent);
		TextView address = (TextView) row.findViewById(R.id.tv_address);
		shadowOf(Looper.getMainLooper()).idle();
		// The address of record 1, kept as the expected value.
		String second = address.getText().toString();

		// Rebinds the row to record 0 before that lookup has run.
		adapter.getView(0, row, parent);	// its lookup is still under way when the row is reused
		adapter.getView(1, row, parent);	// known address: shown at once
		shadowOf(Looper.getMainLooper()).idle();
		// The late result for record 0 must not overwrite record 1's address.
		assertEquals(second, address.getText().toString());
	}
}
