package unnamed;

import org.json.JSONObject;

/**
 * Every path reports through callback.onFailure, with the status taken from ErrorCode.responseCode
 * and null as the second argument.
 */
public final class ResponseSender {

    /**
     * <p>Make Sakasho error response, and send it to a client.</p>
     * <p>This method always make error info from {@link ErrorCode#UNKNOWN_ERROR}.</p>
     */
    public static void respondWithMessage(final ResponseCallback callback, final String message) {
        respondWithError(callback, ErrorCode.UNKNOWN_ERROR, message);
    }

    /**
     * <p>Make Sakasho error response, and send it to a client.</p>
     *
     * @param errorCode {@link ErrorCode} indicating the error reason.
     * @param message Message to send to the client.
     */
    public static void respondWithError(final ResponseCallback callback, final ErrorCode errorCode, final String message) {
        // A null callback means nobody receives the error, so it is dropped without throwing.
        if (callback == null) {
            return;
        }

        final String resBody = ErrorResponses.buildErrorJsonMessage(errorCode.code, message);
        final byte[] responseBytes = ByteCodec.encode(resBody);
        callback.onFailure(errorCode.responseCode, null, responseBytes);
    }

    /**
     * <p>Make Sakasho error response, and send it to a client.</p>
     *
     * @param errorCode {@link ErrorCode} indicating the error reason.
     * @param errorDetail JSON object of error detail.
     * @param appErrorInfo JSON object of error and SAKASHO_ parameters, it may be nullable.
     */
    public static void respondWithErrorDetail(final ResponseCallback callback, final ErrorCode errorCode, final JSONObject errorDetail, final JSONObject appErrorInfo) {
        if (callback == null) {
            return;
        }

        // appErrorInfo keys are copied first. An error_code or error_detail key inside it is
        // therefore overwritten when errorCode.code or errorDetail is non-null.
        final String resBody = ErrorResponses.buildErrorJson(errorCode.code, errorDetail, appErrorInfo);
        final byte[] responseBytes = ByteCodec.encode(resBody);
        callback.onFailure(errorCode.responseCode, null, responseBytes);
    }
}
