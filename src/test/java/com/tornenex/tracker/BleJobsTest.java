/*
 * Runs the anti-lost flow on Robolectric's Bluetooth shadows. The test turns on LE support and the
 * adapter, builds the scan screen itself, then builds BLEService from the intent that screen asks
 * to start. It feeds in a scan result and GATT connection changes by hand. BLEService keeps its
 * device lists in static fields that the screen and the test both read, and they are emptied after
 * the test along with destroying the service. The single test checks the connected state, the
 * alarm and stored notification on loss, then reconnecting and disconnecting.
 */
package com.tornenex.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.NotificationMessage;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.service.BLEService;
import com.tornenex.tracker.stubserver.TrackerState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** BLE anti-lost: BLEScanActivity with BLEService on Robolectric's Bluetooth. */
public class BleJobsTest extends ScreenTestBase {
	private static final String BLE_PHONE = "13800000071";
	private static final String BLE_PASSWORD = "secret3";
	private static final String WATCH = "86742602000071";	// the watch advertises "BB" + its 14-digit id
	/**
	 * Every step gets the same BluetoothDevice from the adapter through this address.
	 */
	private static final String MAC = "00:11:22:33:44:71";

	/**
	 * Kept so that the service can be destroyed after the test.
	 */
	private ServiceController<BLEService> service;

	@After
	public void forgetDevices() {
		if (service != null) {
			service.destroy();
		}
		// The static lists outlive the test, so they are emptied here to leave no device behind
		// for a later test.
		BLEService.mList.clear();
		BLEService.mScanConnectList.clear();
	}

	/**
	 * Both are set by scanAndFindTheWatch and then used by connect and by the test.
	 */
	private Activity ble;
	private BluetoothAdapter adapter;

	/** Logs in, opens the anti-lost screen with its service, scans and finds the watch in range. */
	private ListView scanAndFindTheWatch() throws Exception {
		server.state().addAccount(BLE_PHONE, BLE_PASSWORD);
		server.state().addWatch(WATCH, "123456", "13900000071");
		server.state().bindWatch(BLE_PHONE, WATCH, 1);
		server.state().reportPosition(WATCH, new TrackerState.Position(System.currentTimeMillis() - 60000, 22.54, 114.05));
		logIn(BLE_PHONE, BLE_PASSWORD);

		// the phone: Bluetooth LE on
		Application app = RuntimeEnvironment.getApplication();
		// LE support and an enabled adapter are set before the screen is built, so they are
		// already in place when it sets up.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);

		// nothing in the program starts BLEScanActivity: its own start; it starts the service
		ble = Robolectric.buildActivity(BLEScanActivity.class).setup().get();
		// Robolectric only records startService. The service is built from that same intent and is
		// only created, not started.
		Intent start = shadowOf(ble).getNextStartedService();
		assertEquals(BLEService.class.getName(), start.getComponent().getClassName());
		service = Robolectric.buildService(BLEService.class, start).create();

		// The scan button must register exactly one LE scan callback, which
		// getSingleLeScanCallback requires. The watch is then reported once, at RSSI -50 with an
		// empty scan record.
		ble.findViewById(R.id.ble_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothDevice watch = adapter.getRemoteDevice(MAC);
		shadowOf(watch).setName("BB" + WATCH);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(watch, -50, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) ble.findViewById(R.id.ble_scan_listview);
	}

	private void connect(ListView found) {
		// A real row view is passed, since the click handler receives it. The device then gets a
		// simulated successful connection.
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(adapter.getRemoteDevice(MAC)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One test: BLEService keeps its Bluetooth adapter and scan state in statics, which live on in
	 * the test sandbox as they would in one app process.
	 */
	@Test
	public void aWatchInRangeConnectsAndLosingItAlarmsReconnectsAndStoresWhereItWasLost() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The phone's location (latitude 22.55) differs from the watch's reported 22.54. A
		// notification at 22.55 therefore shows that the phone's own location was stored on loss.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(22.55);
		here.setLongitude(114.06);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Every media source reports a 30-second length, so the alarm sound can be prepared and
		// played under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(30000, 0);
			}
		});
		ListView found = scanAndFindTheWatch();
		assertEquals(1, found.getAdapter().getCount());

		connect(found);
		assertEquals(1, BLEService.mList.size());
		assertEquals(3, BLEService.mList.get(0).GetDeviceConnectionState());
		// Once connected, the device leaves the scan list and shows in the connected list, where
		// it is tapped before the loss.
		assertEquals(0, found.getAdapter().getCount());
		AdapterView<?> connected = (AdapterView<?>) ble.findViewById(R.id.ble_horizontallistview);
		assertEquals(1, connected.getAdapter().getCount());
		connected.performItemClick(null, 0, 0);

		// the watch goes out of range
		shadowOf(adapter.getRemoteDevice(MAC)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ble.getString(R.string.connectting) + "...",
				((TextView) ble.findViewById(R.id.ble_connect_status_tv)).getText().toString());
		assertEquals(1, BLEService.mScanConnectList.size());	// scanning to reconnect
		// Three seconds of main-looper time let the delayed alarm start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(BLEService.isPlayingSound);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls the notifications stored for the account until a BLE disconnect one
				// appears at the phone's latitude.
				for (NotificationMessage m : DataBaseAdapter.GetDBAdapter(RuntimeEnvironment.getApplication())
						.GetAllNotificationMessages(BLE_PHONE)) {
					if (m.getMessageType() == NotificationMessage.NotificationMessageType.BLEDISCONNECT
							&& Math.abs(m.getLatitude() - 22.55) < 1e-6) {
						return true;
					}
				}
				return false;
			}
		});

		// the watch comes back: the reconnect scan finds it, a new link connects, and the user disconnects it
		BluetoothDevice watch = adapter.getRemoteDevice(MAC);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(watch, -50, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		// The reconnect opens a second GATT link to the same device, alongside the first.
		List<BluetoothGatt> links = shadowOf(watch).getBluetoothGatts();
		assertEquals(2, links.size());
		BluetoothGatt again = links.get(1);
		// Only the new link's callback is told it connected, so the service must switch to that
		// link and keep it open.
		shadowOf(again).getGattCallback().onConnectionStateChange(again, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(again, BLEService.mList.get(0).GetConnectedGatt());
		assertFalse(shadowOf(again).isClosed());
		// The disconnect button must close the new link.
		ble.findViewById(R.id.ble_disconnect_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(again).isClosed());
	}
}
