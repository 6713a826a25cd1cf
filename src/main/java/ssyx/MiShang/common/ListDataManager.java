/*
 * Loads a paged list from the server and keeps every page received so far in mData. makeList
 * passes the request to the inherited doConnect together with a ListTask. The task's resultDeal
 * parses the JSON into rows. It builds the list on the first non-empty page or appends later
 * pages, calling the matching ListDataDealer method.
 */
package ssyx.MiShang.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

import ssyx.MiShang.R;
import ssyx.MiShang.net.BaseConnectManager;
import ssyx.MiShang.util.JSONConvert;
import ssyx.MiShang.util.Verify;

public class ListDataManager extends BaseConnectManager {
	private ArrayList<Map<String, Object>> mData, newData;
	
	public ListDataManager(Context context) {
		super(context);
	}
	
	public void makeList(String url, Map<String, String> post, ListDataDealer dealer) {
		doConnect(url, post, new ListTask(dealer));
	}
	
	private class ListTask implements BaseConnectInfoDealer {
		private ListDataDealer dealer;
		
		public ListTask(ListDataDealer dealer) {
			this.dealer = dealer;
		}
		
		@Override
		public void resultDeal(String resultString) {
			try {
				newData = JSONConvert.getList(resultString);
				if(Verify.isEmptyList(newData)) {
					// Null mData means nothing has loaded yet; an empty but non-null mData gets
					// the no-more-data toast instead.
					if(mData == null) {
						showToast(R.string.empty_build_data);
					} else {
						showToast(R.string.empty_more_data);
					}
				} else {
					if(Verify.isEmptyList(mData)) {
						// mData becomes the same list object passed to build, so later addAll
						// calls also grow the list the dealer received.
						mData = newData;
						dealer.build(mData);
					} else {
						mData.addAll(newData);
						dealer.loadMore(newData);
					}
				}
			} catch (JSONException e) {
				showToast(R.string.json_error_load);
				e.printStackTrace();
			}
		}
		
		@Override
		public void networkError() {
			showToast(R.string.network_error);
		}
		
		@Override
		public void finallyDo() {
			dealer.finallyDo();
		}
	}
	
	public interface ListDataDealer {
		void build(ArrayList<Map<String, Object>> data);
		void loadMore(ArrayList<Map<String, Object>> data);
		void finallyDo();
	}
}
