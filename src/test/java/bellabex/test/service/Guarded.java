/*
 * Exposes three GET methods for exercising aspects. Traced annotations bind the Trace aspect,
 * which either wraps a method's result in its tag or refuses the call. A third method throws a
 * data-empty error with no aspect of its own.
 */
package bellabex.test.service;

import bellabex.core.annotation.Aspect;
import bellabex.core.annotation.RestMethod;
import bellabex.core.annotation.SimpleXml;
import bellabex.core.aspect.AspectBase;
import bellabex.core.aspect.AspectChain;
import bellabex.core.exception.DataEmptyException;
import bellabex.core.exception.ForbiddenException;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A service whose class and methods carry aspects. */
@SimpleXml
@Guarded.Traced("class")
public class Guarded {
    /**
     * Counts entries into the body of denied; Trace throws first for the "deny" tag, so a count
     * that does not change shows the body was skipped.
     */
    public static int calls;

    @Retention(RetentionPolicy.RUNTIME)
    @Aspect(Trace.class)
    public @interface Traced {
        String value();
    }

    /** Wraps the result in its tag, or refuses the call when the tag is "deny". */
    public static class Trace extends AspectBase {
        @Override
        public Object invoke(AspectChain chain, Annotation annotation) throws Exception {
            String tag = ((Traced) annotation).value();
            if (tag.equals("deny")) {
                throw new ForbiddenException("denied");
            }
            // For wrapped, "body" becomes method(body) from this step alone.
            return tag + "(" + chain.invoke() + ")";
        }
    }

    @RestMethod("GET")
    @Traced("method")
    public String wrapped() {
        return "body";
    }

    @RestMethod("GET")
    @Traced("deny")
    public String denied() {
        calls++;
        return "body";
    }

    @RestMethod("GET")
    public String empty() {
        throw new DataEmptyException("none");
    }
}
