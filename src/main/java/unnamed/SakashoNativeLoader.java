/*
 * Loads the "sakasho" native library at class initialisation; a missing library is silently
 * ignored.
 */
package unnamed;

public class SakashoNativeLoader implements NativeComponent {

    private static final String TAG = "e";

    static {
        try {
            System.loadLibrary("sakasho");
        } catch (final UnsatisfiedLinkError e) {
        }
    }
}
