package bellabex.core.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance of each class, made on first use and kept until clear().
 */
public class InstanceProvider {

    private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

    public synchronized Object get(Class<?> cl) throws ReflectiveOperationException {
        Object instance = instances.get(cl);
        if (instance == null) {
            instance = cl.getDeclaredConstructor().newInstance();
            instances.put(cl, instance);
        }
        return instance;
    }

    public synchronized void clear() {
        instances.clear();
    }
}
