package jp.obtarel.sakasho.core.delegate;

import unnamed.BaseResponseHandler;
import unnamed.ByteCodec;
import unnamed.ErrorCode;
import unnamed.ErrorResponses;
import unnamed.HttpHeader;
import unnamed.JsonUtils;
import unnamed.ResponseCallback;
import unnamed.ResponseSender;

/**
 * Hands a server's answer on to the caller: a success as it came, a failure with a body that
 * always holds error_code (INVALID_PARAMETER and BAD_REQUEST become INVALID_ARGUMENT,
 * SESSION_EXPIRED becomes AUTHENTICATION_REQUIRED).
 */
public class CookedResponseDelegate extends BaseResponseHandler {

	public CookedResponseDelegate(ResponseCallback callback) {
		super(callback);
	}

	/**
	 * Used over cacheable requests; their answers are handled the same way.
	 */
	public CookedResponseDelegate(ResponseCallback callback, boolean cacheable) {
		this(callback);
	}

	@Override
	public void handleSuccess(int httpStatusCode, HttpHeader[] responseHeaders, byte[] body) {
		forwarder.onSuccess(httpStatusCode, responseHeaders, body);
	}

	@Override
	public void handleFailure(int httpStatusCode, String errCode, byte[] body) {
		String code = ErrorResponses.extractErrorCode(errCode, body);
		ErrorCode mapped = ErrorResponses.errorCodeFor(code);
		if (mapped != null) {
			ResponseSender.respondWithErrorDetail(forwarder, mapped, ErrorResponses.extractErrorDetail(body),
					JsonUtils.parseSakashoParams(body));
		} else {
			forwarder.onFailure(httpStatusCode, null,
					ByteCodec.encode(ErrorResponses.buildErrorResponse(httpStatusCode, code, null, body)));
		}
	}
}
