/*
 * Wraps SharedPreferences for values kept per user and per device: last active IMEI, step targets,
 * login and activation credentials, contact lists, ignored firmware and app versions, and a step
 * count. GetShareInstance and getShareData each cache their own static instance, but both run the
 * same constructor, which assigns the static preference handles, so every instance reads and
 * writes the same two files. Most keys are a fixed prefix with a user ID or IMEI appended. Every
 * write uses commit(), which writes synchronously on the calling thread, and passwords pass
 * through DESCoder on the way in and out.
 */
package com.tornenex.tracker.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

public class TrackerShareData {
	private static TrackerShareData SignalShareData = null;
	private Context mContext;	
	/**
	 * Static handle on the file named by SHAREPREFERENCES_FINENAME; it stays null until an
	 * instance is built with a non-null Context, and the methods using it would then throw
	 * NullPointerException.
	 */
	private static SharedPreferences SharePreferences = null;
	private final String SHAREPREFERENCES_FINENAME = "SharePreferencesFileName";	
	private final String LAST_ACTIVED_IMEI = "LastActivedIMEI";
	private final String LAST_STEP_TARGET_VALUE = "LastStepTargetValue";
	private final String LAST_LOGIN_USERID = "LastLoginUserID";		
	private final String LAST_LOGIN_USER_PASSWORD = "LastLoginUserPassword";	
	private final String LAST_ACTIVED_USERID = "LastActivedUserID";		
	private final String LAST_ACTIVED_USER_PASSWORD = "LastActivedUserPassword";		
	private final String CONTACT_LIST = "contactlist";

	private int mSelectId = 0;
	
	
	/**
	 * With a null context neither handle is assigned, so earlier values, or null, remain.
	 */
	private TrackerShareData(Context context)
	{
		if(context!=null)
		{
			SharePreferences = context.getSharedPreferences(this.SHAREPREFERENCES_FINENAME, Context.MODE_PRIVATE);
			mSharePreferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		}
	}
	/**
	 * Returns null if first called with a null context, since nothing is created; a later call
	 * with a context builds the instance.
	 */
	public static synchronized TrackerShareData GetShareInstance(Context context)
	{
		if(SignalShareData==null&&context!=null)
		{
			SignalShareData = new TrackerShareData(context);
		}
		return SignalShareData;
	}
		

	public String GetLastActivedIMEI(String userID)
	{
		
		String result = "";
		if(userID != null)
		{
			// Key is the prefix plus the user ID: user "42" reads "LastActivedIMEI42". Unsaved
			// entries and a null user give "".
			result = SharePreferences.getString(LAST_ACTIVED_IMEI + userID, "");
		}
		return result;
	}

	public void SetLastActivedIMEI(String userID, String imei)
	{

		if(userID != null && imei != null)
		{

			TrackerLog.println(TrackerLog.getFileLineMethod(), "userID = " + userID + ", imei = " + imei);
			SharePreferences.edit().putString(LAST_ACTIVED_IMEI + userID, imei).commit();
			
		}

	}

	public int GetLastStepTargetValue(String userID, String imei)
	{
		
		int result = 0;
		
		if(userID != null && imei != null)
		{
			// Key joins prefix, user ID and IMEI with no separator; 0 means nothing stored or a
			// null argument.
			result = SharePreferences.getInt(LAST_STEP_TARGET_VALUE + userID + imei, 0);
		}
		return result;
	}

	public void SetLastStepTargetValue(String userID, String imei, int stepTargetValue)
	{

		if(userID != null && imei != null)
		{

			TrackerLog.println(TrackerLog.getFileLineMethod(), "userID = " + userID + ", imei = " + imei + ", step target value = " + stepTargetValue);
			SharePreferences.edit().putInt(LAST_STEP_TARGET_VALUE + userID + imei, stepTargetValue).commit();
			
		}

	}

	public String GetLastLoginUserID()
	{
		
		String lastLoginUserID = SharePreferences.getString(LAST_LOGIN_USERID, "");
		TrackerLog.println(TrackerLog.getFileLineMethod(), "lastLoginUserID = " + lastLoginUserID);
		return lastLoginUserID;
		
	}

	public void SetLastLoginUserID(String lastLoginUserID)
	{

		if(lastLoginUserID != null)
		{

			TrackerLog.println(TrackerLog.getFileLineMethod(), "userID = " + lastLoginUserID);
			SharePreferences.edit().putString(LAST_LOGIN_USERID, lastLoginUserID).commit();
			
		}

	}

	

	public String GetLastLoginUserPassword()
	{

		
		// Whatever is stored, including the default when nothing was saved, is handed to the
		// decoder unchecked.
		String encodePassword = SharePreferences.getString(LAST_LOGIN_USER_PASSWORD, "");
		DESCoder desCoder = new DESCoder("DES_KEY_16_CHARS");
		String password = desCoder.ebotongDecrypto(encodePassword);

		TrackerLog.println(TrackerLog.getFileLineMethod(), "last login password loaded");
		return password;
		
	}

	public void SetLastLoginUserPassword(String password)
	{

		if(password != null)
		{

			DESCoder desCoder = new DESCoder("DES_KEY_16_CHARS");
			String encodePassword = desCoder.ebotongEncrypto(password);

			TrackerLog.println(TrackerLog.getFileLineMethod(), "last login password encoded");
			// A null from the encoder skips the write, so the previously stored password stays.
			if(encodePassword!=null)
			{
				SharePreferences.edit().putString(LAST_LOGIN_USER_PASSWORD, encodePassword).commit();
			}
		}

	}

	public String GetLastActivedUserID()
	{
		
		String lastActivedUserID = SharePreferences.getString(LAST_ACTIVED_USERID, "");
		TrackerLog.println(TrackerLog.getFileLineMethod(), "lastActivedUserID = " + lastActivedUserID);
		return lastActivedUserID;
		
	}

	public void SetLastActivedUserID(String lastActivedUserID)
	{

		if(lastActivedUserID != null)
		{

			TrackerLog.println(TrackerLog.getFileLineMethod(), "userID = " + lastActivedUserID);
			SharePreferences.edit().putString(LAST_ACTIVED_USERID, lastActivedUserID).commit();
			
		}

	}

	public void SaveContactList(String string,String mTrackerDeviceIMEI) {
		// "".equals(null) is false, so this order is null-safe; null or empty lists are not
		// stored, leaving any earlier list for that IMEI.
		if (!"".equals(string)&&string!=null) {
			SharePreferences.edit().putString(CONTACT_LIST+mTrackerDeviceIMEI, string).commit();
			TrackerLog.println(TrackerLog.getFileLineMethod(), "通讯录保存成功");
		}
	}
	public String getContactList(String mTrackerDeviceIMEI){
		// Key is "contactlist" plus the IMEI; "" when none was saved.
		return SharePreferences.getString(CONTACT_LIST+mTrackerDeviceIMEI, "");
		
	}
	/**
	 * Same flow as GetLastLoginUserPassword, under its own key.
	 */
	public String GetLastActivedUserPassword()
	{

		
		String encodePassword = SharePreferences.getString(LAST_ACTIVED_USER_PASSWORD, "");
		DESCoder desCoder = new DESCoder("DES_KEY_16_CHARS");
		String password = desCoder.ebotongDecrypto(encodePassword);

		TrackerLog.println(TrackerLog.getFileLineMethod(), "last actived password loaded");
		return password;
		
	}


	/**
	 * Same flow as SetLastLoginUserPassword: encoded first, and a null encoding writes nothing.
	 */
	public void SetLastActivedUserPassword(String password)
	{

		if(password != null)
		{

			DESCoder desCoder = new DESCoder("DES_KEY_16_CHARS");
			String encodePassword = desCoder.ebotongEncrypto(password);

			TrackerLog.println(TrackerLog.getFileLineMethod(), "last actived password encoded");
			if(encodePassword!=null)
			{
				SharePreferences.edit().putString(LAST_ACTIVED_USER_PASSWORD, encodePassword).commit();
			}
		}

	}
		
	/**
	 * Static handle on the "tracker_setting" file, assigned by the same constructor as
	 * SharePreferences.
	 */
	private static SharedPreferences mSharePreferences;
	private String imei;
	private static final String STEPSRECORD = "steps_record";
	private static TrackerShareData mShareData = null;
	private static final String FILENAME = "tracker_setting";
	private static final String PSW = "psw";
	private static final String NUMBER = "number";
	private static final String IMEI = "imei";
	
	/**
	 * Not synchronized and separate from SignalShareData, so two instances can exist; they still
	 * share the static handles. A first call with a null context caches an instance whose handles
	 * were never set.
	 */
	public static TrackerShareData getShareData(Context context) {
		if(mShareData==null) {
			mShareData = new TrackerShareData(context);
		}
		
		return mShareData;
	}
	
	/**
	 * 保存步数记录
	 * 
	 * @param steps
	 *            步数
	 */
	public void setStepsrecord(int steps) {
		// Goes to the tracker_setting file, not the file the other accessors use, and replaces the
		// previous count.
		mSharePreferences.edit().putInt(STEPSRECORD, steps).commit();
	}


	private final String HARDWARE_VERSION = "HardWareVersion";
	private final String IGNORE_VERSION = "IgnoreVersion";

	/** Firmware version the user chose to ignore, per IMEI; null when none was saved. */
	public HashMap<String, Integer> GetHardWareVersion()
	{
		// Stored as one JSON object mapping IMEI to version: {"a":3} loads as a mapped to 3.
		String saved = SharePreferences.getString(HARDWARE_VERSION, "");
		if ("".equals(saved))
		{
			// null, not an empty map, means nothing was ever saved.
			return null;
		}
		HashMap<String, Integer> versions = new HashMap<String, Integer>();
		try
		{
			JSONObject json = new JSONObject(saved);
			Iterator<String> keys = json.keys();
			while (keys.hasNext())
			{
				String imei = keys.next();
				versions.put(imei, json.getInt(imei));
			}
		}
		catch (JSONException e)
		{
			// On a parse error the entries read so far are returned; a non-integer value ends the
			// loop at that key.
			e.printStackTrace();
		}
		return versions;
	}

	public void SetHardWareVersion(HashMap<String, Integer> versions)
	{
		if (versions != null)
		{
			// The whole map is serialized and replaces the stored object, so an IMEI missing from
			// the map is dropped from storage.
			SharePreferences.edit().putString(HARDWARE_VERSION, new JSONObject(versions).toString()).commit();
		}
	}

	/** App version the user chose to ignore; 0 when none. */
	public int GetIsIgnore()
	{
		// Default 0 when no version was ever ignored.
		return SharePreferences.getInt(IGNORE_VERSION, 0);
	}

	public void SetIgnoreVersion(int version)
	{
		SharePreferences.edit().putInt(IGNORE_VERSION, version).commit();
	}

}
