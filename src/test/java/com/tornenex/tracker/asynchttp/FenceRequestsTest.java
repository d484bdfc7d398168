/*
 * Saves one fence for the watch, reads the fence list back, and checks each decoded field. It then
 * deletes the fence and reads the list again to see it empty. The save's own reply must echo the
 * slot it wrote.
 */
package com.tornenex.tracker.asynchttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.tornenex.tracker.datastorage.BuddyRole;
import com.tornenex.tracker.datastorage.Fence;
import com.tornenex.tracker.utils.Util;

import org.junit.Test;

import java.util.List;

/** Fences: saved (fence.php), read back (getdevfence) and deleted (setting.php op df). */
public class FenceRequestsTest extends ServerTestBase {
	private static final String MD5 = Util.MD5(PASSWORD);

	@Test
	public void savedFenceIsReadBackAndDeleted() throws Exception {
		// The buddy's editable fence supplies the slot index. Its fields are set before they are
		// copied into the request.
		Fence fence = buddy.getFencesList().getWillModifiedFence();
		fence.setNameIndex(2);
		fence.setRadius(300);
		fence.setInOutMode(1);
		fence.setWeekHexValue(0x3e);
		// Time indexes count half-hours: 16 gives 08:00 and 35 gives 17:30. With the week mask
		// 0x3e, that yields the period 3e 08:00-17:30 checked below.
		fence.setTimeFromIndex(16);
		fence.setTimeToIndex(35);
		// The centre is sent in millionths of a degree, so 31230400 reads back as 31.2304 and
		// 121473700 as 121.4737.
		new SendFenceAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, fence.getIndex(), fence.getNameIndex(),
				31230400, 121473700, fence.getRadius(), fence.getInOutMode(), fence.getPeriod(), handler, context)
				.start();
		Message saved = reply();
		assertEquals(5, saved.what);
		// The save reply carries the written fence slot in obj.
		assertEquals(fence.getIndex(), saved.obj);

		new GetFenceAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, context).start();
		assertEquals(9, reply().what);
		List<Fence> fences = buddy.getFencesList().getAllValidFences();
		assertEquals(1, fences.size());
		Fence read = fences.get(0);
		assertEquals(2, read.getNameIndex());
		assertEquals(31.2304, read.getCenterLatitude(), 1e-9);
		assertEquals(121.4737, read.getCenterLongitude(), 1e-9);
		assertEquals(300, read.getRadius());
		assertEquals(1, read.getInOutMode());
		assertEquals("3e 08:00-17:30", read.getPeriod());

		new SendDeleteFenceAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, read.getIndex(), handler, context).start();
		assertEquals(12, reply().what);
		new GetFenceAynsc(PHONE, MD5, IMEI, 1, BuddyRole.FATHER, handler, context).start();
		// The list reply itself is discarded. Only the fence list it leaves on the buddy matters.
		reply();
		assertTrue(buddy.getFencesList().getAllValidFences().isEmpty());
	}
}
