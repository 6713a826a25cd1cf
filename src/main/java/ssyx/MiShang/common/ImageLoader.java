/*
 * Memory cache of bitmaps by URL, held through soft references and filled by downloads on new
 * threads. loadImage returns a cached bitmap at once; otherwise it starts a download, returns null
 * and later posts the bitmap to the callback through h.
 */
package ssyx.MiShang.common;

import android.graphics.Bitmap;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ssyx.MiShang.net.HttpConnect;

public class ImageLoader {

	private HashMap<String, SoftReference<Bitmap>> images;
	private Map<String, Boolean> imageLock = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Bound to the constructing thread's Looper unless setHandler replaces it.
	 */
	private Handler h = new Handler();
	
	
	public ImageLoader(){
		images = new HashMap<String, SoftReference<Bitmap>>();
	}
	
	/**
	 * The given map is used as is, so loaders built on one map share a cache.
	 */
	public ImageLoader(HashMap<String, SoftReference<Bitmap>> hashMap){
		this.images = hashMap;
	}
	
	public void setHandler(Handler handler){
		h = handler;
	}
	
	public Bitmap loadImage(String url, final ImageCallback callback){
		Bitmap cached = getImage(url);
		if(cached != null){
			return cached;
		}
		// A URL marked here is never requested again.
		if((imageLock.containsKey(url) && imageLock.get(url))){
			return null;
		}else{
			final String url_tmp = url;
			final Thread t = new Thread(){
				@Override
				public void run() {
					try {
						final Bitmap bmp = HttpConnect.cacheFile(url_tmp, 1);
						synchronized(images){
							images.put(url_tmp, new SoftReference<Bitmap>(bmp));
						}
						h.post(new Runnable(){
							@Override
							public void run() {
								callback.onImageLoaded(bmp, url_tmp);
							}
						});
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// Only a FileNotFoundException marks the URL. After an IOException the
						// next loadImage call downloads it again.
						imageLock.put(url_tmp, true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
			return null;
		}
	}
	
	public Bitmap getImage(String url){
		// Downloads finish on their own threads, so the caches are read under their lock.
		synchronized(images){
			if(images.containsKey(url)){
				// Once the collector clears a soft reference, this returns null and loadImage
				// downloads again.
				Bitmap bitmap = images.get(url).get();
				if(bitmap != null){
					return bitmap;
				}
			}
		}
		return null;
	}
	
	public interface ImageCallback{
		public void onImageLoaded(Bitmap bitmap, String url);
	}
}
