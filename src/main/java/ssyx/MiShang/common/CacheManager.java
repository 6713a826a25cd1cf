/*
 * Keeps the current user's board names and ids as two parallel lists, built from a JSON array
 * string that is cached in preferences under cached_board_list. getBoardList uses that cache and
 * fetches myboards/ for MS.userId only when it is empty, while renewBoardList always fetches. Both
 * rebuild the lists through makeList, which stores the string. addNewBoard prepends a board and
 * rewrites the cache from the lists.
 */
package ssyx.MiShang.common;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.MS;
import ssyx.MiShang.R;
import ssyx.MiShang.net.HttpConnect;
import ssyx.MiShang.util.Verify;

public class CacheManager {

	private final String cache_key = "cached_board_list";
	private String url_board = "myboards/";
	private Context context;
	private SPHelper spHelper;
	/**
	 * Both lists stay null until getBoardList or renewBoardList succeeds, and addNewBoard needs
	 * them set.
	 */
	public ArrayList<String> boardlist, boardIdList;
	
	public CacheManager(Context context){
		this.context = context;
		this.spHelper = new SPHelper(context);
	}
	
	public void getBoardList() throws JSONException, IOException{
		String cachelist = spHelper.get(cache_key, "");
		if(Verify.isEmptyString(cachelist)){
			Map<String, String> postParam = new HashMap<String, String>();
			postParam.put("user_id", MS.userId);
			cachelist = HttpConnect.httpPost(url_board, postParam);
		}
		makeList(cachelist);
	}
	
	public void addNewBoard(String name, String id){
		// Inserting at index 0 in both lists keeps each name aligned with its id.
		boardlist.add(0, name);
		boardIdList.add(0, id);
		try {
			genListString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Removing the cache makes the next getBoardList fetch from the server again.
			clearCache();
		}
	}
	
	public void renewBoardList() throws IOException, JSONException{
		Map<String, String> postParam = new HashMap<String, String>();
		postParam.put("user_id", MS.userId);
		String liststr = HttpConnect.httpPost(url_board, postParam);
		makeList(liststr);
	}
	
	public void clearCache(){
		spHelper.remove(cache_key);
	}
	
	private void makeList(String liststr) throws JSONException{
		// A string that is not a JSON array throws before the lists are replaced, and nothing is
		// cached.
		if(!Verify.isEmptyString(liststr)){
			JSONArray jdata = new JSONArray(liststr);
			boardlist = new ArrayList<String>();
			boardIdList = new ArrayList<String>();
			for(int i=0; i<jdata.length(); i++){
				boardlist.add(jdata.getJSONObject(i).getString("board_name"));
				boardIdList.add(jdata.getJSONObject(i).getString("board_id"));
			}
			spHelper.store(cache_key, liststr);
		}else{
			spHelper.remove(cache_key);
			((ToastHandler)context).showToast(R.string.get_board_list_fail);
		}
	}
	
	private void genListString() throws JSONException{
		JSONArray jarray = new JSONArray();
		int size = boardIdList.size();
		for(int i=0; i<size; i++){
			JSONObject jdata = new JSONObject();
			jdata.put("board_name", boardlist.get(i));
			jdata.put("board_id", boardIdList.get(i));
			jarray.put(jdata);
		}
		spHelper.store(cache_key, jarray.toString());
	}
}
