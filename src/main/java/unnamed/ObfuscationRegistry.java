package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Classes registered under a short name, so they can be found by that name.
 */
public final class ObfuscationRegistry {
    private static final Map<String, Class> classes = new HashMap<String, Class>();

    private ObfuscationRegistry() {
    }

    public static synchronized void register(Class c, String name) {
        classes.put(name, c);
    }

    public static synchronized void unregister(Class c, String name) {
        if (classes.get(name) == c) {
            classes.remove(name);
        }
    }
}
