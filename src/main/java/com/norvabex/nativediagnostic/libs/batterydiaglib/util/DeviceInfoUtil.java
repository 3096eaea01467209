/*
 * Collects device identity strings for diagnostics: manufacturer, model, firmware, IMEI, serial,
 * OS version, CPU, fuel-gauge node and Wi-Fi MAC address. It reads them from Build fields, hidden
 * system properties reached through reflection, /proc and /sys files, and shell commands. Getters
 * are static and keep no state; many missing values pass through unknownIfNullORLenZero or become
 * the fallback string "standaloneDeviceHealthCheck". getFirmware and getImei chain private
 * helpers: firmware starts from Build.DISPLAY and is replaced per vendor, and a device ID may be
 * replaced by a service query before MEID-to-IMEI conversion. Most failures are swallowed so a
 * string comes back, but getFuelGuage can throw IOException.
 */
package com.norvabex.nativediagnostic.libs.batterydiaglib.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Inherits unknownIfNullORLenZero and runCommand from CommonUtil; the private constructor leaves
 * only static use.
 */
public class DeviceInfoUtil extends CommonUtil {
	private DeviceInfoUtil() {

	}

	public static String getManufacturer() {
		return unknownIfNullORLenZero(Build.MANUFACTURER);
	}

	public static String getModel() {
		return unknownIfNullORLenZero(Build.MODEL);
	}

	/**
	 * Starts from Build.DISPLAY, which a Samsung build.prop entry can replace; then a Galaxy Nexus
	 * gets "_" plus the baseband appended, and HTC or LGE use their own property when it is
	 * non-empty. For example, a Galaxy Nexus with display build X and baseband Y yields "X_Y".
	 */
	public static String getFirmware(final Context context) {

		final String manufacturer = unknownIfNullORLenZero(Build.MANUFACTURER);
		String firmware = Build.DISPLAY;
		if ("Samsung".equalsIgnoreCase(manufacturer)) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader("/system/build.prop"));
				String line;
				// Scanning continues after a match, so when the key appears more than once the
				// last non-blank value wins.
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("ro.build.hidden_ver=")) {
						final String ver = line.substring("ro.build.hidden_ver=".length());
						if (ver.trim().length() > 0) {
							firmware = ver;
						}
					}
				}
				reader.close();
			} catch (final Exception e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
					}
				}
			}
		}
		/* Add baseband version for Galaxy Nexus */
		final String baseband = getBaseband(context);
		// The baseband is fetched for every manufacturer but used only here; the HTC and LGE
		// branches run only when this Galaxy Nexus test fails.
		if ("Samsung".equalsIgnoreCase(manufacturer) && "Galaxy Nexus".equalsIgnoreCase(Build.MODEL)) {
			firmware = firmware + "_" + baseband;
		}

		else if ("HTC".equalsIgnoreCase(manufacturer)) {
			final String version = getProp(context, "ro.product.version");

			if ((version != null) && (version.length() > 0)) {
				firmware = version;
			}
		} else if (("LGE").equalsIgnoreCase(manufacturer)) {
			final String version = getProp(context, "ro.lge.swversion");
			if ((version != null) && (version.length() > 0)) {
				firmware = version;
			}
		}

		return unknownIfNullORLenZero(firmware);
	}

	/**
	 * Tries Build.RADIO first, uses the gsm.version.baseband property when that is null, empty or
	 * "unknown", and ends with the fallback string when the property lookup also gives null or
	 * "unknown".
	 */
	private static String getBaseband(final Context context) {
		String baseband = getBuildFieldUsingReflection("RADIO");
		if ((baseband == null) || (baseband.length() == 0) || baseband.equalsIgnoreCase("unknown")) {
			baseband = getProp(context, "gsm.version.baseband");
		}

		if ((baseband == null) || baseband.equalsIgnoreCase("unknown")) {
			baseband = "standaloneDeviceHealthCheck";
		}
		return baseband;
	}

	// Reads a static Build field by name via reflection
	private static String getBuildFieldUsingReflection(final String fieldName) {
		// Returned unchanged when the field is missing, inaccessible or not a String, because the
		// exception is ignored.
		String value = "standaloneDeviceHealthCheck";
		try {
			final Class<Build> c = Build.class;
			final Field f = c.getDeclaredField(fieldName);
			f.setAccessible(true);
			// For a static field the object argument is ignored, so passing the class object
			// works.
			final Object fieldValue = f.get(Build.class);
			value = (String) fieldValue;
		} catch (final Exception ignored) {
		}

		return value;
	}

	/**
	 * Calls the hidden android.os.SystemProperties.get(String) through the context's class loader;
	 * any reflection failure leaves the fallback string as the result.
	 */
	private static String getProp(final Context context, final String property) {
		String propValue = "standaloneDeviceHealthCheck";
		try {
			final Class<?> buildProps = context.getClassLoader().loadClass("android.os.SystemProperties");
			final Method method = buildProps.getMethod("get", String.class);
			// get is static, so the receiver argument is ignored.
			final Object result = method.invoke(buildProps, new String(property));
			propValue = (String) result;
		} catch (final Exception ignored) {
		}
		return propValue;
	}

	/**
	 * Only Samsung devices are queried, through ril.rfcal_date with each dot replaced; other
	 * manufacturers, and a null or empty property, get the fallback string.
	 */
	public static String getManufactureDate(final Context context) {
		final String manufacturer = getManufacturer();
		String date = "standaloneDeviceHealthCheck";
		if ("samsung".equalsIgnoreCase(manufacturer)) {
			date = getProp(context, "ril.rfcal_date");
			if ((date != null) && (date.length() > 0)) {
				if (date.contains(".")) {
					date = date.replaceAll("\\.", "standaloneDeviceHealthCheck");
				}
			} else {
				date = "standaloneDeviceHealthCheck";
			}
		}
		return date;
	}

	/**
	 * A 14-character ID that is not all digits triggers a query of the iphonesubinfo service,
	 * whose answer is used only when it is exactly 15 characters long. The ID then goes through
	 * checkAndConvertMeidToImei. Any exception, such as a null TelephonyManager or a missing
	 * permission, leaves the fallback string.
	 */
	public static String getImei(final Context context) {

		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String imei = "standaloneDeviceHealthCheck";
		try {
			String deviceId = unknownIfNullORLenZero(telephonyManager.getDeviceId());

			if (deviceId.length() == 14 && !(deviceId.matches("[0-9]+"))) {
				final String imeiForCdmaDevice = getImeiFromService();
				if (imeiForCdmaDevice != null && imeiForCdmaDevice.length() == 15) {
					deviceId = imeiForCdmaDevice;
				}
			}
			imei = checkAndConvertMeidToImei(deviceId);

		} catch (final Exception e) {
		}
		return imei;
	}

	private static String getImeiFromService() {
		// The output, when non-null, is parsed by getNumberFromParcel, and the result is trimmed
		// before the caller checks its length.
		final String result = runCommand("service call iphonesubinfo 3");
		String imeiOrMeid = "standaloneDeviceHealthCheck";
		if (result != null) {
			imeiOrMeid = getNumberFromParcel(result);
		}
		return imeiOrMeid.trim();
	}

	/**
	 * From each non-empty line takes the text between the first and second single quote, replaces
	 * each dot in it with the fallback string and appends it to the result, which itself starts as
	 * the fallback string.
	 */
	private static String getNumberFromParcel(final String parcel) {
		String imeiOrMeid = "standaloneDeviceHealthCheck";
		if (parcel != null && parcel.length() > 0) {
			final String lines[] = parcel.split("\n");
			for (final String line : lines) {
				if (line != null && line.length() != 0) {
					final String tmp[] = line.split("'");
					if (tmp.length > 1) {
						imeiOrMeid += tmp[1].replace(".", "standaloneDeviceHealthCheck");
					}
				}
			}
		}
		return imeiOrMeid;
	}

	/**
	 * Only a 14-digit, all-numeric ID is treated as an MEID and extended by a check digit;
	 * anything else, including null, is returned unchanged.
	 */
	private static String checkAndConvertMeidToImei(final String deviceId) {
		if (deviceId != null && deviceId.length() == 14 && (deviceId.matches("[0-9]+"))) {
			return getImeiFromMeidUsingLuhnAlgorithm(deviceId);
		} else {
			return deviceId;
		}
	}

	/**
	 * Doubles every digit at an odd index, folds doubled values above 9 into their digit sum, and
	 * appends the digit that brings the total to a multiple of ten. For "12345678901234" the
	 * even-index digits sum to 29 and the folded odd-index digits to 34, so the total is 63 and
	 * the result is "123456789012347".
	 */
	private static String getImeiFromMeidUsingLuhnAlgorithm(final String meid) {
		int sum = 0;
		final char[] digitArr = meid.toCharArray();

		for (int i = 0; i < digitArr.length; i++) {
			int value = Character.getNumericValue(digitArr[i]);
			if (i % 2 != 0) {
				value *= 2;
				if (value > 9) {
					final int onesDigit = value % 10;
					final int tensDigit = value / 10;
					value = onesDigit + tensDigit;
				}
			}
			sum += value;
		}
		// The outer modulo maps a total already divisible by ten to a check digit of 0 rather than
		// 10.
		final int complement = (10 - sum % 10) % 10;
		return meid + complement;
	}


	public static String getSerialNumber() {
		return unknownIfNullORLenZero(Build.SERIAL);
	}


	public static String getAndroidVersion() {
		return unknownIfNullORLenZero(Build.VERSION.RELEASE);
	}

	public static String getApiLevel() {
		// Build.VERSION.SDK is the API level in string form.
		return unknownIfNullORLenZero(Build.VERSION.SDK);
	}


	public static String getBuildNumber() {
		return unknownIfNullORLenZero(Build.DISPLAY);

	}

	public static String getCpuModel() {
		// Returns null when /proc/cpuinfo has no "model name" line or could not be read.
		return getCpuInfoMap().get("model name");
	}

	public static String getCpuHardware() {
		return getCpuInfoMap().get("Hardware");
	}

	/**
	 * Only the text between the first ": " and any second one is kept as the value. Keys repeated
	 * per processor overwrite earlier entries, so the last occurrence wins.
	 */
	private static Map<String, String> getCpuInfoMap() {
		final Map<String, String> map = new HashMap<String, String>();
		try {
			final Scanner s = new Scanner(new File("/proc/cpuinfo"));
			try {
				while (s.hasNextLine()) {
					final String[] vals = s.nextLine().split(": ");
					if (vals.length > 1) {
						map.put(vals[0].trim(), vals[1].trim());
					}
				}
			} finally {
				s.close();
			}
		} catch (final Exception e) {

		}
		return map;
	}


	/**
	 * Lists /sys/class/power_supply with ls and returns the first entry containing "fg" or
	 * "fuelgauge", trimmed. Returns "unknown" when nothing matches or the process could not start;
	 * an IOException while reading or closing reaches the caller.
	 */
	public static String getFuelGuage() throws IOException {
		BufferedReader br = null;
		Process p = null;
		try {
			ProcessBuilder pb = new ProcessBuilder("ls", "/sys/class/power_supply");
			pb.redirectErrorStream(true);

			p = pb.start();
			InputStream in = p.getInputStream();
			br = new BufferedReader(new InputStreamReader(in));
		} catch (final Exception e) {
		}

		if (br == null) {
			if (p != null) {
				p.destroy();
			}
			return "unknown";
		}

		try {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("fg") || line.contains("fuelgauge")) {
					return line.trim();
				}
			}
			return "unknown";
		} finally {
			// Runs on both return paths, including an early match, so the process is destroyed and
			// the reader closed.
			p.destroy();
			br.close();
		}
	}

	/**
	 *
	 * @param context
	 *            Activity Context.
	 * @return {@code String}Mac address of a mobile device.
	 */
	public static String getMACAddress(final Context context) {
		// WifiInfo reports 02:00:00:00:00:00 when the real address is hidden, and only then are
		// the wlan0 interface and, if that gives null, the sysfs file tried. An exception from
		// either fallback is logged and becomes the fallback string.
		String macAddr = null;
		final WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		if (!"02:00:00:00:00:00".equals(wifiInfo.getMacAddress())) {
			macAddr = wifiInfo.getMacAddress();
		} else {
			try {
				macAddr = getAdressMacByInterface();
				if (macAddr == null) {
					macAddr = getAddressMacByFile(wifiMgr);
				}
			} catch (final IOException e) {
				Log.d("DeviceInfoUtil", "IOException in getMACAddress : " + e.getMessage());
				macAddr = "standaloneDeviceHealthCheck";
			} catch (final Exception e) {
				Log.d("DeviceInfoUtil", "Exception in getMACAddress : " + e.getMessage());
				macAddr = "standaloneDeviceHealthCheck";
			}
		}

		return macAddr;
	}

	/**
	 * Returns null when no wlan0 interface exists or enumeration fails, which sends the caller on
	 * to the file read. A wlan0 without a hardware address returns the fallback string instead.
	 */
	private static String getAdressMacByInterface() {
		try {

			final List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (final NetworkInterface nif : all) {

				if (nif.getName().equalsIgnoreCase("wlan0")) {

					final byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return "standaloneDeviceHealthCheck";
					}

					final StringBuilder res1 = new StringBuilder();
					for (final byte b : macBytes) {
						// Each byte becomes two uppercase hex digits and a colon: bytes 0x0A and
						// 0xFF give "0A:FF:", and the trailing colon is removed below to give
						// "0A:FF".
						res1.append(String.format("%02X:", b));
					}

					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					return res1.toString();
				}
			}

		} catch (final Exception e) {
			Log.d("DeviceInfoUtil", "MAC Address : Exception in getAdressMacByInterface : ");
		}
		return null;
	}

	/**
	 * Reads the WLAN mac address from the sysfs file instead of the
	 * placeholder 02:00:00:00:00:00.
	 * @return Mac address.
	 * @throws Exception Exception while reading the file.
	 */
	private static String getAddressMacByFile(final WifiManager wifiMan) throws Exception {
		String ret;
		// turn wifi on while reading the address, then restore its state
		final int wifiState = wifiMan.getWifiState();

		wifiMan.setWifiEnabled(true);
		try {
			final File fl = new File("/sys/class/net/wlan0/address");

			final FileInputStream fin = new FileInputStream(fl);
			try {
				// The text keeps the newline that convertStreamToString appends to each line.
				ret = convertStreamToString(fin);
			} finally {
				fin.close();
			}
		} finally {
			// Wi-Fi stays enabled only if its earlier state was exactly WIFI_STATE_ENABLED; this
			// also runs when the file read throws.
			wifiMan.setWifiEnabled(WifiManager.WIFI_STATE_ENABLED == wifiState);
		}
		return ret;
	}


	/**
	 * Ends every line, including the last, with "\n", and an empty stream gives an empty string.
	 * Closing the reader also closes the given stream.
	 */
	public static String convertStreamToString(final InputStream is) throws IOException {

			final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			final StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();

			return sb.toString();

	}

	public static String getPlatform() {
		return "Android";
	}
}
