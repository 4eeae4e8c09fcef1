package unnamed;

/**
 * Marks a class that loads the native library.
 */
public interface NativeComponent {
}
