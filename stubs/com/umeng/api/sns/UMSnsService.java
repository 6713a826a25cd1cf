// Stand-in for the UMeng sign-in and share SDK (no registry serves it, and its services can't be
// reached): sign-in completes at once with a uid for the platform, and what is shared or posted is
// kept in `sent` for a test to read.
package com.umeng.api.sns;

import android.content.Context;
import android.os.Bundle;

import com.umeng.api.exp.UMSNSException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UMSnsService {
	public enum SHARE_TO {
		SINA, RENR, TENC
	}

	public interface OauthCallbackListener {
		void onComplete(Bundle value, SHARE_TO platform);

		void onError(UMSNSException e, SHARE_TO platform);
	}

	/** What was posted, one "PLATFORM: text" entry each. */
	public static final List<String> sent = new ArrayList<String>();

	private static void oauth(Context context, OauthCallbackListener listener, SHARE_TO platform) {
		Bundle value = new Bundle();
		value.putString("uid", platform.name().toLowerCase() + "_" + context.getPackageName().hashCode());
		listener.onComplete(value, platform);
	}

	public static void oauthSina(Context context, OauthCallbackListener listener) {
		oauth(context, listener, SHARE_TO.SINA);
	}

	public static void oauthRenr(Context context, OauthCallbackListener listener) {
		oauth(context, listener, SHARE_TO.RENR);
	}

	public static void oauthTenc(Context context, OauthCallbackListener listener) {
		oauth(context, listener, SHARE_TO.TENC);
	}

	public static void update(Context context, SHARE_TO platform, String status)
			throws UMSNSException {
		sent.add(platform + ": " + status);
	}

	public static void shareToSina(Context context, Map<String, String> params, Object listener) {
		sent.add(SHARE_TO.SINA + ": " + params);
	}

	public static void shareToRenr(Context context, Map<String, String> params, Object listener) {
		sent.add(SHARE_TO.RENR + ": " + params);
	}

	public static void shareToTenc(Context context, Map<String, String> params, Object listener) {
		sent.add(SHARE_TO.TENC + ": " + params);
	}
}
