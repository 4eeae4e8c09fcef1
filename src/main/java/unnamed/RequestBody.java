package unnamed;

/**
 * The body of a POST, PUT or PATCH request.
 */
public interface RequestBody {
	byte[] getContent();

	byte[] getTrailer();

	String getContentType();
}
