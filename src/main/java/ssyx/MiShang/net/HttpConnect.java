/*
 * Static methods that each return a finished result from the server or an image host. Text
 * requests build a NetBean holding the parameters, let NetUtils run it, and then read the bean's
 * result. Images are fetched whole into memory by download. They are then decoded directly,
 * measured by their bounds alone, or written first to the folder SDCard gives and decoded from
 * that file, both now and on later calls.
 */
package ssyx.MiShang.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import ssyx.MiShang.MS;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.util.Verify;

/**
 * The String-returning calls to the server: paths are relative to MS.url.ENTRY, image URLs go
 * through NetUtils.formatedMediaUrl. A failed request gives null.
 */
public final class HttpConnect {
	
	private HttpConnect() {}
	
	public static String httpPost(String url, Map<String, String> post)
	            throws IOException {
		NetBean<HttpPost> bean = new NetBean<HttpPost>();
		bean.setParams(post);
		// NetUtils skips an empty path; Bind's empty path is the API root itself
		NetUtils.post(Verify.isEmptyString(url) ? "?" : url, bean);
		return bean.getResult();
	}
	
	/**
	 * Sends a single key and value as the post body.
	 */
	public static String httpPost(String url, String key, String value)
	            throws IOException {
		Map<String, String> post = new HashMap<String, String>();
		post.put(key, value);
		return httpPost(url, post);
	}
	
	public static String httpGet(String url) throws IOException {
		NetBean<HttpGet> bean = new NetBean<HttpGet>();
		NetUtils.get(url, bean);
		return bean.getResult();
	}
	
	/**
	 * The two upload forms differ only in the source: a file read from a path, or a bitmap sent
	 * under the given file name.
	 */
	public static String UploadFile(String url, Map<String, String> params,
	            String fileField, String filePath) throws IOException {
		NetBean<HttpURLConnection> bean = new NetBean<HttpURLConnection>();
		bean.setParams(params);
		NetUtils.upload(url, bean, fileField, filePath);
		return bean.getResult();
	}
	
	public static String UploadFile(String url, Map<String, String> params,
	            String fileField, String fileName, Bitmap bmp) throws IOException {
		NetBean<HttpURLConnection> bean = new NetBean<HttpURLConnection>();
		bean.setParams(params);
		NetUtils.upload(url, bean, fileField, fileName, bmp);
		return bean.getResult();
	}
	
	public static Bitmap cacheFile(String url) throws IOException {
		return cacheFile(url, 1);
	}
	
	/**
	 * Downloads the image once into the cache folder as MD5(url).msh and decodes it from there,
	 * scale being the sample size. An image the server doesn't have throws FileNotFoundException.
	 */
	public static Bitmap cacheFile(String url, int scale) throws IOException {
		// With no cache folder, the image is fetched and decoded on every call, and nothing is
		// written.
		String dir = SDCard.getCachePath();
		if (dir == null) {
			return decode(download(url), scale);
		}
		// The folder path is joined with no separator added, so it has to end with one.
		File file = new File(dir + Verify.MD5(url) + MS.values.cache_file_ext);
		if (!file.exists()) {
			byte[] data = download(url);
			// The data goes to a .part file and is renamed only after a complete write. A
			// cut-short write therefore never sits under the final name, where exists would accept
			// it next time.
			File part = new File(file.getPath() + ".part");
			OutputStream out = new FileOutputStream(part);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			part.renameTo(file);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 gives half the width and half the height: 800×600 decodes to 400×300.
		options.inSampleSize = scale;
		Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), options);
		if (bmp == null) {
			// A file that won't decode is removed, so the next call downloads it again.
			file.delete();
			throw new IOException("not an image: " + url);
		}
		return bmp;
	}
	
	public static Bitmap imgGet(String url) throws IOException {
		return decode(download(url), 1);
	}
	
	// {width, height} of the image, read from its bounds alone
	public static int[] imgSizeGet(String url) throws IOException {
		byte[] data = download(url);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read: no pixels are allocated, and the call fills outWidth and
		// outHeight, which stay non-positive for data it can't parse.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("not an image: " + url);
		}
		return new int[] { options.outWidth, options.outHeight };
	}
	
	private static Bitmap decode(byte[] data, int scale) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bmp == null) {
			throw new IOException("not an image");
		}
		return bmp;
	}
	
	private static byte[] download(String url) throws IOException {
		String full_path = NetUtils.formatedMediaUrl(url);
		if (full_path == null) {
			throw new FileNotFoundException("empty image url");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(full_path)
		            .openConnection();
		try {
			// A 404 throws FileNotFoundException here
			InputStream in = conn.getInputStream();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			// The whole body is read into memory in 8 KB chunks, until read reports -1.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
