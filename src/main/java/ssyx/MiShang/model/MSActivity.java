/*
 * Common contract for the app's activities: set-up hooks, animated navigation and the ANIM_TYPE
 * extra that carries an animation to the started page.
 */
package ssyx.MiShang.model;

import android.content.Intent;

import ssyx.MiShang.mishang;

/**
 * 页面转换与本地化字符(dialog等)统一接口
 * 
 */

public interface MSActivity {

	public static final String ANIM_TYPE = "anim_type";

	/**
	 * Ordinals 0, 1 and 2 are sent as ANIM_TYPE and read back as exit codes, so reordering the
	 * values changes which animations play.
	 */
	public enum AnimType {
		zoom, slide_ltr, slide_ttb
	}

	public void setContent();

	public void setListeners();

	public void passData();

	public void init();

	public void findViews();

	public mishang getMSApplication();

	public void mfinish();

	public void mStartActivity(Intent intent);

	public void mStartActivity(Intent intent, AnimType anim_type);

	public void mStartActivityForResult(Intent intent, int requestCode);

	public void mStartActivityForResult(Intent intent, int requestCode,
			AnimType anim_type);

	public void exitPendingAnim();

	public void enterPendingAnim(AnimType anim_type);

}
