package com.evtevik.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Reading picked pictures: file paths of gallery Uris and sampled decoding.
 */
public class FileUtils {

	/**
	 * The file path behind a gallery Uri: a file Uri's own path, or the MediaStore DATA column of a
	 * content Uri (a media document Uri is looked up by its id among the images). Null when the
	 * path can't be known; callers then read the Uri's stream.
	 */
	public static String getPath(Context c, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(c, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// The document id is "<type>:<row id>", e.g. "image:42".
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			return getDataColumn(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media._ID + "=?", new String[] { split[split.length - 1] });
		}
		return getDataColumn(c, uri, null, null);
	}

	private static String getDataColumn(Context c, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = c.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				return index < 0 ? null : cursor.getString(index);
			}
		} catch (Exception e) {
			// no such provider or column: the path stays unknown
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The largest power of 2 that keeps both sides of the decoded picture at or above the
	 * requested size, e.g. 4000x3000 for 1080x1080 gives 2 (2000x1500). Needs outWidth and
	 * outHeight from a bounds-only decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Decodes the file at about the requested size, reading its bounds first. Null when the path
	 * is null or the file is no picture.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
