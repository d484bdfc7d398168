/*
 * Maps five named request codes to the integers 1000 through 1004, stored by the constructor and
 * read back through the getter.
 */
package com.tornenex.tracker;

public enum ActivityRequestCode {
	QRScannerCaptureRequestCode(1000), 
	ChangePasswordRequestCode(1001),
	DeviceParametersRequestCode(1002),
	FenceRequestCode(1003),
	BuddyInfoRequestCode(1004);
	ActivityRequestCode(int requestCode){
		setRequestCode(requestCode);
	}
	
	private int requestCode;

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}
}
