package bellabex.core.aspect;

import java.lang.annotation.Annotation;

/**
 * Advice run around a service method. An annotation type marked @Aspect(X.class), put on a
 * service class or method, makes the servlet run an X with that annotation.
 */
public abstract class AspectBase {

    /**
     * @param chain chain.invoke() runs the rest of the chain and the method, and gives its result
     * @param annotation the annotation that added this advice
     * @return the result of the call; an advice may change it, or stop the call by returning or
     *         throwing without going on
     */
    public abstract Object invoke(AspectChain chain, Annotation annotation) throws Exception;
}
