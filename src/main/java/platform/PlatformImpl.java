/*
 * A one-method hook that links two throwables; UtilTest expects the exception to become the
 * cause's suppressed one.
 */
package platform;

public interface PlatformImpl {
    void addSuppressed(Throwable cause, Throwable exception);
}
