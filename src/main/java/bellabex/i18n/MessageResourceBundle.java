/*
 * Adapts a ResourceBundle for message lookups that never throw on a missing key.
 */
package bellabex.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A ResourceBundle whose missing keys read as null, with {0}, {1}... filled from arguments.
 */
public class MessageResourceBundle {

    private ResourceBundle bundle;

    public MessageResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public String getString(String key, String[] params) {
        String message = getString(key);
        if (message != null && params != null) {
            for (int i = 0; i < params.length; i++) {
                // Every occurrence of {i} is replaced literally; a null argument prints as "null",
                // and placeholders past the array stay as written, e.g. "{0} of {1}" with {"a"}
                // gives "a of {1}".
                message = message.replace("{" + i + "}", String.valueOf(params[i]));
            }
        }
        return message;
    }
}
