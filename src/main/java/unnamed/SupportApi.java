/*
 * Builds web page URLs that carry a freshly issued temporary token, device details and the stored
 * locale and time zone, and keeps that localization setting on the device. Public getters validate
 * their arguments and call requestUrlWithToken. It gets a token through
 * requestTemporaryTokenWithFallback, adds a url_with_token field to the server's JSON and passes
 * the re-encoded body to the caller. Device details are cached in static fields by
 * initDeviceParams, which must run before any URL is built, or commonQuery is still null. The
 * localization setting is written by setLocalization and read back by getLocalization and by URL
 * building.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportApi {
	
	// call this method first
	public static boolean initDeviceParams(Activity activity) {
		
		appVersion = SakashoSystem.getAppVersionName(activity);
		osVersion = Build.VERSION.RELEASE;
		modelName = Build.MODEL;
		
		// Starts with '&' because it is always appended after the token parameter, e.g.
		// "&_app_version=1.0&_os=android&_os_version=13&_model_name=Pixel".
		commonQuery = "&_app_version="+EncodingUtils.urlEncode(appVersion)
				    + "&_os=android"
				    + "&_os_version="+EncodingUtils.urlEncode(osVersion)
				    + "&_model_name="+EncodingUtils.urlEncode(modelName);
				
		return true;
	}
	
	/**
	 * Public callers always get the sss temporary token, with no fallback to the game token.
	 */
	public static void requestTemporaryToken(ResponseCallback callback) {	
		requestTemporaryTokenWithFallback(false, callback);
	}
	
	/**
	 * With fallback on, a failed sss token request whose code is GENERAL_ERROR and whose message
	 * equals the THREE_LEGGED_TOKEN_UNAVAILABLE code is retried once against game_temporary_token.
	 */
	private static void requestTemporaryTokenWithFallback(boolean is_need_game_token_fallback, ResponseCallback callback) {
		if (is_need_game_token_fallback) {
			final SakashoRequest request = new SakashoRequest();
			request.path = "/v1/sss_token/temporary_token";
			request.method = 1;
			request.send(new CookedResponseDelegate(new ResponseCallback() {
				@Override
				public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
					if (callback != null) {
						callback.onSuccess(statusCode, headers, body);
					}
				}
				@Override
				public void onFailure(int statusCode, String errorCode, byte[] body) {
					// The detail message may be null, which is why the comparison below calls
					// equals on the constant rather than on the cause.
					String code = ErrorResponses.extractErrorCode(errorCode, body);
					String cause = JsonUtils.getStringOrDefault(
									ErrorResponses.extractErrorDetail(body), 
									"message", null);

					if (code.equals(ErrorCode.GENERAL_ERROR.code)
							&& ErrorCode.THREE_LEGGED_TOKEN_UNAVAILABLE.code.equals(cause)) {
						// 3-legged token is not supported. fallback user-game token
						final SakashoRequest request = new SakashoRequest();
						request.path = "/v1/sss_token/game_temporary_token";
						request.method = 1;
						// The fallback answer goes straight to the caller's callback, which then
						// finds game_temporary_token instead of sss_temporary_token in the body.
						request.sendWithoutRetry(new CookedResponseDelegate(callback));
						return;
					}
					
					if (callback != null) {
						callback.onFailure(statusCode, errorCode, body);
					}
				}
				@Override
				public int getResponseCode() {
					if (callback != null) {
						return callback.getResponseCode();
					}
					return 0;
				}
			}));
		} else {
			final SakashoRequest request = new SakashoRequest();
			request.path = "/v1/sss_token/temporary_token";
			request.method = 1;
			request.send(new CookedResponseDelegate(callback));
		}
	}
	
	/**
	 * Used by every page getter below; the path may already carry a query, and the token and
	 * device parameters are added after it.
	 */
	private static void requestUrlWithToken(final String path, final boolean is_need_game_token_fallback, final ResponseCallback callback) {
  
		requestTemporaryTokenWithFallback(is_need_game_token_fallback, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
				
				final String json = ByteCodec.decode(body);		
				
				try {
					String temporaryKey = SAKASHO_KEY_NAME; 
					JSONObject json_obj = new JSONObject(json);
					// Only in fallback mode can the body lack the sss key, meaning the game token
					// was issued, so the URL parameter name switches to match.
					if (is_need_game_token_fallback && !json_obj.has(SAKASHO_KEY_NAME)) {
						temporaryKey = GAME_KEY_NAME;
					}
					
					// Locale and time zone are added before the token, so the token is never first
					// unless the setting is still the default.
					String localizationPath = appendLocalizationQuery(path);
					
					int query_head = localizationPath.indexOf('?');
					// The connector comes from the path after localization, e.g. "/inquiries" with
					// a user setting becomes "/inquiries?locale=en&time_zone=PST", so the token
					// follows with '&'.
					char connector = (query_head == -1) ? '?' : '&';
					String originalUrlEncodedToken = 
							JsonUtils.getStringOrNull(json_obj, temporaryKey);					
					// Result for a plain path with the default setting: web base URL +
					// "/inquiries?sss_temporary_token=" + encoded token + commonQuery.
					json_obj.put("url_with_token", 
								SakashoSystem.getWebBaseUrl() 
								+ localizationPath + connector
								+ temporaryKey + "=" 
								+ EncodingUtils.urlEncode(originalUrlEncodedToken)
								+ commonQuery);

					if (callback != null) {
						callback.onSuccess(statusCode, headers, ByteCodec.encode(json_obj.toString()));
					}
				} catch (JSONException e) {
					// A body that is not valid JSON is reported as INVALID_JSON and no URL is
					// produced.
					ResponseSender.respondWithError(callback,
									ErrorCode.INVALID_JSON, null);
				}			
			}
			@Override
			public void onFailure(int statusCode, String errorCode, byte[] body) {
				if (callback != null) {
					callback.onFailure(statusCode, errorCode, body);
				}
			}
			@Override
			public int getResponseCode() {
				if (callback != null) {
					return callback.getResponseCode();
				}
				return 0;
			}	
			
		});
	}
	
	/**
	 * Unlike requestUrlWithToken, the locale comes from the argument, not the stored setting, and
	 * the time zone is the device's default zone ID such as "Asia/Tokyo".
	 */
	public static void requestUrlWithSssAndLocale(final String path, final String overridedTargetLocale, final ResponseCallback callback) {
		requestTemporaryTokenWithFallback(false, new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
	
				final String json = ByteCodec.decode(body);
	
				try {
					JSONObject json_obj = new JSONObject(json);
	
					String temporaryKey = SAKASHO_KEY_NAME; 
					
					String originalUrlEncodedToken = JsonUtils.getStringOrNull(json_obj, temporaryKey);
					String timezoneId = TimeZone.getDefault().getID();
					
					// A HashMap gives no fixed order, so the parameters may appear in any order;
					// locale and time zone go in without URL encoding.
					Map<String, String> queries = new HashMap<String, String>(); 
					queries.put(SAKASHO_KEY_NAME, EncodingUtils.urlEncode(originalUrlEncodedToken));
					queries.put("locale", overridedTargetLocale);
					queries.put("time_zone", timezoneId);
					queries.put("_app_version", EncodingUtils.urlEncode(appVersion));
					queries.put("_os", "android");
					queries.put("_os_version", EncodingUtils.urlEncode(osVersion));
					queries.put("_model_name", EncodingUtils.urlEncode(modelName));
					StringBuffer sb = new StringBuffer();
					for (Map.Entry<String, String> entry : queries.entrySet()) {
						sb.append(entry.getKey() + "=" + entry.getValue() + "&");
					}
					String query = sb.toString();
					// The map always holds seven entries, so there is always a trailing '&' to
					// cut.
					query = query.substring(0, query.length() - 1);

					// The connector is decided from the raw path here, since no stored
					// localization is appended.
					int query_head = path.indexOf('?');
					char connector = (query_head == -1) ? '?' : '&';
					json_obj.put("url_with_token", SakashoSystem.getWebBaseUrl()
							+ path + connector
							+ query);
	
					if (callback != null) {
						callback.onSuccess(statusCode, headers,
								ByteCodec.encode(json_obj.toString()));
					}
				} catch (JSONException e) {
					ResponseSender.respondWithError(callback,
									ErrorCode.INVALID_JSON, null);
				}
			}

			@Override
			public void onFailure(int statusCode, String errorCode,
					byte[] body) {
				if (callback != null) {
					callback.onFailure(statusCode, errorCode, body);
				}
			}

			@Override
			public int getResponseCode() {
				if (callback != null) {
					return callback.getResponseCode();
				}
				return 0;
			}

		});
	}
	
	// auth.is_need_game_token_fallback -> true
	public static void getTemplate(String templateName, ResponseCallback callback) {
		
		try {
			// An argument the validator rejects is answered with INVALID_ARGUMENT and no token is
			// requested.
			ArgumentValidator.checkNonEmptyString(templateName);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		requestUrlWithToken("/templates/"+EncodingUtils.urlEncode(templateName), true, callback);
	}
	

	public static void getOriginalTemplate(String originalTemplateName, ResponseCallback callback) {
		
		try {
			ArgumentValidator.checkNonEmptyString(originalTemplateName);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		requestUrlWithToken("/original_templates/"+EncodingUtils.urlEncode(originalTemplateName), false, callback);
	}
	
	public static void reportViolation(int offenderPlayerId, String offenderPlayerName, String violationContentExtra, ResponseCallback callback) {
		
		// Zero and negative IDs are rejected before any request.
		if (offenderPlayerId <= 0) {
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("/violation_reports?offender_player_id=");
		builder.append(offenderPlayerId);
		// A null or empty name or extra text is left out of the query instead of being sent empty.
		if (offenderPlayerName != null && offenderPlayerName.length() > 0) {
			String offenderPlayerNameUrlEncoded = EncodingUtils.urlEncode(offenderPlayerName);
			builder.append("&offender_player_name=");
			builder.append(offenderPlayerNameUrlEncoded);
		}
		if (violationContentExtra != null && violationContentExtra.length() > 0) {
			String violationContentExtraUrlEncoded = EncodingUtils.urlEncode(violationContentExtra);
			builder.append("&violation_content_extra=");
			builder.append(violationContentExtraUrlEncoded);
		}
		// This path already has a query, so localization, token and device parameters are all
		// joined with '&'.
		requestUrlWithToken(builder.toString(), false, callback);
	}
	
	public static void getVirtualCurrencyBalances(int[] virtualCurrencies, ResponseCallback callback) {
		
		try {
			ArgumentValidator.checkNonEmptyIntArray(virtualCurrencies);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		requestUrlWithToken("/payment/virtual_currencies/"+ByteCodec.join(virtualCurrencies, ",")+"/balances", false, callback);
	}
	
	public static void editPlayerSavedData(String savedDataId, ResponseCallback callback) {
		
		try {
			ArgumentValidator.checkNonEmptyString(savedDataId);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		// The ID is URL-encoded, so characters such as '/' in it cannot split the path.
		requestUrlWithToken("/player_saved_data/"+EncodingUtils.urlEncode(savedDataId)+"/edit", false, callback);
	}
	
	public static void setLocalization(String locale, String timeZone,
			ResponseCallback callback) {
		
		// Only four locales and the listed time zone abbreviations pass; both arguments must be
		// non-null, since equals is called on them.
		if (!(locale.equals("ja")
				|| locale.equals("en")
				|| locale.equals("zh_TW")
				|| locale.equals("ko"))
				|| 
	
			!(timeZone.equals("ADT")
			|| timeZone.equals("AKDT")
			|| timeZone.equals("AKST")
			|| timeZone.equals("AST")
			|| timeZone.equals("CDT")
			|| timeZone.equals("CST")
			|| timeZone.equals("ChST")
			|| timeZone.equals("EDT")
			|| timeZone.equals("EST")
			|| timeZone.equals("HADT")
			|| timeZone.equals("HAST")
			|| timeZone.equals("HKT")
			|| timeZone.equals("HST")
			|| timeZone.equals("JST")
			|| timeZone.equals("KST")
			|| timeZone.equals("MDT")
			|| timeZone.equals("MST")
			|| timeZone.equals("MDT")
			|| timeZone.equals("NST")
			|| timeZone.equals("PDT")
			|| timeZone.equals("PST")
			|| timeZone.equals("SST")
			|| timeZone.equals("UTC")
			|| timeZone.equals("WAKT")
				)) {
			
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("locale", locale);
			jsonObj.put("time_zone", timeZone);
			// is_default false marks a user choice, which appendLocalizationQuery adds to URLs;
			// the built-in default is never added.
			jsonObj.put("is_default", false);
			// The setting is saved as a JSON string under the sss_localization key; a failed save
			// ends the call with GENERAL_ERROR.
			boolean isSaveSuccess = SakashoSystem.putCurrentValue(
					SAKASHO_LOCALIZATION_SETTING_KEY_NAME, jsonObj.toString());
			if (!isSaveSuccess) {
				ResponseSender.respondWithError(callback, ErrorCode.GENERAL_ERROR, null);
				return;
			}
		} catch (JSONException e) {
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_JSON, null);
			// go through even if error occurred. maybe not happened 
		}
		
		// set is success
		callback.onSuccess(
				HttpURLConnection.HTTP_OK,
				new HttpHeader[0], 
				ByteCodec.encode(jsonObj.toString()));
	}
	
	// if localization is not set, ja / JST
	public static void getLocalization(ResponseCallback callback) {
		// Returns the stored setting, or the ja/JST default when none was saved, as a local 200
		// answer.
		callback.onSuccess(
				HttpURLConnection.HTTP_OK,
				new HttpHeader[0], 
				ByteCodec.encode(loadLocalization().toString()));
	}
	
	/**
	 * A stored string that fails to parse yields an empty object, which appendLocalizationQuery
	 * treats as the default.
	 */
	private static JSONObject loadLocalization() {
		String stored = SakashoSystem.getCurrentValue(SAKASHO_LOCALIZATION_SETTING_KEY_NAME);
		
		JSONObject jsonObj = new JSONObject();
		
		try {
			if (stored != null) {
				jsonObj = new JSONObject(stored);
			} else {
				jsonObj.put("locale", "ja");
				jsonObj.put("time_zone", "JST");
				jsonObj.put("is_default", true);
			}
		} catch (JSONException e){
			// go through even if error occurred. maybe not happened 
		}
		
		return jsonObj;
	}
	
	private static String appendLocalizationQuery(String path) {
		
		JSONObject jsonObj = loadLocalization();
		
		StringBuilder builder = new StringBuilder();
		builder.append(path);
		
		// Starts true, so a missing or unreadable is_default adds no parameters.
		boolean is_default = true;
		try {
			is_default = jsonObj.getBoolean("is_default");
		} catch (JSONException e) {
			// go through even if error occurred. maybe not happened 
		}
		// Example: stored {"locale":"en","time_zone":"PST","is_default":false} turns
		// "/information" into "/information?locale=en&time_zone=PST".
		if (!is_default) {
			int query_head = path.indexOf('?');
			char connector = (query_head == -1) ? '?' : '&';		
			// If either value is missing, the exception comes before any append, so the path comes
			// back unchanged.
			try {
				String locale = jsonObj.getString("locale");
				String time_zone = jsonObj.getString("time_zone");
				
				builder.append(connector);
				builder.append("locale=");
				builder.append(locale);
				builder.append("&time_zone=");
				builder.append(time_zone);
			} catch (JSONException e) {
				// go through even if error occurred. maybe not happened 
			}
		}
		
		return builder.toString();
	}

	public static void getInformationDetail(String uniqueKey, ResponseCallback callback) {
		try {
			ArgumentValidator.checkNonEmptyString(uniqueKey);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		
		// The key goes into an existing query, so the later parameters are appended with '&'.
		requestUrlWithToken("/information"+"/detail?unique_key="+EncodingUtils.urlEncode(uniqueKey), false, callback);
	}

	/**
	 * The getters from here on take no arguments and differ only by path; none uses the game token
	 * fallback.
	 */
	public static void getInformationTop(ResponseCallback callback) {
		requestUrlWithToken("/information/top", false, callback);
	}
	
	public static void getInformation(ResponseCallback callback) {
		requestUrlWithToken("/information", false, callback);
	}
	
	public static void getInquiries(ResponseCallback callback) {
		requestUrlWithToken("/inquiries", false, callback);
	}

	public static void getOpinionForm(ResponseCallback callback) {
		requestUrlWithToken("/opinions/new", false, callback);
	}
	public static void getPlayerSavedData(ResponseCallback callback) {
		requestUrlWithToken("/player_saved_data", false, callback);
	}
	
	public static void getBbsGuildThreads(ResponseCallback callback) {
		requestUrlWithToken("/bbs_guild_threads", false, callback);
	}
	
	/**
	 * Storage key for the localization JSON shared by setLocalization and loadLocalization.
	 */
	private static final String SAKASHO_LOCALIZATION_SETTING_KEY_NAME = "sss_localization";
	/**
	 * Both the response field read for the token and the URL parameter name it is sent under.
	 */
	private static final String SAKASHO_KEY_NAME = "sss_temporary_token";
	/**
	 * Used instead only when fallback is on and the response lacks the sss key.
	 */
	private static final String GAME_KEY_NAME = "game_temporary_token";
	
	private SupportApi() {
	}
	
	/**
	 * These device fields and commonQuery stay null until initDeviceParams runs.
	 */
	private static String appVersion;
	private static String osVersion;
	private static String modelName;
	private static String commonQuery;
}
