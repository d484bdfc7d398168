/*
 * Static helpers shared across the app; most read the active user and its active buddy through
 * fetchActiveQQ and return "", false or a default image when there is none. Several static caches
 * (security questions, avatar and nickname tables, server error messages) are built on first use
 * and then reused, and questionMap holds one security answer per buddy IMEI. Server JSON error
 * arrays under "e" are turned into codes or messages, and getErrorStr also broadcasts
 * token-failure intents and clears the stored answer. The rest are self-contained helpers for
 * UTF-16/Base64 names, bitmaps, click throttling and string checks.
 */
package com.tornenex.tracker.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Base64;

import com.tornenex.PublicVersionTracker.R;
import com.tornenex.tracker.datastorage.Buddy;
import com.tornenex.tracker.datastorage.QQConnect;
import com.tornenex.tracker.datastorage.QQConnectList;
import com.tornenex.tracker.model.Question;
import com.tornenex.tracker.utils.TrackerLog;
import com.tornenex.tracker.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorneNexTool {
	public static List<String> list = null;
	/**
	 * Security answers keyed by buddy IMEI; created on the first addQuestionAnswer and dropped as
	 * a whole by clearQuestionMap.
	 */
	public static Map<String,String> questionMap = null;
	public static List<Question> questionList = null;
	public static Map<Integer,String> nickNameMap = null;
	public static Map<Integer,Integer> avatarMap = null;
	/**
	 * Filled once, on the first getErrorStr call, with strings from that call's context; a later
	 * context never rebuilds it.
	 */
	public static Map<Integer,String> errerMap = null;
	
	
	/**
	 * The text stored for error 236 is this code itself, not a localized message.
	 */
	public static String TOKEN_ERROR = "236";
	
	/**
	 * Time in milliseconds of the last click that isFastDoubleClick accepted; starts at 0, so the
	 * first click is always accepted.
	 */
	public static long lastClickTime = 0;
	
	/**
	 * Only list and questionList are reset, so the next getQuestion rebuilds its texts; the
	 * answer, avatar, nickname and error maps stay.
	 */
	public static void clear(){
		list = null;
		questionList = null;
	}
	
	/**
	 * A null context gives "", so caches built with a null context hold empty strings until they
	 * are rebuilt.
	 */
	public static String getStringFromR(Context context, int suerid) {
		if(context == null) {
			return "";
		} else {
			return context.getResources().getString(suerid);
		}
	}
	/**
	 * Returns str unchanged.
	 */
	public static String stringDecryptRSA(String str){
		return str;
	}
	public static void clearQuestionMap(){
		
		questionMap = null;
	}
	public static void addQuestionAnswer(String answer){
		// Does nothing when there is no valid active user or no active buddy, or when the buddy's
		// IMEI is ""; otherwise any earlier answer for that IMEI is replaced.
		if(TorneNexTool.fetchActiveQQ()==null ||TorneNexTool.fetchActiveQQ().getActiveBuddy()==null){
			return;
		}
		String id = TorneNexTool.fetchActiveQQ().getActiveBuddy().getImei();
		if("".equals(id)){
			return;
		}
		if(questionMap==null){
			questionMap = new HashMap<String,String>();
		}
		questionMap.put(id , answer);
	}
	/**
	 * Returns "" when there is no active buddy, the IMEI is "" or the map does not exist yet, but
	 * null when the map exists and has no entry for this IMEI.
	 */
	public static String getCurrentAnswer(){
		if(TorneNexTool.fetchActiveQQ()==null ||TorneNexTool.fetchActiveQQ().getActiveBuddy()==null){
			return "";
		}
		String id = TorneNexTool.fetchActiveQQ().getActiveBuddy().getImei();
		if("".equals(id)){
			return "";
		}
		if(questionMap!=null){
		return  questionMap.get(id);
		}
		return "";
	}
	//当多次回答问题不正确时清除这个
	public static void clearImeiAnswer(){
		// Overwrites the answer with "" instead of removing it, so hasAnswer reports false; does
		// nothing if no answer was ever added.
		if(TorneNexTool.fetchActiveQQ()==null ||TorneNexTool.fetchActiveQQ().getActiveBuddy()==null){
			return;
		}
		String id = TorneNexTool.fetchActiveQQ().getActiveBuddy().getImei();
		if("".equals(id)){
			return;
		}
		if(questionMap!=null){
			 questionMap.put( id,"");
		}
	}
	public static boolean hasAnswer(){
		// Covers all three empty cases of getCurrentAnswer: no map, an entry of "", and null for
		// an IMEI with no entry.
		if(questionMap==null || "".equals(getCurrentAnswer())||getCurrentAnswer()==null ){
			return false;
		}else{
			return true;
		}
		
	}
	public static String getCurrentImei(){
		if(TorneNexTool.fetchActiveQQ() != null  && TorneNexTool.fetchActiveQQ().getActiveBuddy()!=null){
			return TorneNexTool.fetchActiveQQ().getActiveBuddy().getImei();
		}
		return "";
	}
	/**
	 * The user ID belongs to the active user, yet a valid user with no active buddy still yields
	 * "".
	 */
	public static String getUserId() {
		if(TorneNexTool.fetchActiveQQ() != null  && TorneNexTool.fetchActiveQQ().getActiveBuddy()!=null){
			return TorneNexTool.fetchActiveQQ().getUserID();
		}
		return "";
	}
	public static String getNicName() {
		if(TorneNexTool.fetchActiveQQ() != null  && TorneNexTool.fetchActiveQQ().getActiveBuddy()!=null){
			return TorneNexTool.fetchActiveQQ().getActiveBuddy().getNickName();
		}
		return "";
	}
	public static boolean isAdmin() {
		if(TorneNexTool.fetchActiveQQ() != null  && TorneNexTool.fetchActiveQQ().getActiveBuddy()!=null){
			return TorneNexTool.fetchActiveQQ().getActiveBuddy().isAdmin();
		}
		return false;
	}
	/**
	 * With an active buddy, its avatar string is passed to Util.stringtoBitmap; without one, the
	 * bundled default avatar is decoded.
	 */
	public static Bitmap getBubbyAvatar(Context context){
		if(TorneNexTool.fetchActiveQQ() != null  && TorneNexTool.fetchActiveQQ().getActiveBuddy()!=null){
			return Util.stringtoBitmap(TorneNexTool.fetchActiveQQ().getActiveBuddy().getAvatar());
			
		}else{
		   return BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_default);
		}
	}
	public static Bitmap getRoleAvatar(Context context){
		Bitmap bitmap = null;
        // Role indexes are 1-based here: role 1 gives contact_avatar1 and role 6 gives
        // contact_avatar6, while getAvatarId maps key 0 to contact_avatar1.
        int[] avatarId = new int[]{ R.drawable.contact_avatar1, R.drawable.contact_avatar2,
        		 R.drawable.contact_avatar3, R.drawable.contact_avatar4,R.drawable.contact_avatar5,R.drawable.contact_avatar6};
		if(TorneNexTool.fetchActiveQQ() != null  && TorneNexTool.fetchActiveQQ().getActiveBuddy()!=null){
			int role = TorneNexTool.fetchActiveQQ().getActiveBuddy().getRoleIndex();
			// Any role outside 1 to 6, e.g. 0 or 7, falls back to 1 so that avatarId[role-1] stays
			// in bounds.
			if(role < 1 || role >6){//默认为爸爸
				role = 1;
			}
			bitmap = BitmapFactory.decodeResource(context.getResources(), avatarId[role-1]);
		}else{
			bitmap = BitmapFactory.decodeResource(context.getResources(), avatarId[0]);
		}
		return bitmap;
	}
	public static List<Question> getQuestion(Context context){
		// Built once with ids 1 to 6; the texts are resolved with the context of the first call,
		// and they are all "" if that context was null.
		if(questionList == null){
			questionList = new ArrayList<Question>();
			questionList.add(new Question(1, getStringFromR(context, R.string.password_protector_content_1_string)));
			questionList.add(new Question(2, getStringFromR(context, R.string.password_protector_content_2_string)));
			questionList.add(new Question(3, getStringFromR(context, R.string.password_protector_content_3_string)));
			questionList.add(new Question(4, getStringFromR(context, R.string.password_protector_content_4_string)));
			questionList.add(new Question(5, getStringFromR(context, R.string.password_protector_content_5_string)));
			questionList.add(new Question(6, getStringFromR(context, R.string.password_protector_content_6_string)));
		}
		return questionList;
	}
	/**
	 * Keys 0 to 11 give contact_avatar1 to contact_avatar12; any other key, e.g. 12 or -1, gives
	 * contact_avatar7, the same as key 6.
	 */
	public static int getAvatarId(int key){
		int avatarId = R.drawable.contact_avatar7;
		if(avatarMap == null){
			avatarMap = new HashMap<Integer, Integer>();
			avatarMap.put(0, R.drawable.contact_avatar1);//爸爸
			avatarMap.put(1, R.drawable.contact_avatar2);//妈妈
			avatarMap.put(2, R.drawable.contact_avatar3);//爷爷
			avatarMap.put(3, R.drawable.contact_avatar4);//奶奶
			avatarMap.put(4, R.drawable.contact_avatar5);//姥爷
			avatarMap.put(5, R.drawable.contact_avatar6);//姥姥
			avatarMap.put(6, R.drawable.contact_avatar7);//默认
			avatarMap.put(7, R.drawable.contact_avatar8);
			avatarMap.put(8, R.drawable.contact_avatar9);
			avatarMap.put(9, R.drawable.contact_avatar10);
			avatarMap.put(10, R.drawable.contact_avatar11);
			avatarMap.put(11, R.drawable.contact_avatar12);
		}

		if(avatarMap.get(key)!=null){
			avatarId = avatarMap.get(key);
		}
		return avatarId;
	}
	/**
	 * Keys 0 to 15 have names; any other key returns null, so callers must handle a null name.
	 */
	public static String getContactNickName(int key){
		if(nickNameMap == null){
			nickNameMap = new HashMap<Integer, String>();
			nickNameMap.put(0, "爸爸");//爸爸
			nickNameMap.put(1, "妈妈");//妈妈
			nickNameMap.put(2, "爷爷");//爷爷
			nickNameMap.put(3, "奶奶");//奶奶
			nickNameMap.put(4, "姥爷");//姥爷
			nickNameMap.put(5, "姥姥");//姥姥
			nickNameMap.put(6, "哥哥");
			nickNameMap.put(7, "姐姐");
			nickNameMap.put(8, "弟弟");
			nickNameMap.put(9, "妹妹");
			nickNameMap.put(10, "叔叔");
			nickNameMap.put(11, "阿姨");
			nickNameMap.put(12, "好友1");
			nickNameMap.put(13, "好友2");
			nickNameMap.put(14, "好友3");
			nickNameMap.put(15, "好友4");
		}
		return  nickNameMap.get(key);
	}
	/**string转为JSON以字典的形式*/
	public static JSONObject string2JSON(String jsonStr){
		JSONObject jsonObj = null;
		try {
			if(jsonStr!=null&&jsonStr.length() > 0){
				jsonObj = new JSONObject(jsonStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	/**
	 * Returns null when jsonObj is null or when keyName is missing or does not hold an array.
	 */
	public static JSONArray checkDataLocalityJSONIsValidAndGetArray(
			JSONObject jsonObj , String keyName){
		TrackerLog.println(TrackerLog.getFileLineMethod(), "********");
		JSONArray jsonArray = null;
		if(jsonObj == null){
			TrackerLog.println(TrackerLog.getFileLineMethod(), "json is null!");
			return jsonArray;
		}
		try {
			jsonArray = jsonObj.getJSONArray(keyName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
	/**
	 * Codes 228 to 255 have entries; any other code returns null. Codes 230, 234, 235 and 236 map
	 * to their own digits, not to a message.
	 */
	public static String getErrorStr(int key,Context context){
		if(errerMap == null){
			errerMap = new HashMap<Integer, String>();
			errerMap.put(228, getStringFromR(context, R.string.error_sms_verification_code_prompt_string));
			errerMap.put(229, getStringFromR(context, R.string.error229));

			errerMap.put(230, "230");
			errerMap.put(231, getStringFromR(context, R.string.error_delete_family_member_without_subscribe_prompt_string));
			errerMap.put(232, getStringFromR(context, R.string.error_add_family_member_list_is_full_prompt_string));
			errerMap.put(233, getStringFromR(context, R.string.error_subscribe_same_role_prompt_string));
			errerMap.put(234, "234");
			errerMap.put(235, "235");
			errerMap.put(236, TOKEN_ERROR);
			errerMap.put(237, getStringFromR(context, R.string.error_unregister_prompt_string));
			errerMap.put(238, getStringFromR(context, R.string.error238));
			errerMap.put(239, getStringFromR(context, R.string.error_user_password_prompt_string));
			errerMap.put(240, getStringFromR(context, R.string.error240));
			errerMap.put(241, getStringFromR(context, R.string.error_request_sms_verification_code_prompt_string));
			errerMap.put(242, getStringFromR(context, R.string.error242));
			errerMap.put(243, getStringFromR(context, R.string.error243));
			errerMap.put(244, getStringFromR(context, R.string.error_has_register_prompt_string));
			errerMap.put(245, getStringFromR(context, R.string.error245));
			errerMap.put(246, getStringFromR(context, R.string.error246));
			errerMap.put(247, getStringFromR(context, R.string.error247));
			errerMap.put(248, getStringFromR(context, R.string.error248));
			errerMap.put(249, getStringFromR(context, R.string.error_admin_password_or_password_protection_prompt_string));
			errerMap.put(250, getStringFromR(context, R.string.error250));
			errerMap.put(251, getStringFromR(context, R.string.error251));
			errerMap.put(252, getStringFromR(context, R.string.error252));
			errerMap.put(253, getStringFromR(context, R.string.error253));
			errerMap.put(254, getStringFromR(context, R.string.error254));
			errerMap.put(255, getStringFromR(context, R.string.error255));

		}
		//token失效 重新登录
		if(250 == key){
			Intent intent= new  Intent ("tokenerrorleft");
			context.sendBroadcast(intent);
		}
		if(236==key){
			Intent intent= new  Intent ("tokenErrorAction"); 
			context.sendBroadcast(intent);
		}
		if(229==key ||249 ==key){
			clearImeiAnswer();
		}
		return errerMap.get(key);
	}
	/**
	 * 判断服务器是否有报错
	 * @param json
	 * @return
	 */
	public static String dataIsError(JSONObject json,Context context){
		// json must not be null. Returns "" when there is no "e" key or it cannot be read as an
		// array; when getErrorStr has no text, e.g. for code 300, it returns "ErrorCode: 300".
		String errorInfo = "";
		if(json.has("e")){
			try {
				JSONArray errorArray = json.getJSONArray("e");
				if(errorArray != null && errorArray.length() > 0){
					int error = errorArray.getInt(0);
					// Going through getErrorStr means codes 229, 236, 249 and 250 also trigger its
					// broadcasts or clear the stored answer.
					errorInfo = getErrorStr(error,context);
					if( errorInfo != null && !"".equals(errorInfo)){
						return errorInfo;
					}
					return "ErrorCode: " + error ;
				}else{
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"has no error code");
					return "has no error code";
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return errorInfo;
	}
	public static int GetHttpJsonErrorCode(JSONObject json,Context context){
		// 0 is also returned for a null json, a missing or empty "e" array, or a parse error. The
		// context is not used and getErrorStr is not called, so no broadcasts are sent.
		int error = 0;//没有错误也报0
		if(json==null){
			return error;
		}
		if(json.has("e")){
			try {
				JSONArray errorArray = json.getJSONArray("e");
				if(errorArray != null && errorArray.length() > 0){
					error = errorArray.getInt(0);
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"errorCode = " + error);
				}else{
					TrackerLog.println(TrackerLog.getFileLineMethod(),
							"has no error code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return error;
	}
	
	/**
	 * 判断str字符串是不是全数字
	 * 是则返回true
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str){ 
	       // The * allows zero digits, so "" counts as numeric; a null str throws.
	       Pattern pattern = Pattern.compile("[0-9]*"); 
	       return pattern.matcher(str).matches();    
	 } 
	
	public static QQConnect fetchActiveQQ() {
		// An existing user whose isValid is false is treated as absent, which is why every
		// active-buddy helper above falls back to its default.
		QQConnect qq = QQConnectList.getInstance().activedUser;
		if (qq == null || !qq.isValid()) {
			qq = null;
		}
		return qq;
	}

    public static Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();

        // RGB_565 uses 2 bytes per pixel and has no alpha channel, half the memory of ARGB_8888.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);

        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        // The stream is closed after decoding; a close failure is only printed and the bitmap is
        // still returned.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
	public static Buddy getActiveBuddy(){
		// Unlike fetchActiveQQ this skips the isValid check, so it can return the buddy of a user
		// the other helpers treat as absent.
		QQConnect active = QQConnectList.getInstance().activedUser;
		if (active == null){
			return null;
		}
		return active.getActiveBuddy();
	}
	public static String getBase64(String value){
		byte[] test ;
		String str = "";
		try {
			// Java's "UTF-16" encoder writes big-endian bytes after a two-byte byte-order mark; ""
			// encodes to no bytes, so the length check returns "".
			test = value.getBytes("UTF-16");
			if(test.length < 2){
				return str;
			}

			// Dropping the mark leaves only the code units, e.g. "A" encodes to FE FF 00 41,
			// becomes 00 41, and Base64 gives "AEE=".
			byte[] test2 = new byte[test.length -2];//去掉编码标识

			System.arraycopy(test, 2, test2, 0, test2.length);

			str = Base64.encodeToString(test2, Base64.NO_WRAP);

		} catch (UnsupportedEncodingException e) {
		}
		return str;

	}
	public static String getdecodeBase64(String name) {
		String name_utf16 = "";
		
		// Only "" is short-cut; malformed Base64 raises IllegalArgumentException, which is
		// swallowed, so the result is also "".
		if("".equals(name)){
			
			return name_utf16;
		}
		
		try {
		
			byte[] barray = Base64.decode(name, Base64.NO_WRAP);
			
			byte[] pre_bs = new byte[barray.length+2];
			
			System.arraycopy(barray, 0, pre_bs, 2, barray.length);
			
			// The prefixed FF FE mark makes the bytes decode as little-endian UTF-16, e.g. decoded
			// bytes 41 00 give "A".
			pre_bs[0] = (byte)0xff;
			pre_bs[1] = (byte)0xfe;

			name_utf16 = new String(pre_bs, "utf-16");
			
			} catch (IllegalArgumentException e) {
			} catch (UnsupportedEncodingException e) {
			
			}
		
			return name_utf16;
		}
	/**
	 * Draws the source through a zero-saturation colour matrix onto a new ARGB_8888 bitmap of the
	 * same size; the source bitmap is not changed.
	 */
	public static final Bitmap grey(Bitmap bitmap) {
		int width, height;
		height = bitmap.getHeight();
		width = bitmap.getWidth();
		Bitmap faceIconGreyBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(faceIconGreyBitmap);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter( colorMatrix);
		paint.setColorFilter(colorMatrixFilter);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return faceIconGreyBitmap;
	}
	
	/**
	 * 判断连续两次点击事件时间间隔
	 * @return
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// A click less than 600 ms after the last accepted click is rejected and does not move
		// lastClickTime, e.g. clicks at t, t+400 and t+700 give false, true, false. A gap of 0, a
		// click in the same millisecond, is accepted.
		if (0 < timeD && timeD < 600) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 检测字符传是否为空字符串
	 * @param value
	 * @return
	 */
	public static boolean isEmpty(String value) {
		// Only space, tab, CR and LF count as blank; any other character, such as a form feed or a
		// non-breaking space, makes the string non-empty.
		if (value == null || "".equals(value)) {
			return true;
		}
		boolean isWhitespace = true;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				isWhitespace = false;
			}
		}
		return isWhitespace;
	}

}
