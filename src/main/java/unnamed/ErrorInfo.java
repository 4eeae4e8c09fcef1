package unnamed;

/**
 * The outcome of a billing or server call: a code (0 for success, else the billing service's
 * response code or the server's error) and its description.
 */
public final class ErrorInfo {
    final int code;
    final String description;

    public ErrorInfo(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return description + " (response: " + code + ")";
    }
}
