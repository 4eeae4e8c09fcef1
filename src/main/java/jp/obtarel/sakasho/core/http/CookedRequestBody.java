/*
 * Encodes the JSON string once, in the constructor, and serves the same bytes for every send, with
 * no trailer and a JSON content type.
 */
package jp.obtarel.sakasho.core.http;

import unnamed.ByteCodec;
import unnamed.RequestBody;

/**
 * JSON request body, sent as UTF-8.
 */
public class CookedRequestBody implements RequestBody {
	private final byte[] content;

	public CookedRequestBody(String json) {
		this.content = ByteCodec.encode(json);
	}

	@Override
	public final byte[] getContent() {
		// The stored array itself is returned each time, so a caller that writes into it changes
		// what later sends carry.
		return content;
	}

	@Override
	public final byte[] getTrailer() {
		return ByteCodec.EMPTY;
	}

	@Override
	public final String getContentType() {
		return "application/json";
	}
}
