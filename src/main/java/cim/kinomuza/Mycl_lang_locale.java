/*
 * Tracks the app's language code, limited to uk and ru, and applies it to the default Locale and
 * the context's resource configuration. setApplicationLocale stores a supported code in lang.json.
 * It then either reports the code to the server through Mycl_remoteRequests and
 * Mycl_url_commander, with the callback invoked after the response, or invokes the callback at
 * once.
 */
package cim.kinomuza;

import android.content.Context;
import android.content.res.Configuration;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

public class Mycl_lang_locale {

    public String tag = "test333";
    public String lang_filename = "lang.json";
    private String[] lang_locales = {"uk", "ru"};
    private String[] lang_localesISO3 = {"ukr", "rus"};

    public Context this_context;
    public Mycl_authentication mAuthentication;
    public  String current_langlocale;

    public Mycl_url_commander url_commander;

    public Mycl_lang_locale(Context context_lang_locale) {

        this.this_context = context_lang_locale;
        // Starts from the device language, which may be outside the supported list until
        // setApplicationLocale accepts a code.
        this.current_langlocale = Locale.getDefault().getLanguage();
        this.url_commander = new Mycl_url_commander();
    }

    public void setCurrentLangLocale(String langlocale, String u5code ) {
        // setApplicationLocale keeps the code as current only when it is supported.
        setApplicationLocale(langlocale,  u5code,null);
    }

    public String getCurrentLangLocale() {
        return this.current_langlocale;
    }

    /**
     * Returns true only for uk or ru. For any other code the current locale and the file stay
     * unchanged, but the callback is still invoked, with no arguments.
     */
    public Boolean setApplicationLocale(String langlocale,  String u5code, Myin_callback_interface myin_callback_interface) {

        if (Arrays.asList(this.lang_locales).contains(langlocale)) {

            this.current_langlocale = langlocale;
            save_locale_to_file(langlocale);

            Locale mylocale = new Locale(langlocale);
            Locale.setDefault(mylocale);
            Configuration configuration = new Configuration();
            configuration.locale = mylocale;
            this_context.getResources().updateConfiguration(configuration, null);

            if (u5code != null) {

                Mycl_remoteRequests remReq = new Mycl_remoteRequests(this_context, u5code, myin_callback_interface);
                // The request URL is the prefix plus setlanglocale&<code>, for example
                // setlanglocale&ru; the callback then receives the response text and u5code.
                remReq.execute(url_commander.compose_url( u5code,"setlanglocale", langlocale), u5code);

            } else {

                if(myin_callback_interface != null) {
                    myin_callback_interface.callback();
                }

            }

            return true;

        }else {

            if(myin_callback_interface != null) {
                myin_callback_interface.callback();
            }

            return false;
        }

    }

    /**
     * Same membership test as setApplicationLocale, with no side effects.
     */
    public Boolean check_is_lang_correct(String langlocale) {

        if (Arrays.asList(this.lang_locales).contains(langlocale)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * MODE_PRIVATE replaces the file, so lang.json holds only the latest code; write errors are
     * ignored.
     */
    public void save_locale_to_file(String locale) {

        FileOutputStream outputStream;
        Boolean append_mode = false; // set to true if append

        try {

            if (append_mode) {
                outputStream = this_context.openFileOutput(lang_filename, Context.MODE_APPEND);
            } else {
                outputStream = this_context.openFileOutput(lang_filename, Context.MODE_PRIVATE);
            }

            outputStream.write(locale.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
        }

    }

}
