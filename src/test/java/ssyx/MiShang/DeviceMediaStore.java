/*
 * A content provider that Host registers under the authority media. It maps content URIs to file
 * paths in a static map that the tests and Host share.
 */
package ssyx.MiShang;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's picture store: each picture's content URI names the file that holds it; one that
 * names none has no row, as a picture that is gone.
 */
public class DeviceMediaStore extends ContentProvider {
	public static final Map<Uri, String> files = new HashMap<Uri, String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// An unknown URI gives a null cursor, not an empty one. A URI mapped to null gives a
		// cursor that has the data column and no rows.
		if (!files.containsKey(uri)) return null;
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		if (files.get(uri) != null) cursor.addRow(new Object[] { files.get(uri) });
		return cursor;
	}

	/** Takes in a file that the app names, as the platform's scan does, and gives its content URI. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) return null;
		// URIs are numbered from 100 by the map's size: the first scan gets .../media/100 and the
		// next .../101, unique while the map only grows.
		Uri uri = Uri.parse("content://media/external/images/media/" + (100 + files.size()));
		files.put(uri, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	/**
	 * Every entry reports image/png, and insert, delete and update change nothing.
	 */
	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
