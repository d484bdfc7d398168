/*
 * Builds a ContactListAdapter over one filled and one empty contact slot and clicks each row's
 * phone icon. A filled row shows its number with the short number in brackets and starts a dial
 * intent for it. An empty row starts no activity and instead sends the handler a single message
 * for that slot.
 */
package com.tornenex.tracker.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactListAdapterTest {

	@Test
	public void emptySlotAsksToAddAContactAndAFilledOneDials() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Message> received = new ArrayList<Message>();
		// Collects copies, since delivered messages are recycled after handleMessage returns.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(Message.obtain(msg));
			}
		};
		ArrayList<MyContactItem> items = new ArrayList<MyContactItem>();
		items.add(new MyContactItem(1, "13800000001", "661", 0, "Dad", true, 1));
		// Same shape as the first item but with an empty number and short number, the case treated
		// as an empty slot.
		items.add(new MyContactItem(2, "", "", 0, "Mum", false, 1));
		ContactListAdapter adapter = new ContactListAdapter(activity, items, handler);
		ListView parent = new ListView(activity);

		View filled = adapter.getView(0, null, parent);
		// The number and the short number are joined as "number (short)".
		assertEquals("13800000001 (661)", ((TextView) filled.findViewById(R.id.tv_number)).getText().toString());
		filled.findViewById(R.id.iv_phone).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// ACTION_DIAL opens the dialler with a tel: URI rather than placing the call.
		assertEquals("tel:13800000001", dial.getDataString());

		adapter.getView(1, null, parent).findViewById(R.id.iv_phone).performClick();
		// The message is delivered only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertEquals(2, received.get(0).what);
		// what 2 is the empty-slot message; obj 2 matches the first constructor argument of the
		// clicked item.
		assertEquals(2, received.get(0).obj);
		// Nothing was started for the empty slot; the dial intent above was already taken from the
		// queue.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
