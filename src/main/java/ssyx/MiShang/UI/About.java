/*
 * Shows the about screen by setting the about layout as content and registering the backward view
 * through setBackButton; the other lifecycle hooks do nothing.
 */
package ssyx.MiShang.UI;

import ssyx.MiShang.R;
import ssyx.MiShang.model.BaseActivity;

public class About extends BaseActivity{

	@Override
	public void setContent() {
		setContentView(R.layout.about);
		
	}

	@Override
	public void passData() {
		
	}

	@Override
	public void findViews() {
		
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.backward);
	}
	@Override
	public void init() {
		
	}
}
