/*
 * Keeps the last known location (latitude, longitude and address text) in fields, stores it in
 * preferences through SPHelper, and posts it to the server on a background thread. getLocation
 * asks LocationUtil for a cached fix and reverse-geocodes it before saving; getLocationFromLocal
 * restores the fields from preferences instead. The showLocation methods run the slow lookups on
 * worker threads and post the view updates through the handler. getNearBy reads the fields, so one
 * of the fetch methods must run first. A latitude of exactly 0 means "no location" throughout.
 */
package ssyx.MiShang.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.common.SPHelper;
import ssyx.MiShang.common.ToastHandler;
import ssyx.MiShang.common.UserInfo;
import ssyx.MiShang.mishang;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.Verify;

/**
 * 定位辅助类，在本地和网络中缓存定位结果
 */
public class LocationHelper {
	private String addressLine;
	private double latitude, longitude;
	private Context context;
	private LocationUtil locationUtil;
	/**
	 * Bound to the Looper of the thread that builds this helper, so the helper must be built on
	 * the UI thread for the posted view updates to be valid.
	 */
	private Handler handler = new Handler();

	private static final String save_url = "save_location/";// 上传地址
	private static final String clear_url = "clear_location/";// 清除地址
	private static final String fetch_url = "get_nearby/";// 获取附近米商
	
	private SPHelper spHelper;
	/**
	 * 附近米商的定义范围
	 */
	private int range = 100000;

	
	public LocationHelper(Context context) {
		this.context = context;
		locationUtil = new LocationUtil(context);
		spHelper = new SPHelper(context);
	}

	/**
	 * 上传收货信息同步到网络
	 */
	private class UploadLocation extends Thread {
		/**
		 * Filled once in the constructor, so the user id is the value MS.userId held when the
		 * upload was created.
		 */
		Map<String, String> post = new HashMap<String, String>();
		
		public UploadLocation(double latitude, double longitude) {
			this(Double.toString(latitude), Double.toString(longitude));
		}

		public UploadLocation(String lt_str, String ln_str) {
			post.put("latitude", lt_str);
			post.put("longitude", ln_str);
			post.put("user_id", MS.userId);
		}

		@Override
		public void run() {
			try {
				HttpConnect.httpPost(save_url, post);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存收货信息
	 */
	private void saveLocation(double lt, double ln, String addr) {
		// The longitude key "loast_longitude" is used as written here, in getLocationFromLocal and
		// in clearLocationFromLocal; all three must use the same key or the value is lost.
		spHelper.store("last_latitude", Double.toString(lt));
		spHelper.store("loast_longitude", Double.toString(ln));
		spHelper.store("last_location", addr);
		// Runs on its own thread so the caller is not blocked by the network; a failed upload is
		// only printed and is never retried.
		new UploadLocation(lt, ln).start();
	}
	
	/**
	 * 从本地中获取收货信息
	 */
	public boolean getLocationFromLocal() {
		// A missing key falls back to "0.0", which parses to 0 and takes the "no location" branch
		// below.
		latitude = new Double(spHelper.get("last_latitude", "0.0"));
		longitude = new Double(spHelper.get("loast_longitude", "0.0"));
		addressLine = spHelper.get("last_location", "");
		if (latitude == 0) {
			// Removes all three keys together, so a stored address is never left behind without
			// its coordinates.
			clearLocationFromLocal();
			return false;
		}
		return true;
	}
	
	/**
	 * 获取收货信息
	 */
	public boolean getLocation() {
		// Blocks on the geocoder's network call, so callers run this off the UI thread. When there
		// is no fix, the fields keep their previous values and nothing is saved.
		Location location = locationUtil.getLocation();
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			addressLine = locationUtil.getAddress(location);
			saveLocation(latitude, longitude, addressLine);
			return true;
		}
		return false;
	}

	/**
	 * 设置收货信息，并显示
	 */
	public void showLastLocation(TextView tv) {
		tv.setText((Verify.isEmptyString(addressLine) ? context
						.getString(R.string.null_address) : addressLine));
	}

	/**
	 * 获取并显示收货信息
	 */
	public void showLocation(final TextView tv, final LoadingEffect effect) {
		effect.isLoading();
		new Thread() {
			public void run() {
				// The failure toast goes straight through the context cast to ToastHandler;
				// BaseActivity's showToast posts to its own Handler, so calling it from this
				// worker thread works.
				boolean state = getLocation();
				if (state) {
					handler.post(new Runnable() {
						public void run() {
							LocationHelper.this.showLastLocation(tv);
						}
					});
				} else
					((ToastHandler) context).showToast(R.string.locate_fail);
				// Posted after the text update on the same handler, so the loading effect ends
				// only after the address is shown.
				handler.post(new Runnable() {
					public void run() {
						effect.finishLoading();
					}
				});
			}
		}.start();
	}

	/**
	 * 显示收货信息，并在网络上查询小区名
	 */
	public void showLocation(final TextView tv, final double latitude, final double longitude, final LoadingEffect effect) {
		effect.isLoading();
		// Latitude 0 means no location, so loading ends at once and the text view is left
		// unchanged.
		if (latitude == 0)
			effect.finishLoading();
		else
			new Thread() {
				public void run() {
					final String address = locationUtil.getAddress(latitude, longitude, 1);
					// Loading ends as the address, or its absence, is shown; the text comes last, as
					// an effect may write its own there.
					if (address != null)
						handler.post(new Runnable() {
							public void run() {
								effect.finishLoading();
								tv.setText(address);
							}
						});
					else
						handler.post(new Runnable() {
							public void run() {
								effect.finishLoading();
								tv.setText(R.string.null_address);
							}
						});
				}
			}.start();
	}

	/**
	 * 清除定位信息
	 */
	public void clearLocation(TextView tv) {
		// The local keys are cleared synchronously; the server clear runs on a separate thread.
		clearLocation();
		tv.setText(R.string.clear_location);
	}

	public void clearLocation() {
		clearLocationFromLocal();
		clearLocationFromServer();
	}
	
	private void clearLocationFromLocal() {
		spHelper.remove("last_latitude");
		spHelper.remove("loast_longitude");
		spHelper.remove("last_location");
	}
	
	private class ClearLocation extends Thread {
		@Override
		public void run() {
			try {
				// Only the user id is sent, so the server clears that user's location as a whole.
				HttpConnect.httpPost(clear_url, "user_id", MS.userId);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void clearLocationFromServer() {
		new ClearLocation().start();
	}

	/**
	 * 设置米商范围,单位：米
	 * @param range
	 */
	public void setDistanceRange(int range) {
		// Takes effect on the next getNearBy call, which sends it as the "range" field.
		this.range = range;
	}
	
	/**
	 * 从服务器获取附近米商,若未能查到,返回null
	 */
	public ArrayList<Map<String, Object>> getNearBy() {
		// Runs the request on the caller's thread. It returns null when there is no location, when
		// the response is empty (after showing a toast), or when the request or JSON parsing
		// fails.
		if (latitude == 0) return null;
		
		Map<String, String> post = new HashMap<String, String>();
		post.put("user_id", MS.userId);
		post.put("latitude", Double.toString(latitude));
		post.put("longitude", Double.toString(longitude));
		post.put("range", Integer.toString(range));
		// Requires the context to be an Activity whose Application is mishang; the city is sent as
		// "" when the user info has none.
		post.put("city", ((mishang)((Activity)context).getApplication()).getUserInfo(UserInfo.city, ""));
		
		try {
			String result = HttpConnect.httpPost(fetch_url, post);
			if (!Verify.isEmptyString(result))
				return JSONConvert.getList(result);
			else
				((ToastHandler) context).showToast(R.string.network_error);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
