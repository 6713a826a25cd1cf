/*
 * Wraps one SharedPreferences file named session in private mode, built either from a Context or
 * from preferences the caller supplies. Each store overload opens its own editor and commits at
 * once, so every call is a separate synchronous write whose boolean result is dropped. Each get
 * returns the default when the key is absent.
 */
package ssyx.MiShang.common;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPHelper {
	public static final String NAME = "session";
	public static final int MODE = Context.MODE_PRIVATE;

	private SharedPreferences session;
	
	public SPHelper(Context context) {
		this.session = context.getSharedPreferences(NAME, MODE);
	}
	
	public SPHelper(SharedPreferences sp) {
		this.session = sp;
	}
	
	public void store(String name, String value) {
		this.session.edit().putString(name, value).commit();
	}
	
	public void store(String name, boolean value) {
		this.session.edit().putBoolean(name, value).commit();
	}
	
	public void store(String name, float value) {
		this.session.edit().putFloat(name, value).commit();
	}
	
	public void store(String name, int value) {
		this.session.edit().putInt(name, value).commit();
	}
	
	public void store(String name, long value) {
		this.session.edit().putLong(name, value).commit();
	}
	
	public String get(String key, String defValue) {
		return this.session.getString(key, defValue);
	}
	
	public boolean get(String key, boolean defValue) {
		// As with SharedPreferences, reading a key with a getter of a different type than it was
		// stored with throws ClassCastException.
		return this.session.getBoolean(key, defValue);
	}
	
	public float get(String key, float defValue) {
		return this.session.getFloat(key, defValue);
	}
	
	public int get(String key, int defValue) {
		return this.session.getInt(key, defValue);
	}

	public long get(String key, long defValue) {
		return this.session.getLong(key, defValue);
	}
	
	public void clear() {
		// clear wipes every key in the session file, not just the ones listed in keys.
		this.session.edit().clear().commit();
	}
	
	public void remove(String key) {
		this.session.edit().remove(key).commit();
	}

	/**
	 * These strings are the keys already saved on devices, so changing one, even where it differs
	 * from its constant name, loses the saved value.
	 */
	public static final class keys { // all keys

		public static final String user_avater = "m_user_avatar", 
			user_gender = "m_user_gender", 
			user_name = "m_user_name",
			user_city = "m_user_city", 
			user_signature = "m_user_signature", 
			email = "m_user_email",
			pwd = "m_user_pwd", 
			key = "key", 
			last_wall_paper = "last_wall_paper", 
			last_location = "last_location",
			last_longitude = "loast_longitude",
			last_latitude = "last_latitude",
			auth_signature = "hash",
			last_board = "LastBoardId",
			screen_state = "ScreenState",
			start_guide = "startGuid",
			cache_deal = "AlwaysDelCache",
			syc_to_renr = "syc_to_renr",
			syc_to_sina = "syc_to_sina",
			syc_to_tenc = "syc_to_tenc",
			pub_alert = "publish_alert",
			pub_dialog_alert = "publis_dialog_alert",
			auto_netstate = "auto_netstate",
			cached_board_list = "cached_board_list";
		
	}
}
