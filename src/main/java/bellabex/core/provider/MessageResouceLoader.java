package bellabex.core.provider;

import bellabex.i18n.MessageResourceBundle;
import bellabex.i18n.ResourceBundleEx;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Finds message bundles by a locale string such as "ja" or "en_US".
 */
public class MessageResouceLoader {

    /**
     * @param locale null gives the base bundle
     * @return null when no such bundle exists
     */
    public static MessageResourceBundle getMessageResource(String baseName, String locale) {
        Locale loc = locale == null ? Locale.ROOT : Locale.forLanguageTag(locale.replace('_', '-'));
        try {
            return new MessageResourceBundle(ResourceBundleEx.getBundle(baseName, loc));
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
