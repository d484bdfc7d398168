/*
 * Tracks the progress of commands sent to devices, with one PackageStatusManager per command found
 * by sequence number or by device imei plus package type. Each manager is created through the
 * singleton queue, registers for status and offline broadcasts, disables its button, shows the
 * title for its status and arms a timeout. Status broadcasts move it between statuses; success,
 * error, timeout, send failure or an offline notice ends with the button re-enabled one second
 * later. Timer threads hand work back through a Handler, and the callback hears each step.
 * clearManager must be called to unregister the receiver and drop the manager.
 */
package com.tornenex.tracker.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.tornenex.tracker.utils.GlobalAction;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that owns the list of live managers; its locateType field is read by managers when
 * they pick a locate timeout.
 */
public class IOPackageStatusManagerQueue {

	public class PackageStatusManager {

		/**
		 * Timeouts in milliseconds; the 200000 ms locate wait applies only when locateType is 3,
		 * and the values multiplied by 6 come to 120000 ms.
		 */
		private static final int LOCATE_COMPLETE_GPS_TIMEOUT = 200000;
		private static final int LOCATE_COMPLETE_TIMEOUT = 20000;
		private static final int LOCATE_RECEIVED_TIMEOUT = 20000;
		private static final int GETPHOTO_COMPLETE_TIMEOUT = 20000 * 6;
		private static final int GETPHOTO_RECEIVED_TIMEOUT = 20000;
		private static final int GETVOICE_COMPLETE_TIMEOUT = 20000 * 6;
		private static final int GETVOICE_RECEIVED_TIMEOUT = 20000;
		private static final int SEND_MESSAGE_COMPLETE_TIMEOUT = 20000 * 6;
		private static final int COMMAND_COMPLETE_TIMEOUT = 20000;
		private static final int COMMAND_RECEIVED_TIMEOUT = 20000;

		/**
		 * SendFailed and clearManager find a manager by matching this value.
		 */
		public int sequence;
		public Button btnParentController;
		public int packageType;
		public String imei;
		private PackageStatusManagerCallBack mPackageStatusManagerCallBack;
		private Context context;
		private String[] titleArray;
		private Timer commandTimeoutTimer;
		/**
		 * Set from the button tag only for package type -56, so it stays 0 for other types;
		 * NeedRefreshCommandController matches on it.
		 */
		public int packageCommandType;
		
		/**
		 * Starts at 0, then takes the status from each matching broadcast, except that status 1 on
		 * a -56 package becomes 3; it also indexes titleArray.
		 */
		public int commandStatus;

		public PackageStatusManager(Context context, int sequence,
				Button controllerButton, String imei, int packageType,
				String[] strTitles, PackageStatusManagerCallBack packageStatusManagerCallBack) {
			
			this.context = context;
			mPackageStatusManagerCallBack = packageStatusManagerCallBack;

			this.sequence = sequence;
			this.packageType = packageType;
			this.imei = imei;
			titleArray = strTitles;
			btnParentController = controllerButton;
			
			// The tag must be a String holding an integer, or the parse throws and the manager is
			// never built.
			if (btnParentController != null && this.packageType == -56){
				Object tagObject = btnParentController.getTag();
				if (tagObject != null)
					packageCommandType = Integer.parseInt((String)tagObject);				
			}
			
			// The receiver stays registered until unRegisterReceiver runs, which clearManager
			// does.
			InitFilter();
			startSendCommand();			
		}

		private void InitFilter() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(GlobalAction.ActionCreator(context,
					"ReceivePackageStatus"));
			intentFilter.addAction(GlobalAction.ActionCreator(context,
					"ReceiveOffline"));
			context.registerReceiver(PackageManagerBroadcastReceiver,
					intentFilter);
		}

		BroadcastReceiver PackageManagerBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				TrackerLog.println(TrackerLog.getFileLineMethod(),
						"receive chat broadcast receiver : " + action);
				if (action
						.equals(GlobalAction.ActionCreator(context,
								"ReceivePackageStatus"))) {
					String imeiString = intent
							.getStringExtra("imei");
					int packageType = intent.getIntExtra(
							"type", 0);
					int commandResult = intent.getIntExtra(
							"status", 0);

					// Broadcasts for other devices or other package types are ignored, so several
					// managers can listen at the same time.
					if (packageType == PackageStatusManager.this.packageType
							&& imeiString.equals(PackageStatusManager.this.imei)) {

						commandPktStatusDecomposor(commandResult);

					}
				} else if (action.equals(GlobalAction.ActionCreator(context,
						"ReceiveOffline"))) {
					String imeiString = intent
							.getStringExtra("imei");
					// An offline notice applies to every manager of that device, whatever its
					// package type.
					if (imeiString.equals(PackageStatusManager.this.imei)) {
						ReceiveOffline();
					}
				}
			}
		};

		public void unRegisterReceiver() {
			if (PackageManagerBroadcastReceiver != null) {
				context.unregisterReceiver(PackageManagerBroadcastReceiver);
				// Dropping the callback stops pending timers, such as a revert one second away,
				// from notifying the caller; they can still re-enable the button.
				mPackageStatusManagerCallBack = null;
			}
		}

		private void startSendCommand() {
			commandStatus = 0;
			// Status 0 selects the received-wait timeout, e.g. 20000 ms for a -58 package.
			refreshParentControllerWithCurrentState();
			createCommandTimeoutTimer();
			
			if (mPackageStatusManagerCallBack != null)
				mPackageStatusManagerCallBack.PackageStatusManagerNormal(this);
		}
		
		private void ReceiveOffline(){
			revertControllerStateTimer();
			
			if (mPackageStatusManagerCallBack != null)
				mPackageStatusManagerCallBack.PackageStatusManagerOffline(this);
		}

		/**
		 * Rebinds the manager to another button, such as one from a rebuilt view, and redraws it
		 * in the current state without touching the timers.
		 */
		public void refreshParentController(Button controllerButton) {
			btnParentController = controllerButton;

			refreshParentControllerWithCurrentState();
			
			if (mPackageStatusManagerCallBack != null)
				mPackageStatusManagerCallBack.PackageStatusManagerNormal(this);
		}
		
		public void refreshRefreshParentControllerAndCallback(Button controllerButton, PackageStatusManagerCallBack packageStatusManagerCallBack) {
			btnParentController = controllerButton;
			mPackageStatusManagerCallBack = packageStatusManagerCallBack;

			refreshParentControllerWithCurrentState();
			
			if (mPackageStatusManagerCallBack != null)
				mPackageStatusManagerCallBack.PackageStatusManagerNormal(this);
		}

		/**
		 * The title is drawn before the switch, so a -56 command reporting 1 shows titleArray[1]
		 * even though its status then becomes 3.
		 */
		private void commandPktStatusDecomposor(int nPktStatus) {
			commandStatus = nPktStatus;

			refreshParentControllerWithCurrentState();

			switch (nPktStatus) {
			case 0:
			// Statuses 0 and 2 leave the running timeout armed.
			case 2:
				break;
				
			case 1:
				if (packageType == -56){
					deleteCommandTimeoutTimer();
					commandStatus = 3;
					revertControllerStateTimer();
				} else {
					// Other package types re-arm with the completion timeout, e.g. -58 at status 1
					// gets 120000 ms and -59 gets 200000 ms when locateType is 3.
					createCommandTimeoutTimer();
				}
				break;

			case 3:
			case 4:
				deleteCommandTimeoutTimer();
				revertControllerStateTimer();
				break;
			// Any other status also ends the command; revertControllerState cancels the timeout
			// there.
			default:
				revertControllerStateTimer();
				break;
			}
			
			if (mPackageStatusManagerCallBack != null)
				mPackageStatusManagerCallBack.PackageStatusManagerNormal(this);
		}

		/**
		 * Waits one second on a new Timer thread and then posts message 2, so the last title stays
		 * visible for a second before the button is re-enabled on the Handler's thread.
		 */
		private void revertControllerStateTimer() {
			Timer revertDelayTimer;
			revertDelayTimer = new Timer();

			revertDelayTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					Message message = OpreateInMainThreadHandler
							.obtainMessage();
					message.what = 2;
					OpreateInMainThreadHandler.sendMessage(message);

				}

			}, 1000);
		}

		/**
		 * Built without a Looper argument, so it runs messages on the thread that created the
		 * manager; message 1 means timeout and message 2 means revert, both posted from timer
		 * threads.
		 */
		Handler OpreateInMainThreadHandler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					commandTimeout();
					break;
				case 2:
					revertControllerState();
					break;
				}

				super.handleMessage(msg);
			}

		};

		/**
		 * Ends the command by cancelling any armed timeout, re-enabling the button and reporting
		 * Finish; it runs only through message 2, one second after revertControllerStateTimer.
		 */
		private void revertControllerState() {
			deleteCommandTimeoutTimer();

			if (btnParentController != null)
				btnParentController.setEnabled(true);

			if (mPackageStatusManagerCallBack != null)
				mPackageStatusManagerCallBack.PackageStatusManagerFinish(this);
		}

		private void refreshParentControllerWithCurrentState() {

			// Draws only when the button belongs to the device that is the active buddy; for any
			// other device the button is left as it is.
			Buddy activeBuddy = TorneNexTool.getActiveBuddy();
			if (btnParentController != null && activeBuddy != null
					&& activeBuddy.imei.equals(imei)) {
				btnParentController.setEnabled(false);

				// Statuses outside 0 to 3 keep the old text although the button is still disabled.
				switch (commandStatus) {
				case 0:
				case 1:
				case 2:
				case 3:
					refreshTitle(false);
					break;

				default:
					break;
				}
			}
		}

		private void refreshTitle(boolean bClickable) {
			// A status with no entry in titleArray keeps the old text instead of indexing past the
			// end.
			if (commandStatus >= 0 && commandStatus < titleArray.length
					&& btnParentController != null) {
				btnParentController.setText(titleArray[commandStatus]);
			}

		}

		// Unknown package types and statuses time out after 1 ms
		private int getTimeoutValue(int nPktType, int nCommandStatus) {
			int nTimeout = 1;
			switch (nPktType) {
			case -59:
				switch (nCommandStatus) {
				case 0:
					nTimeout = LOCATE_RECEIVED_TIMEOUT;
					break;				
				case 1:
					// locateType is read from the outer queue when the timer is armed, so changing
					// it later does not alter a timer already running.
					nTimeout = (locateType == 3)? LOCATE_COMPLETE_GPS_TIMEOUT : LOCATE_COMPLETE_TIMEOUT;
					break;
				}
				break;
			case -58:
				switch (nCommandStatus) {
				case 0:
					nTimeout = GETPHOTO_RECEIVED_TIMEOUT;
					break;
				case 1:
					nTimeout = GETPHOTO_COMPLETE_TIMEOUT;
					break;
				}
				break;
			case -57:
				switch (nCommandStatus) {
				case 0:
					nTimeout = GETVOICE_RECEIVED_TIMEOUT;
					break;
				case 1:
					nTimeout = GETVOICE_COMPLETE_TIMEOUT;
					break;
				}
				break;
			case -56:
			// Types -56 and -50 share timeouts: 20000 ms to be received and 120000 ms to complete.
			case -50:
				switch (nCommandStatus) {
				case 0:
					nTimeout = COMMAND_RECEIVED_TIMEOUT;
					break;
				case 1:
					nTimeout = SEND_MESSAGE_COMPLETE_TIMEOUT;
					break;
				}
				break;
			}

			return nTimeout;
		}

		private void createCommandTimeoutTimer() {
			// Only one timeout is armed at a time; the old timer is cancelled before a new one
			// replaces it.
			deleteCommandTimeoutTimer();

			int nTimeout = getTimeoutValue(packageType, commandStatus);

			commandTimeoutTimer = new Timer();
			// On expiry the timer thread posts message 1 to the handler instead of touching the
			// button itself.
			commandTimeoutTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					Message message = OpreateInMainThreadHandler
							.obtainMessage();
					message.what = 1;
					OpreateInMainThreadHandler.sendMessage(message);
				}

			}, nTimeout);
		}

		private void deleteCommandTimeoutTimer() {
			if (commandTimeoutTimer != null) {
				commandTimeoutTimer.cancel();
				commandTimeoutTimer = null;
			}
		}
		
		/**
		 * Timeout and send failure both cancel the timer and report at once, then re-enable the
		 * button one second later with a Finish callback.
		 */
		private void commandTimeout(){
			deleteCommandTimeoutTimer();
			revertControllerStateTimer();
			if (mPackageStatusManagerCallBack != null)
				mPackageStatusManagerCallBack.PackageStatusManagerTimeout(this);
		}
		
		public void SendFailed(){
			deleteCommandTimeoutTimer();
			revertControllerStateTimer();
			if (mPackageStatusManagerCallBack != null)
				mPackageStatusManagerCallBack.PackageStatusManagerFailed(this);
		}

	}

	/**
	 * The Context from the first call is kept for the life of the singleton and used by every
	 * manager to register its receiver.
	 */
	public static IOPackageStatusManagerQueue getInstance(Context context) {
		if (defaultOject == null) {
			synchronized (IOPackageStatusManagerQueue.class) {
				if (defaultOject == null) {
					defaultOject = new IOPackageStatusManagerQueue(context);
				}
			}
		}

		return defaultOject;
	}

	private IOPackageStatusManagerQueue(Context context) {
		this.context = context;
		managerQueue = new ArrayList<PackageStatusManager>();
	}

	private static IOPackageStatusManagerQueue defaultOject;
	private List<PackageStatusManager> managerQueue;
	private Context context;
	public int locateType;

	/**
	 * The constructor starts the manager at once; sequences are not checked for duplicates, so
	 * later lookups by sequence act on the first match.
	 */
	public void AddPackageStatusManager(int nSequence, Button controllerButton, String imei,
			int packageType, String[] strTitles,
			PackageStatusManagerCallBack packageStatusManagerCallBack) {

		PackageStatusManager manager = new PackageStatusManager(context,
				nSequence, controllerButton, imei, packageType, strTitles,
				packageStatusManagerCallBack);
		managerQueue.add(manager);
	}
	
	/**
	 * Does nothing when no manager has that sequence.
	 */
	public void SendFailed(int nSequence){
		if (managerQueue != null && managerQueue.size() > 0){
			for (int i = 0; i < managerQueue.size(); i++) {
				PackageStatusManager manaPackageStatusManager = managerQueue.get(i);
				if (manaPackageStatusManager != null
						&& manaPackageStatusManager.sequence == nSequence) {
					manaPackageStatusManager.SendFailed();
					return;
				}
			}
		}		
	}
	
	public void clearManager(int nSequence) {
		if (managerQueue != null) {
			for (int i = 0; i < managerQueue.size(); i++) {
				PackageStatusManager manaPackageStatusManager = managerQueue.get(i);
				if (manaPackageStatusManager != null
						&& manaPackageStatusManager.sequence == nSequence) {
					// The manager leaves the list before its receiver is unregistered, so it can
					// no longer be found, though its pending timers may still fire.
					managerQueue.remove(i);
					manaPackageStatusManager.unRegisterReceiver();
					return;
				}
			}
		}
	}

	/** The spelling NewMapViewFragment calls: the same as clearManager. */
	public void ClearManager(int nSequence) {
		clearManager(nSequence);
	}
	
	/**
	 * Returns true when a manager for that device and package type exists and was moved to
	 * controllerButton; only the first match is refreshed.
	 */
	public boolean NeedRefreshController(String imeiFind, int packageTypeFind, Button controllerButton) {
		boolean bRefreshed = false;
		if (managerQueue != null && managerQueue.size() > 0) {
			for (int i = 0; i < managerQueue.size(); i++) {
				PackageStatusManager manaPackageStatusManager = managerQueue
						.get(i);
				if (manaPackageStatusManager != null
						&& manaPackageStatusManager.imei.equals(imeiFind)
						&& manaPackageStatusManager.packageType == packageTypeFind) {
					bRefreshed = true;
					manaPackageStatusManager.refreshParentController(controllerButton);
					break;
				}
			}			
		}
		
		return bRefreshed;
	}
	
	/**
	 * Works like the overload above but also replaces the callback, so a new screen can take over
	 * a command that is still running.
	 */
	public boolean NeedRefreshController(String imeiFind, int packageTypeFind, Button controllerButton, PackageStatusManagerCallBack packageStatusManagerCallBack) {
		boolean bRefreshed = false;
		int nSize = 0;
		if (managerQueue != null && (nSize = managerQueue.size()) > 0) {
			for (int i = 0; i < nSize; i++) {
				PackageStatusManager manaPackageStatusManager = managerQueue
						.get(i);
				if (manaPackageStatusManager != null
						&& manaPackageStatusManager.imei.equals(imeiFind)
						&& manaPackageStatusManager.packageType == packageTypeFind) {
					bRefreshed = true;
					manaPackageStatusManager.refreshRefreshParentControllerAndCallback(controllerButton, packageStatusManagerCallBack);
					break;
				}
			}			
		}
		
		return bRefreshed;
	}
	
	public boolean NeedRefreshCommandController(String imeiFind, Button controllerButton, PackageStatusManagerCallBack packageStatusManagerCallBack) {
		boolean bRefreshed = false;
		if (managerQueue != null && managerQueue.size() > 0) {
			for (int i = 0; i < managerQueue.size(); i++) {
				PackageStatusManager manaPackageStatusManager = managerQueue
						.get(i);
				// The tag is parsed on every pass and must be a String holding an integer; a null
				// button or null tag throws.
				int nPackageCommandTypeFind = Integer.parseInt((String)controllerButton.getTag());
				
				if (manaPackageStatusManager != null
						&& manaPackageStatusManager.imei.equals(imeiFind)
						&& manaPackageStatusManager.packageCommandType == nPackageCommandTypeFind) {
					bRefreshed = true;
					manaPackageStatusManager.refreshRefreshParentControllerAndCallback(controllerButton, packageStatusManagerCallBack);
					break;
				}
			}			
		}
		
		return bRefreshed;
	}	

	/**
	 * Normal follows the start, each rebind and each status broadcast; Finish follows the delayed
	 * revert; Timeout, Failed and Offline fire as those events arrive, before the revert.
	 */
	public interface PackageStatusManagerCallBack{
		void PackageStatusManagerNormal(PackageStatusManager currentManager);
		void PackageStatusManagerFinish(PackageStatusManager currentManager);
		void PackageStatusManagerTimeout(PackageStatusManager currentManager);
		void PackageStatusManagerFailed(PackageStatusManager currentManager);
		void PackageStatusManagerOffline(PackageStatusManager currentManager);
	}

}
