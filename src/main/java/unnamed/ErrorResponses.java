/*
 * Builds the JSON error bodies handed to failure callbacks and reads error fields back out of raw
 * response bytes. buildErrorJsonMessage and buildErrorResponse wrap an optional message into an
 * error_detail object and decode an optional response body, and both end in buildErrorJson, which
 * merges everything into one JSON string. extractErrorCode and extractErrorDetail parse a body
 * again, swallow parse failures and fall back to defaults.
 */
package unnamed;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponses {

    private static final String TAG = ErrorResponses.class.getSimpleName();

    private ErrorResponses() {
        // not instantiable
    }

    /**
     * There is no body to merge, so the result holds only error_code and, when message is
     * non-null, error_detail with that message.
     */
    public static String buildErrorJsonMessage(final String errorCode, final String message) {
        return buildErrorResponse(ErrorCode.UNKNOWN_ERROR.responseCode, errorCode, message, null);
    }

    public static String buildErrorResponse(final int httpStatusCode, final String errorCode, final String message, final byte[] responseBody) {
        final JSONObject errorDetailObj;
        if (message != null) {
            errorDetailObj = new JSONObject();
            try {
                errorDetailObj.put("message", message);
            } catch (final JSONException e) {
            }
        } else {
            errorDetailObj = null;
        }
        return buildErrorResponseFromBody(httpStatusCode, errorCode, errorDetailObj, responseBody);
    }

    private static String buildErrorResponseFromBody(final int httpStatusCode, final String errorCode, final JSONObject errorDetail, final byte[] responseBody) {
        JSONObject json;

        // A body that is absent, empty or not a JSON object is treated the same way: nothing from
        // it is merged.
        if (responseBody != null && responseBody.length > 0) {
            final String jsonStr = ByteCodec.decode(responseBody);
            try {
                json = new JSONObject(jsonStr);
            } catch (final JSONException e) {
                json = null;
            }
        } else {
            json = null;
        }

        return buildErrorJson(errorCode, errorDetail, json);
    }

    public static String buildErrorJson(final String errorCode, final JSONObject errorDetail, final JSONObject responseJson) {
        final JSONObject errJson = new JSONObject();
        try {
            // Body entries are copied first so that error_code and error_detail written below
            // overwrite same-named keys; e.g. body {"error_code":"a","k":1} with errorCode "b"
            // yields {"error_code":"b","k":1}.
            if (responseJson != null) {
                final Iterator<String> keys = responseJson.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final Object value = responseJson.opt(key);
                    if (value != null) {
                        errJson.put(key, value);
                    }
                }
            }

            if (errorCode != null) {
                errJson.put("error_code", errorCode);
            }

            if (errorDetail != null) {
                errJson.put("error_detail", errorDetail);
            }

        } catch (final JSONException e) {
            throw new RuntimeException("Can't happen!", e);
        }

        return errJson.toString();
    }

    public static String extractErrorCode(final String defaultErrorCode, final byte[] bodyBytes) {
        // A non-null default is returned as is, without parsing the body; only when it is null is
        // the body's error_code tried, then UNKNOWN_ERROR's code if that is missing, null or
        // unparsable.
        String ret = defaultErrorCode;
        if (ret == null) {
            if (bodyBytes != null && bodyBytes.length > 0) {
                final String rawJsonStr = ByteCodec.decode(bodyBytes);
                try {
                    final JSONObject errJson = new JSONObject(rawJsonStr);
                    ret = JsonUtils.getStringOrDefault(errJson, "error_code", null);
                } catch (final JSONException e) {
                }
            }
            if (ret == null) {
                ret = ErrorCode.UNKNOWN_ERROR.code;
            }
        }
        return ret;
    }

    /**
     * Folds two server codes into INVALID_ARGUMENT and one into AUTHENTICATION_REQUIRED; any other
     * code, including null, yields null, so callers must handle that.
     */
    public static ErrorCode errorCodeFor(final String errorCode) {
        if (ErrorCode.INVALID_PARAMETER.code.equals(errorCode) || ErrorCode.BAD_REQUEST.code.equals(errorCode)) {
            return ErrorCode.INVALID_ARGUMENT;
        } else if (ErrorCode.SESSION_EXPIRED.code.equals(errorCode)) {
            return ErrorCode.AUTHENTICATION_REQUIRED;
        } else {
            return null;
        }
    }

    /**
     * Extract error_detail in response body.
     * Return an empty JSONObject if it's absent.
     */
    public static JSONObject extractErrorDetail(final byte[] bodyBytes) {
        JSONObject errorDetail = null;
        if (bodyBytes != null && bodyBytes.length > 0) {
            final String rawJsonStr = ByteCodec.decode(bodyBytes);
            try {
                final JSONObject errJson = new JSONObject(rawJsonStr);
                errorDetail = errJson.optJSONObject("error_detail");
            } catch (final JSONException e) {
            }
        }
        // Empty bodies, unparsable bodies and bodies lacking an error_detail object all end here,
        // so callers never get null.
        if (errorDetail == null) {
            errorDetail = new JSONObject();
        }
        return errorDetail;
    }
}
