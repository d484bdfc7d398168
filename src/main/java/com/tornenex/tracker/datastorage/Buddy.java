/*
 * Holds what the app knows about one bound watch and fills it from server JSON. decomposeJson
 * fills the phone book, decomposeSettingJson the settings, and decomposeFenceJson the fences
 * through FenceList. The friend and call-record methods replace those lists. The phone book is
 * four parallel 16-slot arrays, where index i is slot i + 1; the create...Str methods join them
 * back into comma lists for the server, optionally with one slot replaced. Motions are read from
 * the database on each call, waypoints are cached per day string, and a background download can
 * replace the Base64 avatar.
 */
package com.tornenex.tracker.datastorage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.config.ServerAddress;
import com.tornenex.tracker.handlewaypoints.LocationPoint;
import com.tornenex.tracker.handlewaypoints.MapPoint;
import com.tornenex.tracker.model.CallRecord;
import com.tornenex.tracker.model.DataBaseAdapter;
import com.tornenex.tracker.model.FamilyItem;
import com.tornenex.tracker.model.MyContactItem;
import com.tornenex.tracker.tool.TorneNexTool;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;
import com.tornenex.tracker.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One watch of the account: its slot (index 1..6), IMEI, the user's role on it (1..16), its
 * profile, settings, phone book, fences, call log, last position and cached waypoints.
 */
public class Buddy {
	/** Phone book slots: 1..6 family, 7..16 other contacts. */
	public static final int CONTACT_COUNT = 16;

	/**
	 * A null or empty IMEI marks the watch as not bound; see isValid.
	 */
	public String imei;
	public int index;
	/**
	 * Compared with the phone book's "AD" slot to decide whether the user is admin.
	 */
	public int roleIndex;
	public LocationPoint lastLocationPoint = null;

	private Context context;
	/**
	 * Package-private; starts as online and changes through setOnlineState.
	 */
	boolean online = true;
	private boolean admin = false;
	private String nickName = "";
	private String avatar = null;
	private String phoneNumber = "";
	private String quickNumber = "";
	private String birthDay = "";
	private int sex = 0;
	private int height = 0;
	private int weight = 0;

	private int reportInterval = 0;
	private int renewConfig = 0;
	private boolean disablePowerOff = false;
	private String classDisableTime = "";
	private String alarmTime = "";
	private String timingPowerOff = "";
	private int watchOff = 0;
	private int mediaVolume = 0;
	private int callingVolume = 0;
	private int calter = 0;
	private int malter = 0;
	private int shieldFriendship = 0;
	private String versionStr = "";

	private String downloadURL = "";
	private JSONArray friends = new JSONArray();
	private ArrayList<FamilyItem> familyItems = new ArrayList<FamilyItem>();
	/**
	 * Array index i holds slot i + 1; the constructor fills every slot, so no slot is ever null
	 * and joining never writes "null".
	 */
	private String[] numbers = new String[CONTACT_COUNT];
	private String[] cornets = new String[CONTACT_COUNT];
	private String[] avatarIndexes = new String[CONTACT_COUNT];
	private String[] nickNames = new String[CONTACT_COUNT];
	/**
	 * 0 matches no slot in 1..16, so the user is not admin until an "AD" value arrives.
	 */
	private int adminSlot = 0;
	private ArrayList<CallRecord> callRecords = new ArrayList<CallRecord>();
	private FenceList fencesList;
	private MastersList mastersList = new MastersList();
	/**
	 * Keyed by the date string the caller uses; a day stored again replaces its list.
	 */
	private HashMap<String, ArrayList<MapPoint>> waypoints = new HashMap<String, ArrayList<MapPoint>>();

	/**
	 * The six family numbers and the admin slot, as the device information lists them under
	 * "S1".."S6" and "AD".
	 */
	public static class MastersList {
		private String[] masters = {"", "", "", "", "", ""};
		private int adminSlot = 0;

		public void addMasters(JSONObject json) {
			for (int i = 0; i < masters.length; i++) {
				// Missing keys keep their current value, so a JSON with only "S2" changes
				// masters[1] alone. This adminSlot is separate from Buddy's own, and decomposeJson
				// does not touch it.
				masters[i] = json.optString("S" + (i + 1), masters[i]);
			}
			adminSlot = json.optInt("AD", adminSlot);
		}
	}

	public Buddy(Context context, int index, String imei, int roleIndex) {
		this.context = context;
		this.index = index;
		this.imei = imei;
		this.roleIndex = roleIndex;
		// Each watch owns its own fence list.
		fencesList = new FenceList(context);
		// Blank slots start as "" rather than null, which the split and join code relies on.
		for (int i = 0; i < CONTACT_COUNT; i++) {
			numbers[i] = "";
			cornets[i] = "";
			avatarIndexes[i] = "";
			nickNames[i] = "";
		}
	}

	public boolean isValid() {
		return imei != null && imei.length() > 0;
	}

	// -------------------------------- phone book --------------------------------

	/**
	 * Reads the phone book: "PB" numbers, "SN" short numbers, "PBA" avatar indexes (1-based) and
	 * "PBN" nicknames (Base64 as the app sends them), each comma-joined in slot order, plus "AD",
	 * the admin's slot. The user is admin when the admin slot is the user's role.
	 */
	public void decomposeJson(Context context, JSONObject json) {
		// A missing key reads as "", which splits into one empty value and so blanks every slot of
		// that array.
		readSlots(json.optString("PB"), numbers);
		readSlots(json.optString("SN"), cornets);
		readSlots(json.optString("PBA"), avatarIndexes);
		readSlots(json.optString("PBN"), nickNames);
		for (int i = 0; i < CONTACT_COUNT; i++) {
			// Decoded after the split: each slot was encoded on its own, and the Base64 alphabet
			// has no commas.
			nickNames[i] = TorneNexTool.getdecodeBase64(nickNames[i]);
		}
		adminSlot = json.optInt("AD", adminSlot);
		// For example, AD 3 with roleIndex 3 makes the user admin, and any other pair clears it.
		admin = adminSlot == roleIndex;
	}

	private static void readSlots(String joined, String[] slots) {
		// Limit -1 keeps trailing empty values: "111,,222," gives four values, so slot 2 stays
		// empty and slot 3 holds 222. Slots beyond the list become "".
		String[] values = joined.split(",", -1);
		for (int i = 0; i < slots.length; i++) {
			slots[i] = i < values.length ? values[i] : "";
		}
	}

	/**
	 * The 16 slots in order. A slot without a nickname shows its role's name.
	 */
	public ArrayList<MyContactItem> getContactItems() {
		ArrayList<MyContactItem> items = new ArrayList<MyContactItem>();
		for (int i = 0; i < CONTACT_COUNT; i++) {
			int slot = i + 1;
			// no avatar chosen yet: the first one, as the list shows it and the editor needs (1..20)
			int avatarIndex = 1;
			// An empty or non-numeric index falls back to 1.
			try {
				avatarIndex = Integer.parseInt(avatarIndexes[i]);
			} catch (NumberFormatException e) {
				avatarIndex = 1;
			}
			String name = nickNames[i].length() > 0 ? nickNames[i] : BuddyRole.getName(slot, context);
			// slot == adminSlot flags the admin's entry.
			items.add(new MyContactItem(slot, numbers[i], cornets[i], avatarIndex, name, slot == adminSlot, 1));
		}
		return items;
	}

	/** The 16 numbers joined by commas. */
	public String getContactStr() {
		// joinSlots always ends with a comma, and the regex strips only that last one, so empty
		// inner and trailing slots still show as ",,".
		return joinSlots(numbers, false, 0, null).replaceAll(",$", "");
	}

	/**
	 * All 16 numbers, each followed by a comma; with replace, the given slot (1-based) holds
	 * value instead.
	 */
	public String createNumberStr(boolean replace, int slot, String value) {
		// With replace false, slot and value are ignored. With replace, slot 2 and "555" give
		// "n1,555,n3,...,n16,": 16 values, each followed by a comma.
		return joinSlots(numbers, replace, slot, value);
	}

	public String createAvatarStr(boolean replace, int slot, String value) {
		return joinSlots(avatarIndexes, replace, slot, value);
	}

	/** As createNumberStr, with every nickname Base64-encoded as the app sends nicknames. */
	public String createNickNameStr(boolean replace, int slot, String value) {
		String[] encoded = new String[CONTACT_COUNT];
		for (int i = 0; i < CONTACT_COUNT; i++) {
			encoded[i] = encodeNickName(nickNames[i]);
		}
		// value must not be null even when replace is false, since encodeNickName calls length()
		// on it; an empty value stays empty rather than being encoded.
		return joinSlots(encoded, replace, slot, encodeNickName(value));
	}

	private static String encodeNickName(String nickName) {
		return nickName.length() > 0 ? TorneNexTool.getBase64(nickName) : "";
	}

	private static String joinSlots(String[] slots, boolean replace, int slot, String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < slots.length; i++) {
			// slot is 1-based; a slot outside 1..16 replaces nothing.
			sb.append((replace && i == slot - 1) ? value : slots[i]).append(',');
		}
		return sb.toString();
	}

	// -------------------------------- settings --------------------------------

	/**
	 * Reads the watch settings: "I" report interval (s), "PK" power key disabled (&gt;0), "SST"
	 * class time, "SAT" alarm, "SPT" timed power on/off, "WO" watch-off alarm, "MV"/"CV" media and
	 * call volume, "CA"/"MA" call and message alert, "SDF" shield friendship and "V" the firmware
	 * as "&lt;type&gt;-&lt;version&gt;". Keys that are missing keep their value.
	 */
	public void decomposeSettingJson(Context context, JSONObject json) {
		reportInterval = json.optInt("I", reportInterval);
		// PK is read only when present, because optInt would turn a missing key into 0 and clear
		// the flag.
		if (json.has("PK")) {
			disablePowerOff = json.optInt("PK") > 0;
		}
		classDisableTime = json.optString("SST", classDisableTime);
		alarmTime = json.optString("SAT", alarmTime);
		timingPowerOff = json.optString("SPT", timingPowerOff);
		watchOff = json.optInt("WO", watchOff);
		mediaVolume = json.optInt("MV", mediaVolume);
		callingVolume = json.optInt("CV", callingVolume);
		calter = json.optInt("CA", calter);
		malter = json.optInt("MA", malter);
		shieldFriendship = json.optInt("SDF", shieldFriendship);
		versionStr = json.optString("V", versionStr);
	}

	public void decomposeFenceJson(Context context, JSONObject json) {
		fencesList.addFenceWithJson(json, context);
	}

	public void decomposeFriendJson(Context context, JSONArray array) {
		friends = array;
	}

	/** The watch's friends as last fetched, each {"I":id,"N":nickname (Base64),"PN":phone}. */
	public JSONArray getFriends() {
		return friends;
	}

	/** Replaces the call log with the entries under "CR". */
	public void decomposeCallRecordsJson(Context context, JSONObject json) {
		// A new list each time, so a list already handed out by getCallRecords is left unchanged;
		// a missing "CR" leaves the log empty.
		callRecords = new ArrayList<CallRecord>();
		JSONArray array = json.optJSONArray("CR");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				// Entries that are not JSON objects are skipped.
				if (item != null) {
					callRecords.add(new CallRecord(item.optString("N"), item.optString("T"),
							item.optInt("Y"), item.optInt("D")));
				}
			}
		}
	}

	// -------------------------------- waypoints and motions --------------------------------

	public void insertWaypoints(String date, ArrayList<MapPoint> points) {
		// Stores the caller's list itself, so later changes by the caller show here.
		waypoints.put(date, points);
	}

	/** The points cached for the day, or null. */
	public ArrayList<MapPoint> fetchWaypoints(String date) {
		return waypoints.get(date);
	}

	/** Today's motions as stored in the database; an empty day when none are. */
	public MotionsData.MotionsGroup getmMotionGroup() {
		// Queries the database on every call; nothing is cached in this object.
		JSONObject json = DataBaseAdapter.GetDBAdapter(context).GetMotionsJSON(imei, Utils.getNowDate());
		return json != null ? new MotionsData.MotionsGroup(json) : new MotionsData.MotionsGroup();
	}

	/** The stored days among the last seven (today included), oldest first. */
	public ArrayList<MotionsData.MotionsGroup> getMotionGroupOneWeekArray() {
		ArrayList<MotionsData.MotionsGroup> week = new ArrayList<MotionsData.MotionsGroup>();
		Calendar day = Calendar.getInstance();
		// Starts six days back, so the loop of seven ends on today.
		day.add(Calendar.DAY_OF_MONTH, -6);
		for (int i = 0; i < 7; i++) {
			JSONObject json = DataBaseAdapter.GetDBAdapter(context).GetMotionsJSON(imei,
					Utils.sdf_yMd.format(day.getTime()));
			// Days without stored data are skipped, so the list can hold fewer than seven entries
			// and an index does not stand for a fixed day.
			if (json != null) {
				week.add(new MotionsData.MotionsGroup(json));
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return week;
	}

	public int getStepTargetValue() {
		// Reads today's row from the database on each call.
		return getmMotionGroup().getStepsList().getStepTargetValue();
	}

	// -------------------------------- avatar --------------------------------

	/** Base64 JPEG, or null when the watch has none yet. */
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public Bitmap getAvatarBitmap() {
		Bitmap bitmap = Util.stringtoBitmap(avatar);
		// Whenever Util.stringtoBitmap returns null, the default drawable is shown instead.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default);
		}
		return bitmap;
	}

	/**
	 * Fetches the image at url in the background, keeps it as the avatar and then broadcasts
	 * "tracker.action.changeavatar".
	 */
	public void setAvatarImage(final String url) {
		// The avatar field is written from this background thread, and the broadcast tells
		// listeners to read it again.
		new Thread() {
			@Override
			public void run() {
				try {
					// The address goes through ServerAddress, so the server setting redirects
					// avatar downloads too.
					InputStream input = new URL(ServerAddress.resolve(url)).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					// An image that does not decode keeps the old avatar and sends no broadcast.
					if (bitmap != null) {
						avatar = Util.bitmaptoString(bitmap);
						context.sendBroadcast(new Intent("tracker.action.changeavatar"));
					}
				} catch (Exception e) {
					// Any failure is only logged, and the old avatar stays.
					TrackerLog.e(TrackerLog.getFileLineMethod(), "avatar download failed: " + url);
				}
			}
		}.start();
	}

	// -------------------------------- plain fields --------------------------------

	public String getImei() {
		return imei;
	}

	public int getIndex() {
		return index;
	}

	public int getRoleIndex() {
		return roleIndex;
	}

	public BuddyRole getRole() {
		// Looked up from roleIndex on every call.
		return BuddyRole.getRole(roleIndex);
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		// The next decomposeJson overwrites this, since it recomputes admin from "AD".
		this.admin = admin;
	}

	public void setOnlineState(boolean online) {
		this.online = online;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getQuickNumber() {
		return quickNumber;
	}

	public void setQuickNumber(String quickNumber) {
		this.quickNumber = quickNumber;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

	/** 1 boy, 2 girl. */
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/** Centimetres; 0 when unset. */
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** Kilograms; 0 when unset. */
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setLocationPoint(LocationPoint locationPoint) {
		lastLocationPoint = locationPoint;
	}

	public FenceList getFencesList() {
		return fencesList;
	}

	public MastersList getMastersList() {
		return mastersList;
	}

	public void setFamilyItems(ArrayList<FamilyItem> familyItems) {
		this.familyItems = familyItems;
	}

	public ArrayList<CallRecord> getCallRecords() {
		return callRecords;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public int getReportInterval() {
		return reportInterval;
	}

	public void setReportInterval(int reportInterval) {
		this.reportInterval = reportInterval;
	}

	public void setRenewConfig(int renewConfig) {
		this.renewConfig = renewConfig;
	}

	public boolean isDisablePowerOff() {
		return disablePowerOff;
	}

	public void setDisablePowerOff(boolean disablePowerOff) {
		this.disablePowerOff = disablePowerOff;
	}

	public String getClassDisableTime() {
		return classDisableTime;
	}

	public void setClassDisableTime(String classDisableTime) {
		this.classDisableTime = classDisableTime;
	}

	public String getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getTimingPowerOff() {
		return timingPowerOff;
	}

	public void setTimingPowerOff(String timingPowerOff) {
		this.timingPowerOff = timingPowerOff;
	}

	public int getWatchOff() {
		return watchOff;
	}

	public void setWatchOff(int watchOff) {
		this.watchOff = watchOff;
	}

	public int getMediaVolume() {
		return mediaVolume;
	}

	public void setMediaVolume(int mediaVolume) {
		this.mediaVolume = mediaVolume;
	}

	public int getCallingVolume() {
		return callingVolume;
	}

	public void setCallingVolume(int callingVolume) {
		this.callingVolume = callingVolume;
	}

	public int getCalter() {
		return calter;
	}

	public void setCalter(int calter) {
		this.calter = calter;
	}

	public int getMalter() {
		return malter;
	}

	public void setMalter(int malter) {
		this.malter = malter;
	}

	public int getShieldFriendship() {
		return shieldFriendship;
	}

	public void setShieldFriendship(int shieldFriendship) {
		this.shieldFriendship = shieldFriendship;
	}

	public String getVersionStr() {
		return versionStr;
	}
}
