/*
 * Builds three call records and renders each one through CallRecordsAdapter. For every row it
 * checks the type-and-length line and the number line. The rows cover an incoming, an outgoing and
 * a missed call.
 */
package com.tornenex.tracker.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.model.CallRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallRecordsAdapterTest {

	@Test
	public void eachRowTellsTheKindOfCallAndItsLength() {
		// The adapter inflates its rows from a real Activity, so one is built and fully set up
		// first. The third constructor argument is passed as null here.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<CallRecord> records = new ArrayList<CallRecord>();
		records.add(new CallRecord("13800000001", "2024-05-01 08:00:00", 1, 65));
		records.add(new CallRecord("13800000002", "2024-05-01 09:00:00", 2, 600));
		records.add(new CallRecord("13800000003", "2024-05-01 10:00:00", 3, 0));
		CallRecordsAdapter adapter = new CallRecordsAdapter(activity, records, null);
		ListView parent = new ListView(activity);

		// Lengths are seconds shown as minutes:seconds, so 65 gives 1:05 and 600 gives 10:00. The
		// missed call carries 0 seconds and shows no length at all.
		String[] expected = { "Incoming call, 1:05", "Outgoing call, 10:00", "Missed call" };
		for (int i = 0; i < 3; i++) {
			// Passing a null convertView makes every row freshly inflated rather than recycled.
			View row = adapter.getView(i, null, parent);
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.tv_type)).getText().toString());
			assertEquals(records.get(i).getNumber(), ((TextView) row.findViewById(R.id.tv_number)).getText().toString());
		}
	}
}
