/*
 * Supplies a zero-length body and trailer, typed application/octet-stream, sharing one empty array
 * across all calls.
 */
package unnamed;

public final class EmptyRequestBody implements RequestBody {

  private static final byte[] EMPTY = new byte[0];

  @Override
  public final byte[] getContent() {
    return EMPTY;
  }

  @Override
  public final byte[] getTrailer() {
    return EMPTY;
  }

  @Override
  public final String getContentType() {
    return "application/octet-stream";
  }
}
