/*
 * Runs paged keyword searches on the search/ endpoint, keeping a separate page number for each
 * category. Callers set the query and category index, then startSearch spawns a GetSearch thread
 * that posts the parameters. The thread sends START_LOADING, a result message and END_LOADING to a
 * Handler, which calls the optional LoadingEffect and SearchDone. An empty reply or any network or
 * JSON error counts as an empty result and rolls the page back by one.
 */
package ssyx.MiShang.common;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;

public class SearchUtil {

	private int page[], modelIndex;
	private String queryString;
	private HashMap<String, String> post;
	private Handler handler;
	private SearchDone searchDone;
	private LoadingEffect loadingEffect;
	private boolean hasLoadingEffect = false, isResultDeal = false;
	
	private final String url = "search/";
	private final int START_LOADING = 0, END_LOADING = 1, EMPTY_RESULT = 2, NORMAL_RESULT = 3;
	
	public SearchUtil() {
		this(3);
	}
	
	public SearchUtil(int category) {
		page = new int[category];
		for(int i = 0; i < category; i ++) {
			page[i] = 1;
		}
		post = new HashMap<String, String>();
		// The key field is only set if a user id exists when this object is built.
		if(MS.userId != null) {
			post.put("key", MS.userId);
		}

		// The no-argument Handler binds to the Looper of the constructing thread, so SearchUtil
		// must be built on a thread that has one, and the callbacks run there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case START_LOADING:
					if(hasLoadingEffect) {
						loadingEffect.isLoading();
					}
					break;

				case END_LOADING:
					if(hasLoadingEffect) {
						loadingEffect.finishLoading();
					}
					break;
				case EMPTY_RESULT:
					pageDecr();// 恢复页码
					if(isResultDeal) {
						searchDone.emptyResult();
					}
					break;
				case NORMAL_RESULT:
					if(isResultDeal) {
						// Each result carries its own data and counts, so overlapping searches
						// deliver each page once.
						String[] found = (String[]) msg.obj;
						searchDone.normalResult(found[0], found[1]);
					}
					break;
				}
			};
		};
	}
	
	public void setQueryString(String qstr) {
		queryString = qstr;
		post.put("q", queryString);
	}

	/**
	 * index must lie between 0 and category minus 1, since it indexes the page array.
	 */
	public void setModelIndex(int index) {
		modelIndex = index;
		post.put("model", ""+modelIndex);
	}

	public void pageIncr() {
		page[modelIndex] ++;
		startSearch();
	}
	
	/**
	 * Never drops below 1: page 1 stays 1 and page 4 becomes 3, so after pageIncr takes 3 to 4, an
	 * empty result returns it to 3.
	 */
	public void pageDecr() {
		page[modelIndex] = Math.max(1, page[modelIndex] - 1);
	}

	public void setPage(int page) {
		this.page[modelIndex] = page;
	}
	
	public void startSearch() {
		new GetSearch().start();
	}
	
	public void startSearch(String qstr) {
		refresh();
		setQueryString(qstr);
		startSearch();
	}

	public void refresh() {
		for(int i = 0; i < page.length; i ++) {
			page[i] = 1;
		}
	}
	
	public void setLoadingEffect(LoadingEffect loadingEffect) {
		this.loadingEffect = loadingEffect;
		hasLoadingEffect = true;
	}
	
	public void setSearchDone(SearchDone searchDone) {
		this.searchDone = searchDone;
		this.isResultDeal = true;
	}
	
	public interface SearchDone {
		void normalResult(String dataString, String numString);
		void emptyResult();
	}
	
	private class GetSearch extends Thread {
		// Each search posts its own copy of the parameters, taken on the thread that starts it.
		private final HashMap<String, String> post = new HashMap<String, String>(SearchUtil.this.post);

		@Override
		public void run() {
			if(hasLoadingEffect) {
				handler.sendEmptyMessage(START_LOADING);
			}
			// The page and category index are read from the shared fields when the thread runs,
			// not when it is started.
			post.put("page", ""+page[modelIndex]);
			
			try {
				String result = HttpConnect.httpPost(url, post);
				if(Verify.isEmptyString(result)) {
					handler.sendEmptyMessage(EMPTY_RESULT);
				} else {
					JSONObject jdata = new JSONObject(result);
					String dataString = jdata.getString("obj_list");
					String numString = jdata.getString("nums");
					handler.sendMessage(handler.obtainMessage(NORMAL_RESULT, new String[] { dataString, numString }));
				}
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(EMPTY_RESULT);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(EMPTY_RESULT);
			} finally {
				// END_LOADING is sent even without a LoadingEffect; the handler ignores it then.
				handler.sendEmptyMessage(END_LOADING);
			}
		}
	}
}
