package dev.mivovex.mc.loader;

import dev.mivovex.mc.Mivovex;

/**
 * The dev-flag gate for dev-only classes. Code that names a dev-only class should only
 * load it when the property is set. Both guards behave the same way at their use sites:
 * if the class is missing from this jar despite the property, that is logged and the
 * feature stays off rather than turning into a crash.
 */
public final class DevClasses {
    private DevClasses() {}

    /**
     * A class that should load only while its property is explicitly {@code true}.
     * False, quiet, when the property is unset.
     */
    public static boolean wanted(ClassLoader loader, String property, String className) {
        // Only a case-insensitive "true" passes; any other value, or an unset property, gives
        // false.
        if (!Boolean.parseBoolean(System.getProperty(property))) return false;
        return availableOrLog(loader, property, className);
    }

    /**
     * A class that should load whenever its property is merely PRESENT, whatever its
     * value: presence is the request. False, quiet, when the property is unset.
     */
    public static boolean requested(ClassLoader loader, String property, String className) {
        // Presence alone counts, so even -Dprop=false requests the class here, unlike in wanted.
        if (System.getProperty(property) == null) return false;
        return availableOrLog(loader, property, className);
    }

    /** Whether the class is present on the given loader. */
    public static boolean present(ClassLoader loader, String className) {
        // Probes for the class file as a resource, so the check itself never loads or initializes
        // the class. Example: a.b.C becomes a/b/C.class.
        return loader.getResource(className.replace('.', '/') + ".class") != null;
    }

    private static boolean availableOrLog(ClassLoader loader, String property, String className) {
        if (present(loader, className)) return true;
        // Logged on every call that finds the class missing.
        Mivovex.LOG.warn("Mivovex: -D{} is set, but this jar has no dev classes (they run from a dev checkout only)", property);
        return false;
    }
}
