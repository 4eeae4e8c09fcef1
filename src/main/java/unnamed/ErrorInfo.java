package unnamed;

/**
 * The outcome of an operation: a code (0 is success) and its description.
 */
public final class ErrorInfo {
    public final int code;
    public final String description;

    public ErrorInfo(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "ErrorInfo: " + description + " (code " + code + ")";
    }
}
