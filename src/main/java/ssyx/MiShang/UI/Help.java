/*
 * Static help screen that shows the help layout and makes the guid view act as the back button.
 */
package ssyx.MiShang.UI;

import ssyx.MiShang.R;
import ssyx.MiShang.model.BaseActivity;

public class Help extends BaseActivity {
	@Override
	public void setContent() {
		setContentView(R.layout.help);
	}

	@Override
	public void passData() {

	}

	@Override
	public void findViews() {

	}
	
	@Override
	public void setListeners() {
		setBackButton(R.id.guid);
	}
	@Override
	public void init() {

	}
}
