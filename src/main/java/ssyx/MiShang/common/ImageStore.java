package ssyx.MiShang.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ssyx.MiShang.common.OperationUtil.OperationCallback;
import ssyx.MiShang.util.SDCard;
import ssyx.MiShang.util.Verify;

/**
 * Process-wide singleton that writes an image to a file on a new background thread, then reports
 * the outcome to whatever callback is registered when the write finishes.
 */
public class ImageStore {
	private static ImageStore imageStore;
	
	private Handler handler;
	private OperationCallback callback;
	private Runnable success, fail;
	
	private enum SrcMode {
		file,
		bitmap
	}
	
	private ImageStore() {
	}
	
	public static ImageStore getImageStore() {
		if(imageStore == null) {
			imageStore = new ImageStore();
		}
		return imageStore;
	}
	
	/**
	 * @param sourceFile from source file directory
	 * @param targetFile target file
	 */
	public void saveImage(final File sourceFile, final File targetFile) {
		new Store(sourceFile, targetFile).start();
	}
	
	/**
	 * @param bmp image data
	 * @param file target file
	 */
	public void saveImage(Bitmap bmp, File file) {
		new Store(bmp, file).start();
	}
	
	/**
	 * save image to default file directory
	 * @param bmp image data
	 */
	public void saveImage(Bitmap bmp) {
		File file = getTargetFile();
		if(file == null) {
			fail();
		} else {
			saveImage(bmp, file);
		}
	}
	
	/**
	 * save image to default file directory
	 * @param file source file
	 */
	public void saveImage(File file) {
		File newFile = getTargetFile();
		if(newFile == null) {
			fail();
		} else {
			saveImage(file, newFile);
		}
	}
	
	/**
	 * save image to default file directory
	 * @param url URL of image
	 */
	public void saveImage(String url) {		
		if(Verify.isEmptyString(url)) {
			fail();
		} else {
			String cacheDirPath = SDCard.getCachePath();
			if(cacheDirPath == null) {
				fail();
			} else {
				// Cached images are looked up by the MD5 of the URL plus ".msh". A missing cache
				// entry reports failure and nothing is downloaded.
				File currentFile = new File(cacheDirPath, Verify.MD5(url)+".msh");
				if(currentFile.exists()) {
					saveImage(currentFile);
				} else {
					fail();
				}
			}
		}
	}
	
	/**
	 * save cached image to target file
	 * @param url URL of image
	 * @param target target file
	 */
	public void saveImage(String url, File target) {
		String cacheDirPath = SDCard.getCachePath();
		if(cacheDirPath == null) {
			fail();
		} else {
			File currentFile = new File(cacheDirPath, Verify.MD5(url)+".msh");
			if(currentFile.exists()) {
				saveImage(currentFile, target);
			} else {
				fail();
			}
		}
	}
	
	/**
	 * remove all handler callback
	 */
	public synchronized void removeCallbacks() {
		// Pending posts are dropped before the fields are cleared, so a result already queued on
		// the handler never reaches the removed callback.
		if(handler != null) {
			handler.removeCallbacks(success);
			handler.removeCallbacks(fail);
		}
		handler = null;
		callback = null;
		success = null;
		fail = null;
	}
	
	/**
	 * you can choose the handler and OperationCallback
	 * or you can active OperationCallback
	 * @param handler post command to handler
	 * @param callback active the OperationCallback in current thread
	 * @return this
	 */
	public synchronized ImageStore addCallback(Handler handler, OperationCallback callback) {
		this.handler = handler;
		this.callback = callback;
		// With a null handler the runnables are not rebuilt, and fail() and success() call the
		// callback directly on the storing thread.
		if(handler != null) {
			success = OperationUtil.getOperationCallbackRunnable(callback, true);
			fail = OperationUtil.getOperationCallbackRunnable(callback, false);
		}
		return this;
	}
	
	public File getTargetFile() {
		String downloadPathString = SDCard.getDownloadPath();
		if(downloadPathString == null) {
			return null;
		} else {
			return new File(downloadPathString, generatureFileName());
		}
	}
	
	/**
	 * The name has one-second resolution: 14 digits plus ".jpg". Two saves in the same second get
	 * the same name, and the later write replaces the earlier file.
	 */
	public static String generatureFileName() {
		Time time = new Time();
		time.setToNow();
		return time.format("%Y%m%d%H%M%S")+".jpg";
	}
	
	private class Store extends Thread {
		private Bitmap bmp;
		private volatile File targetFile;
		private File sourceFile;
		private SrcMode mode;
		
		public Store(Bitmap bmp, File file) {
			this.bmp = bmp;
			this.targetFile = file;
			this.mode = SrcMode.bitmap;
		}
		
		public Store(File sourceFile, File targetFile) {
			this.sourceFile = sourceFile;
			this.targetFile = targetFile;
			this.mode = SrcMode.file;
		}
		
		@Override
		public void run() {
			try {
				// Opening the target creates or truncates it. An IOException here or while copying
				// is reported through fail().
				FileOutputStream fos = new FileOutputStream(targetFile);
				switch (mode) {
				case file:
					FileInputStream fis = new FileInputStream(sourceFile);
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					byte buf[] = new byte[1024];
					int len;
					while((len = fis.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					fis.close();
					break;
		
				case bitmap:
					// Writes JPEG at quality 100, the highest.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					break;
				}
				fos.close();
				success();
			} catch (IOException e) {
				e.printStackTrace();
				fail();
			}
		};
		
	}
	
	private synchronized void fail() {
		if(callback != null) {
			if(handler != null) {
				handler.post(fail);
			} else {
				callback.onFail();
			}
		}
	}
	
	private synchronized void success() {
		if(callback != null) {
			if(handler != null) {
				handler.post(success);
			} else {
				callback.onSucceed();
			}
		}
	}
}
