/*
 * Base for pages hosted inside a tab: it turns on the indeterminate progress window feature before
 * the subclass sets its content, does not handle keys itself and plays no exit animation.
 */
package ssyx.MiShang.model;

import android.view.KeyEvent;
import android.view.Window;

/**
 * TabSpec子页面基类 对setContent、onKeyDown、exitPendingAnim 的接口进行了修改添加了回调
 *
 */
public abstract class BaseTabSpecActivity extends BaseActivity {

	protected abstract void setTabSpecContent();

	@Override
	public void setContent() {
		// Window features must be requested before content is set, so this runs before
		// setTabSpecContent.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setTabSpecContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void exitPendingAnim() {
	}

}
