/*
 * Shows one user's pins or likes as a PuzzleView grid. passData picks the endpoint from the
 * "operation" extra and picks the user id. init sends that id as the "user_id" post parameter and
 * builds the view. onResume refreshes the view when MyHome's reload flags ask for it.
 */
package ssyx.MiShang.UI;

import android.os.Bundle;

import com.mobclick.android.MobclickAgent;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.model.BaseTabSpecActivity;
import ssyx.MiShang.widget.PuzzleView;

public class PinView extends BaseTabSpecActivity{

	private PuzzleView sv;
	private String pin_url = "user_pins/";
	private String like_url = "user_likes/";
	private int screenWidth;
	private String userId;
	private String operation;
	private String url;
	private boolean loaded = false;
	
	@Override
	protected void setTabSpecContent() {
		setContentView(R.layout.puzzle);
		// The display width is kept for init, which hands it to the PuzzleView as its width spec.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public void passData() {
		Bundle getInfo = getIntent().getExtras();
		userId = getInfo.getString("userId");
		operation = getInfo.getString("operation");
		
		if(operation.equals("pins")) {
			this.url = pin_url;
			MobclickAgent.onEvent(PinView.this,"MyHome_Tab","pins");
		}
		if(operation.equals("likes")) {
			this.url = like_url;
			MobclickAgent.onEvent(PinView.this,"MyHome_Tab","likes");
		}
		// MyHome's likes tab shows the signed-in user, whom an account switch may have changed since
		// MyHome made it; built for that user, it needs no reload in onResume. Another user's
		// profile keeps its user.
		if(getParent() instanceof MyHome) {
			userId = MS.userId;
			MS.isReloadLikes = false;
		}
	}

	@Override
	public void findViews() {
		sv = (PuzzleView)findViewById(R.id.hotpuzzle);
	}

	@Override
	public void setListeners() {}

	@Override
	public void init() {
		sv.setWidthSpec(screenWidth);
		sv.setUrl(url);
		sv.putPostParam("user_id", userId);
		sv.init();
		sv.build();
		// Marks the view as built; onResume refreshes the pins tab only after this.
		loaded = true;
	}
	
	public void onResume() {
		super.onResume();
		// An account switch sets the reload flags for MyHome's tabs; another user's profile leaves them.
		if(!(getParent() instanceof MyHome)) return;
        if(operation.equals("pins") && MS.isReloadPins) {
        	if(loaded) sv.refresh();
        	MS.isReloadPins = false;
        }
        if(operation.equals("likes") && MS.isReloadLikes) {
        	// The user id is sent again before the refresh, so the likes reload for whichever user
        	// MS.userId now holds.
        	sv.putPostParam("user_id", MS.userId);
        	sv.refresh();
        	MS.isReloadLikes = false;
        }
	}
}
