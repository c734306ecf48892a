/*
 * Stateless helpers that every screen calls directly. Server dates are UTC strings in yyyy-MM-dd
 * HH:mm:ss and become local text through parse and convert; icons come from the member's icon name
 * in DatabaseHandler and can be greyed or marked. Most helpers log a failure and return a fallback
 * instead of throwing.
 */
package com.lanlevik.easytrackme;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: member icons, server (UTC) and local dates, address
 * lookup, dialogs and sizes.
 */
public class Util {

	/**
	 * Every parse uses this pattern, whatever pattern the output takes.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * The member's icon: the preset drawable named in DatabaseHandler, the picture saved by
	 * CustomIconActivity for "custom", else the vehicle.
	 */
	public static Bitmap getIcon(Context context, int member_id) {
		Bitmap bitmap = null;
		try {
			// A new handler per call, closed before any decoding, so nothing stays open between
			// calls.
			DatabaseHandler db = new DatabaseHandler(context);
			String icon = db.GetIcon(member_id);
			db.close();
			if ("custom".equals(icon)) {
				File file = getCustomIconFile(context, member_id);
				if (file.exists())
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			} else if (icon != null) {
				// getIdentifier returns 0 for a name with no drawable, which falls through to the
				// vehicle.
				int id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
				if (id != 0)
					bitmap = BitmapFactory.decodeResource(context.getResources(), id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vehicle);
		return bitmap;
	}

	/**
	 * Where CustomIconActivity keeps the member's own picture.
	 */
	public static File getCustomIconFile(Context context, int member_id) {
		return new File(context.getFilesDir(), "icon_" + member_id + ".png");
	}

	public static void setIcon(Context context, ImageView imageView, int member_id) {
		imageView.setImageBitmap(getIcon(context, member_id));
	}

	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		// The copy has the original's size and the original is left unchanged; saturation 0 turns
		// each pixel into a grey of similar brightness.
		Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpGrayscale);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * The icon with the mark drawn over its bottom-right quarter.
	 */
	public static Bitmap expireImages(Bitmap icon, Bitmap mark) {
		int width = icon.getWidth();
		int height = icon.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(icon, 0, 0, null);
		// The mark is scaled into that quarter: a 64×64 icon gives Rect(32, 32, 64, 64); a null
		// mark leaves a plain copy of the icon.
		if (mark != null)
			canvas.drawBitmap(mark, null, new Rect(width / 2, height / 2, width, height), null);
		return result;
	}

	/**
	 * True when the UTC date falls before now plus the given days; false when it can't be read.
	 */
	public static boolean compareDate(int days, String date) {
		try {
			// days is widened to long before multiplying, so large values don't overflow; with
			// days 7 a date 3 days ahead gives true and with days 0 false, while a negative days
			// compares with the past.
			return parse(date, TimeZone.getTimeZone("UTC")).getTime() < System.currentTimeMillis() + days * 86400000L;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getSimpleLocalCDate(String date) {
		// The input still needs its time part, since parse always reads DATE_FORMAT; 23:30:00 UTC
		// in a zone two hours ahead prints as the next day.
		return convert(date, TimeZone.getTimeZone("UTC"), TimeZone.getDefault(), SIMPLE_DATE_FORMAT);
	}

	public static String getLocalCDate(String date) {
		return convert(date, TimeZone.getTimeZone("UTC"), TimeZone.getDefault(), DATE_FORMAT);
	}

	public static String getLocalCDate(long seconds) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getDefault());
		// Seconds from the epoch: 90 becomes 90000 ms.
		return format.format(new Date(seconds * 1000L));
	}

	public static String getUTCDate(String date) {
		// The reverse of getLocalCDate(String): device-zone text to UTC text.
		return convert(date, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"), DATE_FORMAT);
	}

	private static Date parse(String date, TimeZone zone) throws ParseException {
		// A new formatter per call, so no SimpleDateFormat instance is shared between callers or
		// threads; Locale.US keeps the text independent of the device language.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(zone);
		return format.parse(date);
	}

	/**
	 * Returns the text unchanged when it can't be read.
	 */
	private static String convert(String date, TimeZone from, TimeZone to, String pattern) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(to);
			return format.format(parse(date, from));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Reverse geocoding in the locale given as text ("en_US"); the address lines joined, or ""
	 * when there is none. Blocks, so callers run it off the UI thread.
	 */
	public static String getAddress(String latitude, String longitude, String locale) {
		StringBuilder builder = new StringBuilder();
		try {
			String[] parts = locale.split("_");
			// "en_US" gives Locale("en", "US") and "en" gives Locale("en"); parts after the second
			// are ignored.
			Locale loc = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
			// The callers pass no Context; the Geocoder gets the application's.
			Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			Geocoder geocoder = new Geocoder(context, loc);
			// Only the first match is asked for; a coordinate that isn't a number throws here and
			// the result is "".
			List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// getMaxAddressLineIndex is -1 for an address with no lines, so nothing is
				// appended.
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i > 0)
						builder.append(", ");
					builder.append(address.getAddressLine(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	public static void showWarning(Context context, String message) {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(context.getString(R.string.warning));
			alert.setMessage(message);
			// A null listener: the button only dismisses the dialog.
			alert.setPositiveButton(context.getString(R.string.close), null);
			// Any failure while building or showing the dialog is only logged.
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Pixel height of the first rows (at most that many) of the list's adapter, with the dividers
	 * between them.
	 */
	public static int getTotalHeightofListView(ListView listView, int rows) {
		int totalHeight = 0;
		try {
			ListAdapter adapter = listView.getAdapter();
			if (adapter != null) {
				// rows caps the count: rows 3 with 5 items measures 3, and rows 0 or less gives 0.
				int count = Math.min(rows, adapter.getCount());
				for (int i = 0; i < count; i++) {
					// A fresh row per call (convertView null), measured with no size limit.
					View item = adapter.getView(i, null, listView);
					if (item != null) {
						item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						totalHeight += item.getMeasuredHeight();
					}
				}
				if (count > 1)
					totalHeight += listView.getDividerHeight() * (count - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalHeight;
	}

	/**
	 * Distance in metres.
	 */
	public static double getDistance(LatLng from, LatLng to) {
		float[] results = new float[1];
		// results[0] holds the distance as a float, widened to double on return.
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		return results[0];
	}
}
