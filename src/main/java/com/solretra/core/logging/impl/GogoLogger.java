/*
 * Logs SDK events in two ways: level-filtered methods write to Android's log and keep a
 * newest-first history of up to 1000 entries, while sendAspLog builds a JSON report with SDK, app
 * and device details and posts it to a remote log service. One shared instance comes from
 * getInstance, and the static init must receive a context before getUserAgent or sendAspLog run,
 * since both read package info through it. Accounting posts and server reachability checks report
 * their outcome back through sendAspLog, so those results become further remote reports.
 */
package com.solretra.core.logging.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.solretra.airborne.api.impl.HttpClient;
import com.solretra.core.codes.LogCode;
import com.solretra.core.codes.SuccessCode;
import com.solretra.core.logging.LogEntry;
import com.solretra.core.logging.Logging;
import com.solretra.core.session.MediaPlayerItem2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> This is an implementation of a Logger, offering the possibility to save the latest generated logs.</p>
 */
public final class GogoLogger implements Logging {

	/**
	 * One instance shared across the process, created lazily by getInstance.
	 */
	@SuppressLint("StaticFieldLeak")
	private static GogoLogger instance;

	private static final String messageFormat = "%s, v1.7.1.000, id:%s, Model:" + Build.MODEL + ", OS-ver:"
			+ Build.VERSION.RELEASE
			+ ", Message Code: %s, AppData: %s, Description: %s";

	private final HttpClient client;

	/**
	 * Application context set by init; the initialized flag stops later calls from replacing it.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Context appContext;
	private static boolean initialized;


	/**
	 * The history holds at most entryLimit entries, which starts at this capacity.
	 */
	private final int capacity = 1000;
	private final List<LogEntry> entries = new ArrayList<>();
	private int entryLimit = capacity;

	/**
	 * Only calls whose level value is at or below this one are handled; with the ERROR default,
	 * only error() records and prints, while verbose, info, debug and warn return early.
	 */
	private Level level = Level.ERROR;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

	/**
	 * Sent as the device's mac field in each report; stays NA until parseMacAddress reads a value.
	 */
	private String macAddress = "NA";

	private GogoLogger(HttpClient client) {
		this.client = client;
	}

	/**
	 * Synchronized so two threads cannot each create an instance on first use.
	 */
	public static synchronized GogoLogger getInstance() {
		return instance == null ? instance = new GogoLogger(new HttpClient()) : instance;
	}

	/**
	 * Only the first call with a non-null context takes effect, and the application context is
	 * kept rather than the caller's own context.
	 */
	public static void init(Context context) {
		if (context != null && !initialized) {
			appContext = context.getApplicationContext();
			initialized = true;
		}
	}

	/**
	 * Puts the package name and version name inside the fixed wrapper; for example, package com.x
	 * at version 2.0 gives com.x-2.0. If the package lookup fails, NA is used instead.
	 */
	public static String getUserAgent() {
		String userAgent = "NA";
		try {
			final PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
			userAgent = pinfo.packageName + "-" + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return String.format("Android-Skyplay SDK (%s)", userAgent);
	}

	/**
	 * The input is URL-encoded JSON, which is decoded as UTF-8 before its macAddress value is
	 * stored. Null input, bad JSON or a missing key leave the previous value in place.
	 */
	public final void parseMacAddress(final String jsonString) {
		if (jsonString == null) {
			return;
		}
		try {
			final String json = URLDecoder.decode(jsonString, "UTF-8");
			final JSONObject jsonObject = new JSONObject(json);
			macAddress = jsonObject.getString("macAddress");
		} catch (UnsupportedEncodingException e) {
		} catch (JSONException e) {
		}
	}

	public final void sendAspLog(final String level, final int type, final int code,
								 final String appData,
								 final String description) {
		sendAspLog(level, type, code, appData, description, null);
	}

	/**
	 * The level text is also sent as the level form field, type and code form the message code,
	 * and qos is attached under message.qos when it is not null.
	 */
	public final void sendAspLog(final String level, final int type, final int code, final String appData,
								 final String description,
								 final JSONObject qos) {
		// "43", then the type as two digits and the code as four digits
		String codeString = String.format(Locale.US, "43%02d%04d", type, code);
		final String message = buildLogMessage(level, codeString, appData, description, qos);
		try {
			// The JSON message is URL-encoded as UTF-8 because it travels inside a form-encoded
			// body.
			final String postData = String.format("destination=logService&type=player&level=%s&msg=%s",
					level,
					URLEncoder.encode(message, "UTF-8"));
			HttpClient.executeRequest(new URL("http://media.example/asp/api/log"), postData,
					"POST", null,
					new HttpClient.ResponseCallback() {
						@Override
						public final void onResponse(final Boolean success,
													 final Integer responseCode,
													 final String responseBody) {
							// When success is false, the body is parsed as JSON and either its
							// ErrorResponse value or the whole object is logged; a body that does
							// not parse logs the parse error instead.
							if (!success) {
								try {
									final JSONObject json = new JSONObject(responseBody);
									if (json.has("ErrorResponse")) {
										Log.e("GGVLogger", "Error sending data to ASP DefaultLogger: " + json.getString(
												"ErrorResponse"));
									} else
										Log.d("GGVLogger", "ASP log sent successfully: " + json.toString());
								} catch (Exception e) {
									Log.e("GGVLogger", "Error processing JSON error response: " + e.getLocalizedMessage());
								}
							} else {
								// Echoes the sent message to Android's log at the matching
								// priority; any level string other than ERROR, INFO or WARN,
								// including DEBUG, goes to debug.
								switch (level) {
									case "ERROR":
										Log.e("GGVLogger", "Sent ASP log message:" + message);
										break;
									case "INFO":
										Log.i("GGVLogger", "Sent ASP log message:" + message);
										break;
									case "WARN":
										Log.w("GGVLogger", "Sent ASP log message:" + message);
										break;
									default:
										Log.d("GGVLogger", "Sent ASP log message:" + message);
										break;
								}
							}
						}
					});
		} catch (MalformedURLException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts body as JSON to url, then reports the result as its own remote log: type 11 on
	 * success, or type 8 with the response code on failure, with code 0 either way and body as
	 * appData.
	 */
	public final void sendAccountingLog(final String body, final String url) {
		try {
			HttpClient.executeRequest(new URL(url), body, "POST", "application/json",
					new HttpClient.ResponseCallback() {
						@Override
						public final void onResponse(final Boolean success,
													 final Integer responseCode,
													 final String responseBody) {
							if (success) {
								sendAspLog("INFO", SuccessCode.ACCOUNTING_GRADE_LOG_SUCCESS
												.getCode(),
										0, body, "Accounting grade log sent successfully.");
							} else {
								final String msg = "Server returned error code:" + responseCode;
								sendAspLog("ERROR", LogCode.ACCOUNTING_GRADE_LOG_FAIL.getCode(), 0, body,
										msg);
							}
						}
					});
		} catch (MalformedURLException e) {
			// A malformed url is reported the same way as a failed request, with the exception's
			// message as the description.
			sendAspLog("ERROR", LogCode.ACCOUNTING_GRADE_LOG_FAIL.getCode(), 0, body,
					e.getLocalizedMessage());
		}
	}

	/**
	 * Needs DEBUG, like debug(), but only prints to Android's log and adds nothing to the history.
	 */
	public final void verbose(String tag, String message) {
		if (level.getValue() < Level.DEBUG.getValue()) {
			return;
		}
		Log.v(tag, message);
	}

	public final void info(String tag, String message) {
		if (level.getValue() < Level.INFO.getValue()) {
			return;
		}
		addEntry(new LogEntry(timestamp(), message, Level.INFO, tag));
		Log.i(tag, message);
	}

	public final void debug(String tag, String message) {
		if (level.getValue() < Level.DEBUG.getValue()) {
			return;
		}
		addEntry(new LogEntry(timestamp(), message, Level.DEBUG, tag));
		Log.d(tag, message);
	}

	public final void warn(String tag, String message) {
		if (level.getValue() < Level.WARN.getValue()) {
			return;
		}
		addEntry(new LogEntry(timestamp(), message, Level.WARN, tag));
		Log.w(tag, message);
	}

	public final void error(String tag, String message) {
		if (level.getValue() < Level.ERROR.getValue()) {
			return;
		}
		addEntry(new LogEntry(timestamp(), message, Level.ERROR, tag));
		Log.e(tag, message);
	}

	/**
	 * The newest entry goes to index 0, and at the limit the last (oldest) entry is dropped first,
	 * so with a limit of 1000 the 1001st call removes the first entry logged. Synchronized so
	 * concurrent callers do not interleave list changes.
	 */
	private synchronized void addEntry(LogEntry entry) {
		if (entries.size() >= entryLimit) {
			entries.remove(entries.size() - 1);
		}
		entries.add(0, entry);
	}

	/**
	 * Formats the current local time as dd/MM/yyyy HH:mm:ss for the history entry.
	 */
	private static String timestamp() {
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}

	/**
	 * Assembles a root object holding sdk, app, device and message objects. Each group of puts has
	 * its own catch, so a failure in one still leaves the others filled, and app name and version
	 * fall back to NA if the package lookup fails.
	 */
	private String buildLogMessage(String level, String code, String appData, String description, JSONObject qos) {
		String appName = "NA";
		String appVersion = "NA";
		try {
			PackageInfo pinfo = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), 0);
			appName = pinfo.packageName;
			appVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		JSONObject root = new JSONObject();
		JSONObject sdk = new JSONObject();
		JSONObject app = new JSONObject();
		JSONObject device = new JSONObject();
		try {
			sdk.put("type", "ANDROID");
			sdk.put("version", "1.7.1.000");
			app.put("name", appName);
			app.put("version", appVersion);
			device.put("mac", macAddress);
			device.put("model", Build.MANUFACTURER + "-" + Build.MODEL);
			device.put("os", "ANDROID");
			device.put("osVersion", Build.VERSION.RELEASE);
			device.put("timeInMillis", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// appData is embedded as a nested object when it parses as one, for example {"id":1};
		// otherwise the raw string is stored. A null appData, description or qos leaves that key
		// out, since org.json drops keys put with null.
		JSONObject appDataObject = null;
		try {
			if (appData != null) {
				appDataObject = new JSONObject(appData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject messageObject = null;
		try {
			messageObject = new JSONObject();
			messageObject.put("logLevel", level);
			messageObject.put("code", code);
			messageObject.put("description", description);
			if (appDataObject != null) {
				messageObject.put("appData", appDataObject);
			} else {
				messageObject.put("appData", appData);
			}

			messageObject.put("qos", qos);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			root.put("sdk", sdk);
			root.put("app", app);
			root.put("device", device);
			root.put("message", messageObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString();
	}

	/**
	 * Pings the individualization status endpoint on a background thread, then sends an INFO
	 * report of type 18 if it is reachable or an ERROR of type 9 if not. logType travels as the
	 * code part, so logType 3 gives 43180003 when reachable, and item, if present, becomes the
	 * appData.
	 */
	public final void checkIndividualization(final int logType, final MediaPlayerItem2 item) {
		pingServer("http://indiv.example:8585/flashaccess/status", new ReachabilityCallback() {
			@Override
			public final void onReachable() {
				sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(),
						logType, item != null ? item.toJsonString() : null,
						"Individualization server was reachable");
			}

			@Override
			public final void onUnreachable() {
				sendAspLog("ERROR", LogCode.INDIV_FAIL.getCode(), logType,
						item != null ? item.toJsonString() : null,
						"Individualization server was not reachable");
			}
		});

	}

	/**
	 * Same flow for the license server, with type 18 when reachable and type 5 when not.
	 */
	public final void checkLicenseServer(final int logType, final MediaPlayerItem2 item) {
		pingServer("http://license.example:8181/flashaccess/getServerVersion/v3", new ReachabilityCallback() {
			@Override
			public final void onReachable() {
				sendAspLog("INFO", SuccessCode.GENERIC_INFO_MESSAGE.getCode(),
						logType, item != null ? item.toJsonString() : null, "License server was reachable");
			}

			@Override
			public final void onUnreachable() {
				sendAspLog("ERROR", LogCode.DRM_LIC_FAIL.getCode(), logType,
						item != null ? item.toJsonString() : null, "License server was not reachable");
			}
		});

	}

	/**
	 * Starts a new thread per call, so the callbacks run off the caller's thread. Only HTTP 200
	 * counts as reachable; other statuses and I/O errors, including a connect that times out after
	 * 3 seconds, call onUnreachable.
	 */
	private void pingServer(final String url, final ReachabilityCallback callback) {
		new Thread() {
			@Override
			public final void run() {
				try {
					HttpURLConnection urlc = (HttpURLConnection) new URL(url).openConnection();
					urlc.setConnectTimeout(3000);
					urlc.connect();
					if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
						callback.onReachable();
					} else {
						callback.onUnreachable();
					}
					urlc.disconnect();
				} catch (IOException e) {
					callback.onUnreachable();
					e.printStackTrace();
				}
			}
		}.start();
	}

	private interface ReachabilityCallback {
		void onReachable();

		void onUnreachable();
	}


}
