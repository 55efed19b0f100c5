package enode.common.generic;

import java.util.Locale;

/**
 * Tells the common library that the active locale changed.
 */
public final class ENodeLocaliser {

    private ENodeLocaliser() {
    }

    /**
     * Makes the new locale the default one, so bundles loaded afterwards use it.
     *
     * @param oldLocale the previous locale, null on the first call
     * @param newLocale the new locale
     */
    public static void fireLocaleChanged(Locale oldLocale, Locale newLocale) {
        // Only the new locale is used; oldLocale is ignored. The default changes for the whole
        // JVM.
        Locale.setDefault(newLocale);
    }
}
