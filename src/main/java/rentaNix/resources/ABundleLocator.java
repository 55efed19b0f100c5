package rentaNix.resources;

import java.util.ResourceBundle;

/**
 * Gives access to the program's bundle of user-visible texts.
 */
public abstract class ABundleLocator {

    private ABundleLocator() {
    }

    /**
     * @return the program's bundle, for the current default locale
     */
    public static ResourceBundle getResourceBundle() {
        // getBundle looks up Locale.getDefault() on each call, so changing the default locale
        // changes later lookups.
        return ResourceBundle.getBundle("rentaNix.resources.Bundle");
    }
}
