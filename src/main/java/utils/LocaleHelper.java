/*
 * Stores the chosen language under app_language and makes it the JVM default locale. It then
 * updates the given context's resources in place and returns a new context built from the same
 * configuration.
 */
package utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Switches the app's language and remembers the choice.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    public static Context setLocale(Context context, String language) {
        PreferenceHelper.getInstance(context).putString("app_language", language);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
