package bellabex.core.aspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the advice in the order added, each around the rest of the chain, then the method.
 */
public class AspectChain {

    private Method method;
    private Object target;
    private Object[] params;
    private List<AspectBase> aspects = new ArrayList<AspectBase>();
    private List<Annotation> annotations = new ArrayList<Annotation>();
    private int next = 0;

    public void setMainMethod(Method method, Object target, Object[] params) {
        this.method = method;
        this.target = target;
        this.params = params;
    }

    public void addAdvice(AspectBase aspect, Annotation annotation) {
        aspects.add(aspect);
        annotations.add(annotation);
    }

    /**
     * An exception that the method throws comes out as itself.
     */
    public Object invoke() throws Exception {
        if (next < aspects.size()) {
            int i = next++;
            return aspects.get(i).invoke(this, annotations.get(i));
        }
        try {
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }
}
