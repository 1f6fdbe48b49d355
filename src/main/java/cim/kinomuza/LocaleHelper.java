package cim.kinomuza;

import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Wraps an activity's base context in the app's language: the code Mycl_lang_locale saved in
 * lang.json (private files, the raw code such as "uk"), else the current default language.
 */
public class LocaleHelper {

    public static String getLanguage(Context context) {
        Mycl_lang_locale lang_locale = new Mycl_lang_locale(context);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(lang_locale.lang_filename)));
            String saved = in.readLine();
            in.close();
            if (saved != null && lang_locale.check_is_lang_correct(saved.trim())) {
                return saved.trim();
            }
        } catch (Exception e) {
            // No saved language yet.
        }
        return Locale.getDefault().getLanguage();
    }

    public static Context onAttach(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
