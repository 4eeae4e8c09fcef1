package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

public class SakashoNativeLoader implements NativeComponent {

    private static final String TAG = "e";

    static {
        try {
            // A missing library is caught, so loading this class does not fail; native methods
            // then fail only when called.
            System.loadLibrary("sakasho");
        } catch (final UnsatisfiedLinkError e) {
            SakashoSystem.isLogEnabled();
        }
    }
}
