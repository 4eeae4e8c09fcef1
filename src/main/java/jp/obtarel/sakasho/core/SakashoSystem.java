package jp.obtarel.sakasho.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClientFactory;
import unnamed.HttpClient;

/**
 * The client's settings, threads, stored values and Android handles. The game calls
 * {@link #setup} first.
 */
public final class SakashoSystem {
	private static Activity activity;
	private static String apiBaseUrl;
	private static String webBaseUrl;
	private static String gameId;
	private static String gameVersion;
	private static boolean debugBuild;
	private static HttpClient httpClient;
	private static JSONObject setting = new JSONObject();
	private static int currentDateTime;

	private static final ThreadFactory DAEMON = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "sakasho");
			thread.setDaemon(true);
			return thread;
		}
	};
	/** Sends requests and handles responses, one at a time, on a looper of its own. */
	private static final Handler WORKER = worker();
	/** Runs tasks that may block while they wait for others; each gets a thread of its own. */
	private static final ExecutorService WAIT_ACTION_WORKER = Executors.newCachedThreadPool(DAEMON);

	private SakashoSystem() {
	}

	private static Handler worker() {
		HandlerThread thread = new HandlerThread("sakasho-worker");
		thread.start();
		return new Handler(thread.getLooper());
	}

	/**
	 * Sets the client up for a game: its activity, the server's API and web base URLs, the game's
	 * id and version, whether this is a debug build (only a debug build may use plain HTTP), and
	 * the trust store for HTTPS (null when the game has none). Returns false when the HTTP
	 * client can't be made.
	 */
	public static boolean setup(Activity gameActivity, String apiUrl, String webUrl, String id, String version,
			boolean debug, byte[] trustStore) {
		activity = gameActivity;
		apiBaseUrl = apiUrl;
		webBaseUrl = webUrl;
		gameId = id;
		gameVersion = version;
		debugBuild = debug;
		try {
			httpClient = ClientFactory.getInstance().createHttpClient(gameActivity, trustStore);
		} catch (Exception e) {
			httpClient = null;
			return false;
		}
		httpClient.initCookieStore(gameActivity);
		return true;
	}

	// ---- the native library

	/**
	 * Loads the native library "sakasho" by path, for when System.loadLibrary can't find it: from
	 * the app's native library folder.
	 */
	public static void loadNativeLibrary() {
		System.load(new File(activity.getApplicationInfo().nativeLibraryDir, System.mapLibraryName("sakasho")).getPath());
	}

	// ---- settings

	public static boolean isDebugBuild() {
		return debugBuild;
	}

	/**
	 * True inside Unity: answers then go to the game at once, from the thread that has them.
	 */
	public static boolean isOnUnity() {
		try {
			Class.forName("com.unity3d.player.UnityPlayer");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/** The HTTP client. */
	public static HttpClient getHttpClient() {
		return httpClient;
	}

	/** The API base URL. */
	public static String getApiBaseUrl() {
		return apiBaseUrl;
	}

	/** The web base URL. */
	public static String getWebBaseUrl() {
		return webBaseUrl;
	}

	/** The game's id. */
	public static String getGameId() {
		return gameId;
	}

	/** The game's version. */
	public static String getGameVersion() {
		return gameVersion;
	}

	/** The app's version name. */
	public static String getAppVersionName(Activity of) {
		try {
			return of.getPackageManager().getPackageInfo(of.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Activity getActivity() {
		return activity;
	}

	public static JSONObject getDeviceData() {
		JSONObject device = new JSONObject();
		try {
			device.put("os", "Android");
			device.put("os_version", Build.VERSION.RELEASE);
			device.put("manufacturer", Build.MANUFACTURER);
			device.put("model", Build.MODEL);
		} catch (JSONException e) {
			throw new RuntimeException("Can't happen!", e);
		}
		return device;
	}

	// ---- threads

	/**
	 * Runs the task on the main thread; at once when called there and async is false.
	 */
	public static void runOnMainThread(Runnable task, boolean async) {
		if (!async && Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	public static void runOnMainThread(Runnable task) {
		runOnMainThread(task, true);
	}

	/** Runs the task on the worker thread. */
	public static void runOnWorker(Runnable task) {
		WORKER.post(task);
	}

	/** Runs a task that may block. */
	public static void post(Runnable task) {
		WAIT_ACTION_WORKER.execute(task);
	}

	// ---- session

	/** Ends the session. */
	public static void clearSession() {
		httpClient.clearSession();
	}

	/** The server's time, from the session. */
	public static void setCurrentDateTime(int dateTime) {
		currentDateTime = dateTime;
	}

	/** The game's settings, from the session. */
	public static void setSetting(JSONObject sessionSetting) throws JSONException {
		setting = new JSONObject(sessionSetting.toString());
	}

	/** A new device name. */
	public static String newDeviceName() {
		return UUID.randomUUID().toString();
	}

	// ---- values kept per game id

	private static SharedPreferences index() {
		return activity.getSharedPreferences("sakasho", Context.MODE_PRIVATE);
	}

	private static SharedPreferences values(String serverId) {
		return activity.getSharedPreferences("sakasho." + serverId, Context.MODE_PRIVATE);
	}

	public static boolean putValue(String serverId, String key, String value) {
		index().edit().putString("version." + serverId, gameVersion).commit();
		return values(serverId).edit().putString(key, value).commit();
	}

	public static String getValue(String serverId, String key) {
		return values(serverId).getString(key, null);
	}

	/** Removes one value. */
	public static boolean removeValue(String serverId, String key) {
		return values(serverId).edit().remove(key).commit();
	}

	/** Removes every value of the game. */
	public static boolean clearValues(String serverId) {
		return values(serverId).edit().clear().commit();
	}

	/** The game ids that hold values written by the given game version. */
	public static List<String> getServerIdsOfVersion(String version) {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, ?> entry : index().getAll().entrySet()) {
			if (entry.getKey().startsWith("version.") && version.equals(entry.getValue())) {
				ids.add(entry.getKey().substring("version.".length()));
			}
		}
		return ids;
	}

	/** Makes the game id current. */
	public static void setCurrentServerId(String serverId) {
		index().edit().putString("current", serverId).commit();
	}

	/** The current game id, null before any. */
	public static String getCurrentServerId() {
		return index().getString("current", null);
	}

	public static boolean putCurrentValue(String key, String value) {
		return getCurrentServerId() != null && putValue(getCurrentServerId(), key, value);
	}

	public static String getCurrentValue(String key) {
		return getCurrentServerId() == null ? null : getValue(getCurrentServerId(), key);
	}

	public static boolean removeCurrentValue(String key) {
		return getCurrentServerId() != null && removeValue(getCurrentServerId(), key);
	}
}
