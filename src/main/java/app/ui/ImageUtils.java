/*
 * Static image helpers: decoding photos within a pixel budget and turning them upright from their
 * EXIF orientation, size and sample arithmetic, resolving content and document URIs to file paths,
 * and launching view, crop, edit and pick intents. decodeSampledBitmap ties the first group
 * together by reading the rotation, measuring the image, choosing a sample size, decoding and
 * rotating. On Android N and later, the intent helpers share files through a FileProvider whose
 * authority is the package name plus ".fileprovider"; on earlier versions they use file URIs.
 * pickImage and getPickedUri must agree on request code 7702.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;

import app.debug.LegacyLogger;
import app.util2.AppUtils;

import java.io.File;
import java.io.IOException;

public class ImageUtils {

	/**
	 * Returns true only for OutOfMemoryError, after asking the runtime to finalize and collect
	 * garbage. Any other throwable is wrapped and thrown when rethrow is set, and otherwise
	 * ignored with a false result.
	 */
	public static boolean handleOutOfMemory(Throwable e, boolean rethrow) {
		if (e instanceof OutOfMemoryError) {
			System.runFinalization();
			System.gc();
			return true;
		} else {
			if (rethrow)
				throw new RuntimeException(e);
		}
		return false;
	}

	/**
	 * Gets the divisor for each side as the square root of the area ratio, rounded up, so the
	 * decoded pixel count stays near target_pixels. Example: 4000 x 3000 is 12,000,000 pixels;
	 * against 1,000,000 the root of 12 is 3.46, which gives 4. Non-positive sizes, as from a
	 * failed bounds decode, give 1, and an image already under budget also gives 1; the result
	 * need not be a power of two.
	 */
	public static int calculateSampleSize(int rawWidth, int rawHeight, long target_pixels) {
		if (rawWidth <= 0 || rawHeight <= 0)
			return 1;

		int sampleSize = 1;
		double pixels = rawWidth * rawHeight;

		sampleSize = (int) Math.ceil(Math.sqrt(pixels / target_pixels));

		return sampleSize;
	}

	/**
	 * Gets the largest rect with the bitmap's aspect ratio that fits inside
	 * the view's padded area, centered in it.
	 */
	public static Rect calculateFitRect(View textureView, Bitmap bitmap) {
		int texwidth = textureView.getWidth() - textureView.getPaddingLeft() - textureView.getPaddingRight();
		int texheight = textureView.getHeight() - textureView.getPaddingTop() - textureView.getPaddingBottom();

		// Find the largest rectangle we can that will fit the aspect ratio
		int bwidth = bitmap.getWidth();
		int bheight = bitmap.getHeight();

		double widthRatio = texwidth / (double) bwidth;
		double heightRatio = texheight / (double) bheight;
		// The smaller scale is applied to both axes, so the aspect ratio is kept and the limiting
		// side fills the area. Example: a 1000 x 500 area and a 400 x 400 bitmap give ratios 2.5
		// and 1.25, so 1.25 is used, which yields 500 x 500 at left 250, top 0.
		widthRatio = heightRatio = Math.min(widthRatio, heightRatio);

		int rwidth = (int) (widthRatio * bwidth);
		int rheight = (int) (heightRatio * bheight);

		int left = (int) (0.5f * (texwidth - rwidth));
		int top = (int) (0.5f * (texheight - rheight));

		return new Rect(left, top, left + rwidth, top + rheight);
	}

	public static int getExifRotation(String path) {
		int rotation = 0;

		ExifInterface ei;
		try {
			ei = new ExifInterface(path);
		} catch (IOException e) {
			return rotation;
		}
		// Mirrored, transposed and undefined orientations fall through the switch and, like an
		// unreadable file, give 0.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;

		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;

		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		}

		return rotation;
	}

	public static Bitmap rotateBitmap(Bitmap bm, int rotation) {
		if (bm == null)
			return null;

		Matrix matrix = new Matrix();
		matrix.setRotate(rotation);
		// The rotated result is drawn with filtering; the caller owns the source and decides when
		// to recycle it.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/**
	 * Grows the initial sample size, in powers of two, until the width and the
	 * height divided by it no longer exceed the given bounds.
	 */
	public static int computeSampleSize(int width, int height, int maxWidth, int maxHeight, int initialSize) {
		int roundedSize;
		if (width <= 0 || height <= 0)
			return 1;

		if (maxWidth < 0)
			maxWidth = 0;

		if (maxHeight < 0)
			maxHeight = 0;

		if (initialSize <= 0)
			initialSize = 1;

		int sampleSize = initialSize;
		// Each step adds one and rounds up to a power of two, so an initial size that already fits
		// is kept unchanged. Example: width 4000, height 3000, bounds 1000 x 1000, initial 1:
		// 4000/1 > 1000 gives 2, 4000/2 > 1000 gives 4, and 4000/4 = 1000 stops; 3000/4 = 750
		// fits, so the result is 4.
		while (true) {
			if (width / sampleSize > maxWidth) {
				++sampleSize;
				sampleSize = roundUpToPowerOfTwo(sampleSize);
			} else {
				break;
			}
		}
		// The height pass starts from the width result and only grows it, so the width bound stays
		// met. A bound clamped to 0 keeps growing the size until the integer quotient reaches 0.
		while (true) {
			if (height / sampleSize > maxHeight) {
				++sampleSize;
				sampleSize = roundUpToPowerOfTwo(sampleSize);
			} else {
				break;
			}
		}
		roundedSize = sampleSize;

		return roundedSize;
	}

	/**
	 * always returns a power-of-two sample-size.
	 * 
	 * @param x
	 *            a integer greater than zero.
	 */
	public static int roundUpToPowerOfTwo(int x) {
		// Subtracting one first leaves exact powers of two unchanged; the shifts copy the highest
		// set bit into every lower bit, and adding one carries into the next power. Example: 5
		// becomes 4 (100), then 111 (7), then 8, while 8 becomes 7 and returns to 8. An input of 0
		// returns 0.
		x--;
		x |= x >>> 16;
		x |= x >>> 8;
		x |= x >>> 4;
		x |= x >>> 2;
		x |= x >>> 1;
		return x + 1;
	}

	// sized by the maximum heap of the process
	public static long cacheSize;
	static {
		long maxmem = Runtime.getRuntime().maxMemory();
		// Tiers by maximum heap: up to 45 MiB gives 1200 * 1024, up to 64 MiB gives 2,097,152, up
		// to 256 MiB gives 4,194,304, and anything larger gives 6,553,600.
		if (maxmem <= (45) * 1024 * 1024) {
			cacheSize = 1200 * 1024;
		} else if (maxmem <= (64) * 1024 * 1024) {
			cacheSize = (int) (4.0D * 512D * 1024D);
		} else if (maxmem <= (256) * 1024 * 1024) {
			cacheSize = (int) (8.0D * 512D * 1024D);
		} else {
			cacheSize = (int) (12.5D * 512D * 1024D);
		}
	}

	/**
	 * decode the sampled bitmap.
	 * 
	 * @param target_pixels
	 *            maximum pixels. (otherwise any OutOfMemory may occur.)
	 * @return null if any error.
	 */
	public static Bitmap decodeSampledBitmap(String path, long target_pixels) {
		try {
			int rotate = getExifRotation(path);
			BitmapFactory.Options options;

			options = new BitmapFactory.Options();
			// The first pass fills only outWidth and outHeight, without allocating pixels. A fresh
			// Options object is made afterwards so that the real decode has bounds-only mode off.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sampleSize = calculateSampleSize(options.outWidth, options.outHeight, target_pixels);

			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;

			Bitmap bm = BitmapFactory.decodeFile(path, options);
			// The unrotated bitmap is recycled right after rotation, so only one full-size bitmap
			// stays referenced. An undecodable file makes decodeFile return null, and that null is
			// returned as is.
			if (bm != null && rotate != 0) {
				Bitmap bm2 = rotateBitmap(bm, rotate);
				bm.recycle();
				bm = bm2;
			}
			return bm;
		} catch (Throwable thr) {
			LegacyLogger.logException(thr);
		}
		return null;
	}

	public static Uri getMediaUriFromPath(Context context, String path) {
		if (TextUtils.isEmpty(path))
			return null;

		Cursor cursor = null;
		try {
			// Matches the image row whose DATA column equals the exact path and builds the content
			// URI from that row's _ID. An empty path, no matching row or any query exception gives
			// null.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
					return uri;
				} else
					return null;

			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				cursor.close();
			} catch (Exception unused) {
			}
		}
	}

	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = { column };

		try {
			// A null cursor, an empty result or a missing "_data" column each end in a swallowed
			// exception, so the method returns null instead of failing.
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			final int column_index = cursor.getColumnIndexOrThrow(column);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception unused) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public static String getFilePathFromUri(Context context, Uri uri) {
		String pickedImagePath = null;
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			if (!TextUtils.isEmpty(docId)) {
				// Document ids have the form type:value, and only the text between the first colon
				// and any second colon is kept. Example: "image:42" becomes "42". An id of just
				// "raw:" splits into one piece and is cleared.
				if (docId.contains(":")) {
					String[] split = docId.split(":");
					if (split.length >= 2) {
						docId = split[1];
					} else {
						docId = null;
					}
				}
			}

			if (!TextUtils.isEmpty(docId)) {
				// Authorities other than these three leave the path null.
				if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
					pickedImagePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] { docId });
				} else if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
					// The volume prefix was already dropped, so the path is built under the
					// primary external storage directory; "primary:DCIM/a.jpg" becomes that
					// directory plus "/DCIM/a.jpg".
					pickedImagePath = Environment.getExternalStorageDirectory() + "/" + docId;
				} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
					// A "raw:" document id already holds the file's path.
					if (docId.startsWith("/")) {
						pickedImagePath = docId;
					} else {
						Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
						pickedImagePath = getDataColumn(context, contentUri, null, null);
					}
				}
			}
		} else {
			// Outside the documents provider, the Photos content authority yields its last path
			// segment and other content URIs are queried for "_data". File URIs give their path,
			// and any other scheme leaves null.
			if ("content".equalsIgnoreCase(uri.getScheme())) {
				if (uri.getAuthority().equals("com.google.android.apps.photos.content")) {
					pickedImagePath = uri.getLastPathSegment();
				} else {
					pickedImagePath = getDataColumn(context, uri, null, null);
				}
			} else if ("file".equalsIgnoreCase(uri.getScheme())) {
				pickedImagePath = uri.getPath();
			}
		}
		return pickedImagePath;
	}

	public static boolean viewImage(Context context, File file) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// On N and later a file URI cannot be handed to another app, so the file is shared
			// through the FileProvider with a read grant.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				final String authority = context.getPackageName() + ".fileprovider";
				i.setDataAndType(FileProvider.getUriForFile(context, authority, file), "image/*");
			} else {
				i.setDataAndType(Uri.fromFile(file), "image/*");
			}

			// setFlags replaces every flag, so NEW_TASK is added after it to keep the read grant.
			// NEW_TASK is needed for a non-Activity context, or when
			// AppUtils.isFinishingOrDestroyed returns true for the activity.
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (AppUtils.isFinishingOrDestroyed(activity)) {
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			} else {
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(i);
			return true;
		} catch (Exception e) {
			LegacyLogger.logException(e);
		}
		return false;
	}

	public static boolean cropImage(Context context, File file, int requestCode) {
		try {
			Intent i = new Intent("com.android.camera.action.CROP");

			Uri fileUri = null;
			Uri saveUri = null;

			// The same URI serves as the crop input and as EXTRA_OUTPUT, so the crop is written
			// over the source file; write permission is granted for that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				final String authority = context.getPackageName() + ".fileprovider";
				fileUri = FileProvider.getUriForFile(context, authority, file);
				saveUri = FileProvider.getUriForFile(context, authority, file);
			} else {
				fileUri = Uri.fromFile(file);
				saveUri = Uri.fromFile(file);
			}

			i.setDataAndType(fileUri, "image/*");
			i.putExtra("crop", "true");
			i.putExtra("scale", false);
			i.putExtra("return-data", false);

			i.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);

			// A result comes back only when requestCode is positive and the context is an
			// Activity. Only ActivityNotFoundException is caught, so other failures, such as
			// FileProvider rejecting the file, propagate.
			if (requestCode > 0 && context instanceof Activity)
				((Activity) context).startActivityForResult(i, requestCode);
			else
				context.startActivity(i);
			return true;
		} catch (ActivityNotFoundException e) {
			LegacyLogger.logException(e);
		}
		return false;
	}

	public static boolean editImage(Context context, File file) {
		try {
			Intent i = new Intent(Intent.ACTION_EDIT);

			Uri fileUri = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				final String authority = context.getPackageName() + ".fileprovider";
				fileUri = FileProvider.getUriForFile(context, authority, file);
			} else {
				fileUri = Uri.fromFile(file);
			}

			i.setDataAndType(fileUri, "image/*");

			context.startActivity(i);

			return true;
		} catch (ActivityNotFoundException e) {
			LegacyLogger.logException(e);
		}
		return false;
	}

	public static boolean pickImage(Activity activity) {
		Intent fintent = new Intent(Intent.ACTION_GET_CONTENT);
		fintent.setType("image/*");
		try {
			// getPickedUri recognizes 7702, and any launch failure returns false.
			activity.startActivityForResult(fintent, 7702);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * get the picked uri at activity->onActivityResult.
	 * 
	 * @return null if nothing was picked.
	 */
	public static Uri getPickedUri(int requestCode, int resultCode, Intent data) {
		// 7702 and 7703 are handled the same way. A cancelled result, another request code or
		// missing data gives null.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 7702) {
				if (data != null) {
					return data.getData();
				}
			} else if (requestCode == 7703) {
				if (data != null) {
					return data.getData();
				}
			}
		}
		return null;
	}
}
