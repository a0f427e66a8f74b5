/*
 * Picks and reads the licence text bundled under the assets folder eula for the device locale.
 * resolveEulaFileName builds three locale strings, most specific first, and returns the first that
 * appears in either of two sets filled by the constructor, or en.txt if none does. loadEula opens
 * eula/<name>, retries with eula/en.txt if that asset is missing, and reads it as UTF-8; any other
 * read failure yields an empty string.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class EulaLoader {
    private Set regionalLocales;
    private Set languages;

    public EulaLoader() {
        String[] regionals = {
                "ca_ES",
                "es_MX",
                "fr_CA",
                "pt_BR",
                "zh_HK",
                "zh_HK_#Hant",
                "zh_HK_#Hans",
                "zh_TW"
        };
        this.regionalLocales = new HashSet<String>();

        // The bound 8 must equal the length of regionals, and the bound 35 below must equal the
        // length of languageSet. Adding an entry without raising the bound leaves the new entry
        // out, and removing one without lowering it throws.
        for (int i = 0; i < 8; i++) {
            this.regionalLocales.add(regionals[i]);
        }

        String[] languageSet = {
                "ar",
                "bg",
                "cs",
                "da",
                "de",
                "el",
                "en",
                "es",
                "fi",
                "fr",
                "hi",
                "hr",
                "hu",
                "in",
                "it",
                "iw",
                "ja",
                "ko",
                "kk",
                "lt",
                "ms",
                "nb",
                "nl",
                "pl",
                "pt",
                "ro",
                "ru",
                "sk",
                "sl",
                "sv",
                "th",
                "tr",
                "uk",
                "vi",
                "zh"
        };
        this.languages = new HashSet<String>();

        for (int i = 0; i < 35; i++) {
            this.languages.add(languageSet[i]);
        }

    }

    private String resolveEulaFileName(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        String language = locale.getLanguage();
        String variant = locale.getVariant();
        // With an empty variant the first candidate ends in an underscore and matches nothing: for
        // fr-CA the candidates are fr_CA_, fr_CA and fr, and fr_CA hits the regional set, giving
        // fr_CA.txt; for de-AT, de_AT_ and de_AT miss and de gives de.txt.
        String[] candidates = {
                String.format("%s_%s_%s", language, country, variant),
                String.format("%s_%s", language, country),
                language,
        };

        for (int i = 0; i < 3; i++) {
            String str = candidates[i];

            // Both branches return the same name, so the two sets differ only in which strings
            // they accept; a locale in neither, such as xx, falls through to en.txt.
            if (regionalLocales.contains(str)) {
                return new StringBuilder().append(str).append(".txt").toString();
            } else if (languages.contains(str)) {
                return new StringBuilder().append(str).append(".txt").toString();
            }
        }

        return "en.txt";
    }

    public String loadEula(Context context) {
        String fileName = resolveEulaFileName(context);
        String path = new StringBuilder().append("eula").append(File.separator).append(fileName).toString();

        try {
            InputStream is;
            try {
                is = context.getResources().getAssets().open(path);
            } catch (IOException missing) {
                // A listed locale whose file is not bundled falls back to English as well.
                is = context.getResources().getAssets().open("eula" + File.separator + "en.txt");
            }
            char[] buffer = new char[4096];
            InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            StringWriter writer = new StringWriter();

            int bytesRead;

            while (true) {
                bytesRead = reader.read(buffer);
                if (-1 == bytesRead)
                    break;

                writer.write(buffer, 0, bytesRead);
            }

            String eula = writer.toString();
            reader.close();
            writer.close();
            is.close();
            return eula;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getEulaTitle(Context context) {
        return context.getString(StringIds.stringE0);
    }
}
