package bellabex.core.provider;

/**
 * One instance of each service class, shared by every servlet of the web app.
 */
public class SingletonProvider {

    private static final InstanceProvider instances = new InstanceProvider();

    public static Object get(Class<?> cl) throws ReflectiveOperationException {
        return instances.get(cl);
    }

    public static void clear() {
        instances.clear();
    }
}
