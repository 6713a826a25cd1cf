/*
 * Finds the device's location on a worker thread, fetches users near it and shows them in a grid.
 * init creates a LocationHelper and a Handler, then starts a first lookup from the stored
 * location, and the relocate button starts a fresh one. The worker writes mData, then posts
 * message 0 so the grid adapter is built on the Handler's thread, and message 1 to show the
 * location text. The task dialog shown before each lookup is dismissed when the worker ends,
 * whatever the result.
 */
package ssyx.MiShang.UI;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ssyx.MiShang.R;
import ssyx.MiShang.adapter.UserGridAdapter;
import ssyx.MiShang.location.LocationHelper;
import ssyx.MiShang.model.BaseActivity;

public class Nearby extends BaseActivity{

	private GridView gv;
	private LocationHelper locationHelper;
	private ArrayList<Map<String,Object>> mData;
	private UserGridAdapter mAdp;
	private TextView locationTxt;
	private Handler handler;
	private Button clearLocation;
	private Button relocate;
	
	@Override
	public void passData() {}

	@Override
	public void findViews() {
		gv = (GridView)findViewById(R.id.grid);
		locationTxt = (TextView)findViewById(R.id.location_txt);
		relocate = (Button)findViewById(R.id.btn_locate);
		clearLocation = (Button)findViewById(R.id.btn_clear);
	}

	@Override
	public void setListeners() {
		setBackButton(R.id.backward);
		relocate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendLabelEvent("locate");
				getNearby(false);
			}
		});
		clearLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendLabelEvent("clear_location");
				locationHelper.clearLocation(locationTxt);
			}
		});
	}

	@Override
	public void init() {
		locationHelper = new LocationHelper(this);
		// The Handler is bound to the thread that runs init, so the view work in handleMessage
		// happens there and not on the worker.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mAdp = new UserGridAdapter(Nearby.this, mData);
					mAdp.setParent(gv);
					gv.setAdapter(mAdp);
					break;
				case 1:
					locationHelper.showLastLocation(locationTxt);
					break;
				default:
					break;
				}
			}
		};
		getNearby(true);
	}

	
	/**
	 * isfirst picks the source: true reads the stored location, and false asks for a new one.
	 */
	private void getNearby(boolean isfirst) {
		mShowDialog(TASK_DIALOG);
		new GetNearby(isfirst).start();
	}
	
	private class GetNearby extends Thread{
		private boolean isfirst;
		public GetNearby(boolean isfirst) {
			this.isfirst = isfirst;
		}
		@Override
		public void run() {
			boolean state;
			if(isfirst)
				state = locationHelper.getLocationFromLocal();
			else
				state = locationHelper.getLocation();
			// When no location is found, nothing is fetched, and the grid and the location text
			// stay as they were.
			if(state){
				mData = locationHelper.getNearBy();
				if(mData == null)
					showToast(R.string.get_nearby_fail);
				else if((mData.size() == 0))
					showToast(R.string.none_nearby);
				else
					handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(1);
			}
			mDismissDialog(TASK_DIALOG);
		}
	}
	
	@Override
	public boolean prepareProgressDialog(int id) {
		if(id == TASK_DIALOG)
			setProgressDialogMessage(TASK_DIALOG, R.string.locate_task);
		return false;
	}
	
	@Override
	public void setContent() {
		setContentView(R.layout.nearby);	
	}
}
