/*
 * Makes an activity's setup depend on its input. passData, which BaseActivity.onCreate runs before
 * the plain hooks, calls checkData. Only when checkData returns true does it run findViewsOnTrue,
 * setListenersOnTrue and initOnTrue, in that order. The plain findViews, setListeners and init
 * hooks are left empty, so nothing is set up when the check fails.
 */
package ssyx.MiShang.model;

/**
 * 进入前需要检查input数据的父类
 *
 */
public abstract class BaseDataCheckActivity extends BaseActivity {

	@Override
	public void passData() {
		if (checkData()) {
			findViewsOnTrue();
			setListenersOnTrue();
			initOnTrue();
		}
	}
	
	/**
	 * 检查输入数据是否合法，在passData中自动调用
	 * @return 合法返回true,否则不进一步执行initOnTrue
	 */
	protected abstract boolean checkData();
	
	/**
	 * 仅在checkData返回true自动调用
	 */
	protected abstract void findViewsOnTrue();
	
	/**
	 * 仅在checkData返回true自动调用
	 */
	protected abstract void setListenersOnTrue();
	
	/**
	 * 仅在checkData返回true自动调用
	 */
	protected abstract void initOnTrue();
	
	@Override
	public void findViews() {}
	@Override
	public void setListeners() {}
	@Override
	public void init() {}
}
