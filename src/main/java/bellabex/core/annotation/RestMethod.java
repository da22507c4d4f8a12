/*
 * Marks a service method the servlet may call. Value lists the allowed HTTP verbs, matched
 * exactly. ContentType is set on the response, and a non-empty responseEncoding overrides the
 * charset.
 */
package bellabex.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface RestMethod {
    String[] value();

    String contentType() default "text/xml";
    
    String responseEncoding() default "";
}
