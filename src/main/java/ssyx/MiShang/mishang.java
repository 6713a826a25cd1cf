/*
 * Holds application-wide state shared across activities: slots for a list, a map, a bitmap, the
 * user id and the avatar, user info keyed by UserInfo, and a string-keyed temporary store. Setters
 * keep the object they are given, and getters return it. The two maps are created in onCreate, so
 * the user info and temporary store methods need that to have run.
 */
package ssyx.MiShang;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ssyx.MiShang.common.UserInfo;
import ssyx.MiShang.util.Verify;

public class mishang extends Application {
	private ArrayList<Map<String, Object>> tempList;
	private Map<?, ?> tempMap;
	private Bitmap tempImage, avatar;
	private String userId;
	private Map<UserInfo,String> userMap;
	private Map<String,Object> tempStoreMap;
	
	@Override
	public void onCreate() {
		super.onCreate();
		tempStoreMap=new HashMap<String,Object>();
		userMap=new HashMap<UserInfo,String>();
	}
	
	public void setList(ArrayList<Map<String, Object>> list) {
		tempList = list;
	}
	
	public ArrayList<Map<String, Object>> getList() {
		return tempList;
	}

	public void setMap(Map<?, ?> map) {
		tempMap = map;
	}

	public Map<?, ?> getMap() {
		return tempMap;
	}
	public void setBitmap(Bitmap bmp) {
		tempImage = bmp;
	}

	public Bitmap getBitmap() {
		return tempImage;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getMSUserId() {
		return userId;
	}
	
	public void setUserMap(Map<UserInfo,String> map){
		// A null map is rejected so that the user info methods never dereference null.
		if(map==null) throw new IllegalStateException("can not use null as temporary storage");
		userMap=map;
	}
	
	public Map<UserInfo,String> getUserMap(){
		return userMap;
	}
	
	public void setUserInfo(UserInfo key,String value){
		userMap.put(key, value);
	}
	
	public String getUserInfo(UserInfo key){
		// Returns null both when the key is missing and when it maps to null.
		return userMap.containsKey(key)?userMap.get(key):null;
	}
	
	public String getUserInfo(UserInfo key,String defaultVal){
		// Falls back to defaultVal when the key is missing or Verify.isEmptyString flags the
		// stored value.
		return userMap.containsKey(key)&&!Verify.isEmptyString(userMap.get(key))?userMap.get(key):defaultVal;
	}
	
	public void setAvatar(Bitmap bmp){
		avatar=bmp;
	}
	
	public Bitmap getAvatar(){
		return avatar;
	}
	
	public void setTempValue(String key,Object obj){
		tempStoreMap.put(key, obj);
	}
	
	public Object getTempValue(String key){
		return tempStoreMap.get(key);
	}
	
	public Object getTempValue(String key,Object def){
		// Unlike the one-argument form, this returns def for a missing key or a stored null.
		return tempStoreMap.containsKey(key)&&tempStoreMap.get(key)!=null?tempStoreMap.get(key):def;
	}
}
