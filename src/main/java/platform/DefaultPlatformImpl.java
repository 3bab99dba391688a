/*
 * Declares no members, so PlatformImpl's addSuppressed must come from the inherited
 * ThrowableUtils.
 */
package platform;

import app.util.ThrowableUtils;

public class DefaultPlatformImpl extends ThrowableUtils implements PlatformImpl {
}
