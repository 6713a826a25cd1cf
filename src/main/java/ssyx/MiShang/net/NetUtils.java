/*
 * Static helpers that build full URLs from relative paths and run HTTP requests whose parameters
 * and result travel in a NetBean. get, post and the HttpPost upload use the shared NetClient
 * client and store the UTF-8 body only on status 200, otherwise null. The two HttpURLConnection
 * uploads hand-write a multipart body and store whatever the server returns. Every request method
 * stores its request object in the bean before sending, and an empty url stores null with no
 * network call. download saves a media file under an SD card directory.
 */
package ssyx.MiShang.net;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;

import ssyx.MiShang.MS;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.util.Verify;

public final class NetUtils {
	
	private NetUtils() {}
	
	public static String formatedUrl(String url) {
		// Plain concatenation with no separator added, so url must fit the end of MS.url.ENTRY as
		// it is.
		return MS.url.ENTRY + url;
	}
	
	// Turns a relative media path into an absolute media URL
	public static String formatedMediaUrl(String addr) {
		if (Verify.isEmptyString(addr)) {
			return null;
		}
		// The "http" prefix also matches "https" URLs, which are returned unchanged.
		if (addr.startsWith("http")) return addr;
		
		// The order of checks matters: "media/a.jpg" goes to COM, "/media/a.jpg" to _COM, "/x.jpg"
		// to _MEDIA, "\x\y.jpg" becomes "/x/y.jpg" under _MEDIA, and "a.jpg" goes to MEDIA.
		if(addr.startsWith("media"))return MS.url.COM + addr;
		else if(addr.startsWith("/media"))return MS.url._COM + addr;
		else if(addr.charAt(0) == '/')return MS.url._MEDIA + addr;
		else if(addr.charAt(0) == '\\')return MS.url._MEDIA + addr.replace("\\", "/");
		else return MS.url.MEDIA + addr;
	}
	
	public static void get(String url, NetBean<HttpGet> bean)
	            throws IOException {
		if (Verify.isEmptyString(url)) {
			bean.setResult(null);
		} else {
			// The bean's query string is appended directly, with no separator added here.
			HttpGet httpGet = new HttpGet(formatedUrl(url)
			            + bean.generateQueryString());
			// The request is stored before execute, so the bean holds it while the call blocks.
			bean.setConnectRef(httpGet);
			HttpResponse response = NetClient.getClient().execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.i("Connect Info", "==========" + statusCode + "===========");
			if (statusCode == 200) {
				bean.setResult(EntityUtils.toString(response.getEntity(),
				            "UTF-8"));
			} else {
				// The error body is only printed; the result is null, the same as for an empty
				// url, so callers cannot tell the two apart.
				System.out.println(EntityUtils.toString(response.getEntity(),
				            "UTF-8"));
				Log.v("Connect Info", "========Connect Failed========");
				bean.setResult(null);
			}
		}
	}
	
	public static void post(String url, NetBean<HttpPost> bean)
	            throws IOException {
		if (Verify.isEmptyString(url)) {
			bean.setResult(null);
		} else {
			HttpPost httpPost = new HttpPost(formatedUrl(url));
			bean.setConnectRef(httpPost);
			// Parameters are form-encoded as UTF-8 from generatePostParams.
			httpPost.setEntity(new UrlEncodedFormEntity(bean
			            .generatePostParams(), "UTF-8"));
			HttpResponse response = NetClient.getClient().execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.i("Connect Info", "==========" + statusCode + "===========");
			if (statusCode == 200) {
				bean.setResult(EntityUtils.toString(response.getEntity(),
				            "UTF-8"));
			} else {
				System.out.println(EntityUtils.toString(response.getEntity(),
				            "UTF-8"));
				Log.v("Connect Info", "========Connect Failed========");
				bean.setResult(null);
			}
		}
	}
	
	public static void upload(String url, NetBean<HttpPost> bean,
	            String filePostName, File file) throws IOException {
		if (Verify.isEmptyString(url)) {
			bean.setResult(null);
		} else {
			HttpPost httpPost = new HttpPost(formatedUrl(url));
			bean.setConnectRef(httpPost);
			// The bean supplies the text fields first, and the file part is added under
			// filePostName after them.
			MultipartEntity entity = bean.generateStringFormParts();
			entity.addPart(filePostName, new FileBody(file));
			httpPost.setEntity(entity);
			HttpResponse response = NetClient.getClient().execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.i("Connect Info", "==========" + statusCode + "===========");
			if (statusCode == 200) {
				bean.setResult(EntityUtils.toString(response.getEntity(),
				            "UTF-8"));
			} else {
				System.out.println(EntityUtils.toString(response.getEntity(),
				            "UTF-8"));
				Log.v("Connect Info", "========Connect Failed========");
				bean.setResult(null);
			}
		}
	}
	
	public static void upload(String url, NetBean<HttpURLConnection> bean,
	            String filePostName, String filePath) throws IOException {
		if (Verify.isEmptyString(url)) {
			bean.setResult(null);
		} else {
			// The body is built by hand: each parameter becomes "--******", its headers, a blank
			// line and its value, each line ending in CRLF. The file part follows, and
			// "--******--" closes the body.
			String end = "\r\n";
			
			String twoHyphens = "--";
			String boundary = "******";
			
			URL uploadUrl = new URL(formatedUrl(url));
			HttpURLConnection httpURLConnection = (HttpURLConnection) uploadUrl
			            .openConnection();
			
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			
			httpURLConnection.setRequestMethod("POST");
			
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			httpURLConnection.setRequestProperty("Content-Type",
			            "multipart/form-data;boundary=" + boundary);
			
			bean.setConnectRef(httpURLConnection);
			DataOutputStream dos = new DataOutputStream(httpURLConnection
			            .getOutputStream());
			StringBuilder sb = new StringBuilder();
			// Every entry becomes its own text/plain part in map iteration order.
			Map<String, String> postParams = bean.getParams();
			for (Map.Entry<String, String> entry : postParams.entrySet()) {
				sb.append(twoHyphens + boundary + end);
				sb.append("Content-Disposition: form-data; " + "name=\""
				            + entry.getKey() + "\"" + end);
				sb.append("Content-Type: text/plain; charset=UTF-8" + end);
				sb.append("Content-Transfer-Encoding: 8bit" + end);
				sb.append(end);
				sb.append(entry.getValue());
				sb.append(end);
			}
			dos.write(sb.toString().getBytes());
			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\""
			            + filePostName + "\"; " + "filename=" + "\""
			            + filePath.substring(filePath.lastIndexOf("/") + 1)
			            + "\"" + end);
			dos.writeBytes(end);
			
			FileInputStream fis = new FileInputStream(filePath);
			// The file is streamed in 8 KB chunks straight onto the request, so it is never held
			// in memory whole.
			byte[] buffer = new byte[8192]; // 8k
			int count = 0;
			while ((count = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, count);
			}
			dos.writeBytes(end);
			fis.close();
			
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			dos.flush();
			
			// Reading the input stream sends the request and waits for the reply;
			// HttpURLConnection throws IOException here on an error status, so no status check
			// follows.
			InputStream is = httpURLConnection.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String result = new String();
			sb = new StringBuilder();
			// readLine strips line breaks, so a multi-line reply is joined with no newlines.
			while ((result = br.readLine()) != null) {
				sb.append(result);
			}
			dos.close();
			is.close();
			bean.setResult(sb.toString());
		}
	}
	
	/**
	 * Same multipart layout as the file variant, except extName is written as the whole filename
	 * and the part holds the bitmap as JPEG.
	 */
	public static void upload(String url, NetBean<HttpURLConnection> bean,
	            String filePostName, String extName, Bitmap bmp)
	            throws IOException {
		if (Verify.isEmptyString(url)) {
			bean.setResult(null);
		} else {
			String end = "\r\n";
			
			String twoHyphens = "--";
			String boundary = "******";
			
			URL uploadUrl = new URL(formatedUrl(url));
			HttpURLConnection httpURLConnection = (HttpURLConnection) uploadUrl
			            .openConnection();
			
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			
			httpURLConnection.setRequestMethod("POST");
			
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			httpURLConnection.setRequestProperty("Content-Type",
			            "multipart/form-data;boundary=" + boundary);
			
			bean.setConnectRef(httpURLConnection);
			
			DataOutputStream dos = new DataOutputStream(httpURLConnection
			            .getOutputStream());
			StringBuilder sb = new StringBuilder();
			Map<String, String> postParams = bean.getParams();
			for (Map.Entry<String, String> entry : postParams.entrySet()) {
				sb.append(twoHyphens + boundary + end);
				sb.append("Content-Disposition: form-data; " + "name=\""
				            + entry.getKey() + "\"" + end);
				sb.append("Content-Type: text/plain; charset=UTF-8" + end);
				sb.append("Content-Transfer-Encoding: 8bit" + end);
				sb.append(end);
				sb.append(entry.getValue());
				sb.append(end);
			}
			
			dos.write(sb.toString().getBytes());
			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\""
			            + filePostName + "\"; " + "filename=" + "\"" + extName
			            + "\"" + end);
			dos.writeBytes(end);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 is compressed into memory first, so the full JPEG is written in one
			// call.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			dos.write(baos.toByteArray());
			dos.writeBytes(end);
			
			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			dos.flush();
			baos.close();
			// The request stream is closed before the reply is read, and the connection is
			// disconnected after it.
			dos.close();
			
			InputStream is = httpURLConnection.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String result = new String();
			sb = new StringBuilder();
			while ((result = br.readLine()) != null) {
				sb.append(result);
			}
			is.close();
			httpURLConnection.disconnect();
			bean.setResult(sb.toString());
		}
	}
	
	/**
	 * Returns nothing; a null full path (empty input) or a null SD directory means nothing is
	 * fetched.
	 */
	public static void download(String path, String outputDir)
	            throws IOException {
		String full_path = formatedMediaUrl(path);
		if (full_path != null) {
			String dir = SDCard.getPath(outputDir);
			if (dir != null) {
				// Every download writes to the same name, MD5 of a fixed string plus ".msh", so
				// each one overwrites the last; no separator is inserted after dir.
				File file = new File(dir
				            + Verify
				                        .MD5("tempwallpaperimg")
				            + ".msh");
				URL url = new URL(full_path);
				HttpURLConnection conn = (HttpURLConnection) url
				            .openConnection();
				conn.setRequestMethod("GET");
				// The stream is opened before the status check, so a non-200 success code such as
				// 204 is skipped without writing a file.
				InputStream inStream = conn.getInputStream();
				if (conn.getResponseCode() == 200) {
					FileOutputStream foas = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = inStream.read(buffer)) != -1) {
						foas.write(buffer, 0, len);
					}
					foas.close();
				}
				inStream.close();
				conn.disconnect();
			}
		}
	}
	
}
