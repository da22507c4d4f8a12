package bellabex.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a service method parameter to a request parameter and states its checks. Empty strings,
 * false and 0 mean the rule is unset.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface RestParam {
    // Request parameter name.
    String name();

    // Shown in messages in place of the name. Empty looks the name up in param_resource.
    String description() default "";

    boolean required() default false;

    // Names of sibling parameters, of which at least one must be given when this one is empty.
    String[] requiredAnyOne() default { "" };

    // Every element of an array parameter must be given.
    boolean requiredInArray() default false;

    int maxLength() default 0;

    int minLength() default 0;

    // Must match the whole value.
    String pattern() default "";

    // An array parameter reads name + each suffix, e.g. "d" with {"_y","_m"} reads d_y and d_m.
    String[] suffix() default { "" };

    // Used when the request leaves the parameter empty.
    String def() default "";

    // A multipart request fills this parameter with the bytes of the file sent under the name.
    boolean binary() default false;
}
