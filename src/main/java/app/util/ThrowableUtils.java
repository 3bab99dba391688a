/*
 * Finds Throwable's addSuppressed and getSuppressed by reflection in the static initializer of the
 * nested holder, and attaches suppressed exceptions through the stored Method. If no matching
 * method is found the field stays null and addSuppressed does nothing. Reflection failures leave
 * through sneakyThrow without being wrapped or declared.
 */
package app.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import kotlin.collections.ArraysKt;

import platform.DefaultPlatformImpl;
import platform.PlatformImpl;

public abstract class ThrowableUtils {
    public void addSuppressed(Throwable cause, Throwable exception) {
        // The first read of this field runs the holder's static initializer, so the reflective
        // scan happens once per loaded class.
        Method method = SuppressedMethods.addSuppressedMethod;
        if (method != null) {
            try {
                method.invoke(cause, exception);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // The reflective exception itself propagates, not its cause; sneakyThrow always
                // throws, so this throw statement is never reached and only ends the branch.
                throw sneakyThrow(e);
            }
        }
    }

    public PlatformImpl createDefaultImpl() {
        // Returns a new instance on every call.
        return new DefaultPlatformImpl();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown
        // unchanged.
        throw (T) thrown;
    }

    public static final class SuppressedMethods {
        public static final Method addSuppressedMethod;
        public static final SuppressedMethods instance = new SuppressedMethods();
        public static final Method getSuppressedMethod;

        static {
            // getMethods lists public methods, inherited ones included, in no set order, so each
            // scan below keeps the first match it meets.
            Method[] methods = Throwable.class.getMethods();
            int index = 0;
            Method getSuppressed = null;
            Method addSuppressed = null;
            while (true) {
                if (index < methods.length) {
                    Method candidate = methods[index];
                    if (Objects.equals(candidate.getName(), "addSuppressed")) {
                        // Accepts only an overload with exactly one parameter of type Throwable;
                        // singleOrNull gives null for zero or several parameters, so those never
                        // match.
                        if (Objects.equals(ArraysKt.singleOrNull(candidate.getParameterTypes()), Throwable.class)) {
                            addSuppressed = candidate;
                            break;
                        }
                    }
                    index++;
                } else {
                    break;
                }
            }
            // Remains null when the scan ends without a match, which turns addSuppressed into a
            // no-op.
            addSuppressedMethod = addSuppressed;
            index = 0;
            while (true) {
                if (index >= methods.length) {
                    break;
                }
                Method candidate = methods[index];
                // Matches on the name alone; parameters are not checked here.
                if (Objects.equals(candidate.getName(), "getSuppressed")) {
                    getSuppressed = candidate;
                    break;
                }
                index++;
            }
            getSuppressedMethod = getSuppressed;
        }
    }
}
