// Stand-in for the UMeng feedback SDK (no registry serves it): logs what it is handed.
package com.feedback;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
	private static final String TAG = "UMFeedbackService";

	public static void openUmengFeedbackSDK(Context context) {
		Log.i(TAG, "feedback opened from " + context.getClass().getSimpleName());
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		Log.i(TAG, "reply notification " + type);
	}
}
