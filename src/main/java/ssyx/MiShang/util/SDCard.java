/*
 * Finds folders under a Mishang directory on external storage and creates them when missing,
 * returning null when storage is not mounted or not readable. The upload, download, camera and
 * cache helpers each pass a fixed folder name to getPath, and root and cache are kept after their
 * first lookup.
 */
package ssyx.MiShang.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 有常用的静态变量值得商榷
 * 但，不碍大局
 */
public final class SDCard {

	private static String root, cache;

	private SDCard() {
	}

	// 检查是否存在SDCard
	public static boolean SDCardExists() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	// 常用的静态值
	public static String getRoot() {
		// Once root is set it is returned without checking storage again; while it is still null
		// and storage is unmounted, the else branch returns that null.
		if (root == null && SDCardExists()) {
			File rt = Environment.getExternalStorageDirectory();

			if (rt.canRead()) {
				File mishang = new File(rt + "/Mishang");// 文件夹名称
				if (!mishang.exists()) {
					mishang.mkdir();
				}

				root = rt.toString();
				return root;
			}
		} else {
			return root;
		}

		return null;
	}

	// 获取 Mishang 下指定子目录的路径，不存在则创建
	public static String getPath(String attach) {
		if (SDCardExists()) {
			File rt = Environment.getExternalStorageDirectory();

			if (rt.canRead()) {
				File mishang = new File(rt + "/Mishang");
				if (!mishang.exists()) {
					mishang.mkdir();
				}

				File tag = new File(rt + "/Mishang/" + attach);
				if (!tag.exists()) {
					tag.mkdir();
				}

				// The trailing slash lets callers append a file name directly, e.g. "Upload" gives
				// the storage path followed by /Mishang/Upload/.
				return tag.getPath() + "/";
			}
		}

		return null;
	}

	public static String getUploadPath() {
		return getPath("Upload");
	}

	public static String getDownloadPath() {
		return getPath("Download");
	}

	// A new file in Camera for the camera to save a photo in
	public static Uri newCameraPhoto() {
		return Uri.fromFile(new File(getPath("Camera"), System.currentTimeMillis() + ".jpg"));
	}

	public static String getCachePath() {
		if (cache == null) {
			return (cache = getPath("Cache"));
		}

		return cache;
	}
}
