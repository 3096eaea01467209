/*
 * Reads and changes screen brightness, checks airplane mode and charging state, and drives the
 * camera flash as a torch for hardware checks. Brightness setters write Settings.System and need
 * the app to be allowed to change system settings; the getter turns the raw setting into a
 * percentage of the platform's configured range. The flash methods share the static camera and
 * flashOn fields. turnOnFlashLight opens the camera and sets flashOn, and only turnOffFlashLight
 * releases the camera after a successful start.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

public class HardwareUtil extends CommonUtil {
	/**
	 * True between a successful turnOnFlashLight and the next turnOffFlashLight, which makes
	 * repeated calls to either harmless.
	 */
	private static boolean flashOn;
	/**
	 * Open camera while the torch is lit, null otherwise.
	 */
	private static Camera camera;

	private HardwareUtil() {

	}

	/**
	 * Switches to manual mode first so automatic adjustment does not override the value, then
	 * writes 255. Each write fails on its own and is only printed, and true is returned either
	 * way.
	 */
	public static boolean setMaxBrightness(final Context aContext) {
		final ContentResolver cResolver = aContext.getApplicationContext().getContentResolver();
		try {
			Settings.System.putInt(cResolver, "screen_brightness_mode", android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		try {
			Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 255);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Checks whether flight mode is on or off.
	 *
	 * @param context
	 *            Activity Context.
	 * @return True if flight mode is on else return false.
	 */
	public static boolean isAirplaneModeOn(final Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Checks whether usb is connected or disconnected.
	 *
	 * @param context
	 *            Activity Context.
	 * @return True if usb is connected else return false.
	 */
	public static boolean isUSBConnected(final Context context) {

		// Stays -1 when the intent is missing or reading it fails, which yields false.
		int plugged = -1;
		try {
			// Registering a null receiver returns the last sticky battery intent without
			// subscribing.
			final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		} catch (final Exception e) {
			Log.e("IsPowerConnected", e.toString());
		}
		// Only AC and USB count, so other plug types such as wireless give false.
		return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}

	/**
	 * Set the brightness of the device to minimum.
	 *
	 * @param aContext
	 *            Activity Context.
	 * @return true if the brightness is set to minimum else return false.
	 */
	public static boolean setMinBrightness(final Context aContext) {
		// Unlike setMaxBrightness, an exception from either write reaches the caller, so true
		// means both writes succeeded.
		final ContentResolver cResolver = aContext.getApplicationContext().getContentResolver();
		Settings.System.putInt(cResolver, "screen_brightness_mode", android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 0);
		return true;
	}

	/**
	 * Uses the framework integer config_screenBrightnessSettingMinimum, or
	 * config_screenBrightnessDim when that name is absent (id 0), and 0 when neither resolves.
	 */
	private static int getMinimumScreenBrightnessSetting() {
		int min = 0;
		try {
			final Resources systemResources = Resources.getSystem();
			int id = systemResources.getIdentifier("config_screenBrightnessSettingMinimum", "integer", "android");
			if (id == 0) {
				id = systemResources.getIdentifier("config_screenBrightnessDim", "integer", "android");
			}
			if (id != 0) {
				try {
					min = systemResources.getInteger(id);
				} catch (final Resources.NotFoundException x) {
					min = 0;
				}
			}
		} catch (final Exception x) {
			min = 0;
		}
		return min;
	}

	/**
	 * Uses config_screenBrightnessSettingMaximum when it exists, otherwise 255.
	 */
	private static int getMaximumScreenBrightnessSetting() {
		int max = 255;
		try {
			final Resources system = Resources.getSystem();
			final int id = system.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
			if (id == 0) {
				max = 255;
			} else {
				try {
					max = system.getInteger(id);
				} catch (final Resources.NotFoundException x) {
					max = 255;
				}
			}

		} catch (final Exception x) {
			max = 255;
		}
		return max;

	}

	/**
	 * Set the auto mode of the brightness(Automatic or Manual).
	 *
	 * @param mode
	 *            Pass 1 for Automatic, 0 for manual.
	 * @param context
	 *            Activity Context.
	 * @return true if the brightness auto mode is set else return false.
	 */
	public static boolean setScreenBrightnessAutoMode(final int mode, final Context context) {

		try {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
			return true;

		} catch (final Exception x) {
			return false;
		}

	}

	/**
	 * Returns 0, the manual-mode value, when the setting is missing or unreadable.
	 */
	public static int getScreenBrightnessAutoMode(final Context context) {

		int retval = 0;
		try {
			retval = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (final Exception x) {
			retval = 0;
		}
		return retval;
	}

	/**
	 * Set the brightness value of the device.
	 *
	 * @param brightnessValue
	 *            from 0-255.
	 * @param context
	 *            Activity Context.
	 * @return true if the brightness value is set.
	 */
	public static boolean setScreenBrightnessValue(final int brightnessValue, final Context context) {
		try {
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightnessValue);
			return true;

		} catch (final Exception x) {
			return false;
		}

	}

	/**
	 * Converts the raw brightness into a percentage of the usable range: raw 128 with range 0..255
	 * gives 12800/255, about 50.2. A missing setting reads as -1 and gives a negative result.
	 */
	public static float getScreenBrightnessValue(final Context context) {
		float retval = 0.0f;
		try {

			int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);

			final String _modelNo = android.os.Build.MODEL;

			int minimumLevel = HardwareUtil.getMinimumScreenBrightnessSetting();
			int maximumLevel = HardwareUtil.getMaximumScreenBrightnessSetting();
			// SC-05D uses a fixed 30..205 range, so raw 205 gives 100.
			if (_modelNo.equalsIgnoreCase("SC-05D")) {
				minimumLevel = 30;
				maximumLevel = 205;
			}
			// Models starting with "SH" and containing "E" keep the configured maximum but use 30
			// as the minimum.
			if (_modelNo.startsWith("SH") && _modelNo.contains("E")) {
				minimumLevel = 30;
			}

			retval = (float) (brightness - minimumLevel) * 100 / (maximumLevel - minimumLevel);
		} catch (final Exception x) {
			retval = 0.0f;
		}

		return retval;
	}

	/**
	 * Returns true at once if the torch is already on; otherwise opens the default camera, picks a
	 * flash mode and starts a preview. Returns false when no flash is reported; any failure
	 * releases the camera and returns false with flashOn still false.
	 */
	public static boolean turnOnFlashLight(final Context aContext) {
		if (flashOn) {
			return true;
		}
		try {
			final PackageManager pm = aContext.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				camera = Camera.open();
				final Camera.Parameters p = camera.getParameters();
				p.setFlashMode(getFlashOnParameter());
				camera.setParameters(p);
				// A detached SurfaceTexture gives startPreview the output target it needs, without
				// any visible view.
				final SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
				camera.setPreviewTexture(mPreviewTexture);

				camera.startPreview();
				camera.autoFocus(new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(final boolean success, final Camera camera) {
					}
				});

				flashOn = true;
				return true;
			}
			return false;

		} catch (final Exception x) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
			return false;
		}
	}

	/**
	 * Needs camera already open. Prefers torch, then on, then auto, and throws when none is
	 * listed, which turnOnFlashLight's catch turns into a release and false.
	 */
	private static String getFlashOnParameter() {
		String flashPar;
		final Camera.Parameters p = camera.getParameters();
		final List<String> flashModes = p.getSupportedFlashModes();
		if (flashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_TORCH)) {
			flashPar = android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
		} else if (flashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_ON)) {
			flashPar = android.hardware.Camera.Parameters.FLASH_MODE_ON;
		} else if (flashModes.contains(android.hardware.Camera.Parameters.FLASH_MODE_AUTO)) {
			flashPar = android.hardware.Camera.Parameters.FLASH_MODE_AUTO;
		} else {
			throw new RuntimeException();
		}
		return flashPar;
	}

	/**
	 * Returns true at once when the torch is off. Otherwise stops and releases the camera and
	 * clears flashOn; if the flash feature is no longer reported, it returns false and leaves both
	 * untouched.
	 */
	public static boolean turnOffFlashLight(final Context aContext) {
		if (!flashOn) {
			return true;
		}

		try {
			final PackageManager pm = aContext.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				if (camera != null) {
					camera.stopPreview();
					camera.release();
					camera = null;
				}
				flashOn = false;
				return true;
			}
			return false;
		} catch (final Exception x) {
			return false;
		}
	}

}
