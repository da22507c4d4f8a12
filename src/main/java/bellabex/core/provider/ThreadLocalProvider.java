package bellabex.core.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances kept per thread, keyed by class.
 */
public class ThreadLocalProvider {

    private static volatile ThreadLocal<Map<Class<?>, Object>> local = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Class<?> cl) {
        return local.get().get(cl);
    }

    public static void set(Class<?> cl, Object instance) {
        local.get().put(cl, instance);
    }

    /**
     * Drops the instances of every thread, not only the caller's.
     */
    public static void clear() {
        local = ThreadLocal.withInitial(HashMap::new);
    }
}
