/*
 * Answers device questions with strings built from the platform Build constants and the current
 * screen resources. A caller picks one Property and gets back a string. The device type is
 * "Tablet" only when both the screen-size class is large or above and the physical diagonal is at
 * least 7 inches. Any failure during the lookup yields an empty string.
 */
package de.fraunhofer.fokus.fame.sand.sandUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceUtils {

	public static String getSystemDeviceInfo(final Context context, final Property systemProperty){
		try {
			// A null property makes the switch throw, and the catch below turns that into the
			// empty-string result.
			switch (systemProperty) {
				case HARDWARE_MODEL:
					return DeviceUtils.getDeviceName();
				case MANUFACTURE:
					return Build.MANUFACTURER;
				case VERSION:
					return String.valueOf(Build.VERSION.SDK_INT);
				case TYPE:
					// Both checks must pass, so a large-layout device with a 6.5-inch diagonal
					// still reports "Mobile".
					if (isTablet(context) && DeviceUtils.isDeviceMoreThan7Inch(context)){
						return "Tablet";
					} else {
						return "Mobile";
					}
				case SYSTEM_NAME:
					return "Android OS";
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return "";
	}
	private static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The match is case-sensitive. Manufacturer "xyz" with model "xyz Z9" gives "Xyz Z9", and
		// with model "Z9" it gives "Xyz Z9" through the else branch.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	/**
	 * Masks out the size bits of screenLayout, so LARGE and XLARGE both count as tablet size.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
						& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	public static boolean isDeviceMoreThan7Inch(Context context){
		try{
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Pixels divided by dots per inch give inches. For example, 1200 px at 200 dpi is 6
			// and 1920 px at 240 dpi is 8, so the diagonal is 10.
			float screenHeight = (dm.heightPixels/dm.ydpi);
			float screenWidth = (dm.widthPixels / dm.xdpi);
			double size = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
			return size >= 7;
		}catch(Exception e ){

		}
		return false;
	}
	public enum  Property{
		MANUFACTURE,
		TYPE,
		HARDWARE_MODEL,
		SYSTEM_NAME,
		VERSION
	}
}
