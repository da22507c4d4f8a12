/*
 * JUnit runs each subclass's tests once per path, setting path to "/rest" or "/gae"; the path also
 * names each run.
 */
package bellabex.test;

import java.util.Arrays;
import java.util.List;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/** Runs each test through RestServlet and through GaeRestServlet. */
@RunWith(Parameterized.class)
public abstract class BothServlets {
    @Parameters(name = "{0}")
    public static List<String> paths() {
        return Arrays.asList("/rest", "/gae");
    }

    @Parameter
    public String path;
}
