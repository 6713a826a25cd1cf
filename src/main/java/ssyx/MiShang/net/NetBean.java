/*
 * Carries one request's parameters and its answer between the caller and NetUtils. It turns the
 * parameters into three wire forms: a URL query string, name-value pairs for a form post, and
 * multipart string parts. All three walk the same insertion-ordered map.
 */
package ssyx.MiShang.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * One request: its parameters, the request or connection object, and the answer.
 */
public class NetBean<T> {
	/**
	 * Insertion order is kept, so the query and the form parts list keys in the order they were
	 * added.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();
	private String result;
	private T connectRef;
	
	public void makeParams(String key, String value) {
		params.put(key, value);
	}
	
	public void setParams(Map<String, String> params) {
		// The given map is copied, so later changes to it don't reach this bean; a null map
		// throws.
		this.params = new LinkedHashMap<String, String>(params);
	}
	
	public Map<String, String> getParams() {
		return params;
	}
	
	public String getResult() {
		return result;
	}
	
	public void setResult(String result) {
		this.result = result;
	}
	
	public void setConnectRef(T request) {
		connectRef = request;
	}
	
	public String generateQueryString() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Example: a=1 and then b="x y" give ?a=1&b=x+y. With no parameters the result is an
			// empty string, with no question mark.
			sb.append(sb.length() == 0 ? '?' : '&');
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
			sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return sb.toString();
	}
	
	public List<NameValuePair> generatePostParams() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return pairs;
	}
	
	public MultipartEntity generateStringFormParts()
	            throws UnsupportedEncodingException {
		MultipartEntity entity = new MultipartEntity();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			entity.addPart(entry.getKey(), new StringBody(String.valueOf(entry
			            .getValue()), Charset.forName("UTF-8")));
		}
		return entity;
	}
}
