/*
 * Gives ResourceBundle.getBundle a Control that opens each candidate .properties file itself and
 * reads it as UTF-8, so non-ASCII messages need no escaping. The standard lookup still walks the
 * candidate locales, e.g. en_US, then en, then the base bundle.
 */
package bellabex.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads .properties bundles as UTF-8 from the context class loader.
 */
public class ResourceBundleEx {

    private static final ResourceBundle.Control UTF8 = new ResourceBundle.Control() {
        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format,
                ClassLoader loader, boolean reload) throws IOException {
            InputStream in = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties"));
            // Returning null tells ResourceBundle this candidate does not exist, so the lookup
            // moves on to the next candidate locale.
            if (in == null) {
                return null;
            }
            try {
                return new PropertyResourceBundle(new InputStreamReader(in, "UTF-8"));
            } finally {
                in.close();
            }
        }

        // A locale without its own bundle gets the base bundle, not the JVM default locale's.
        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            return null;
        }
    };

    public static ResourceBundle getBundle(String baseName) {
        return getBundle(baseName, Locale.getDefault());
    }

    public static ResourceBundle getBundle(String baseName, Locale locale) {
        // The context class loader lets a web app's own bundles be found.
        return ResourceBundle.getBundle(baseName, locale, Thread.currentThread().getContextClassLoader(), UTF8);
    }
}
