package unnamed;

/**
 * Checked exception that wraps an ErrorInfo. Its message is errorInfo.description, so getMessage()
 * returns the same text.
 */
public final class ApiErrorException extends Exception {
    /**
     * 例外が発生した際のエラー情報
     */
    ErrorInfo errorInfo;

    /**
     * constructor
     *
     * @param errorInfo エラーレスポンスの内容
     */
    private ApiErrorException(final ErrorInfo errorInfo) {
        // Delegates with a null cause.
        this(errorInfo, null);
    }

    /**
     * constructor
     *
     * @param errorCode   エラーレスポンスのエラーコード
     * @param description エラーレスポンスの詳細
     */
    public ApiErrorException(final int errorCode, final String description) {
        this(new ErrorInfo(errorCode, description));
    }

    /**
     * constructor
     *
     * @param errorInfo エラーレスポンスの内容
     * @param e         原因<code>Exception</code>
     */
    private ApiErrorException(final ErrorInfo errorInfo, final Exception e) {
        // errorInfo must be non-null, because it is dereferenced here before the field is set.
        super(errorInfo.description, e);

        this.errorInfo = errorInfo;
    }

    /**
     * constructor
     *
     * @param errorCode   エラーレスポンスのエラーコード
     * @param description エラーレスポンスの詳細
     * @param e           原因<code>Exception</code>
     */
    public ApiErrorException(final int errorCode, final String description, final Exception e) {
        this(new ErrorInfo(errorCode, description), e);
    }
}
