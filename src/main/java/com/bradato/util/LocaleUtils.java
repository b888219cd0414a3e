package com.bradato.util;

import com.bradato.sdk.util.LocaleAware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * Utilities for parsing locales and determining what is valid.
 */
public class LocaleUtils {
    
    public static final String ISO_639_1_ENGLISH = "en";
    public static final String ISO_639_1_CHINESE = "zh";
    public static final String ISO_639_1_DUTCH = "nl";
    public static final String ISO_639_1_DANISH = "da";
    public static final String ISO_639_1_FINNISH = "fi";
    public static final String ISO_639_1_FRENCH = "fr";
    public static final String ISO_639_1_GERMAN = "de";
    public static final String ISO_639_1_HEBREW = "he";
    public static final String ISO_639_1_ITALIAN = "it";
    public static final String ISO_639_1_KOREAN = "ko";
    public static final String ISO_639_1_NORWEGIAN = "no";
    public static final String ISO_639_1_PORTUGUESE = "pt";
    public static final String ISO_639_1_RUSSIAN = "ru";
    public static final String ISO_639_1_SPANISH = "es";
    public static final String ISO_639_1_SWEDISH = "sv";
    public static final String ISO_639_1_THAI = "th";
    public static final String ISO_639_1_TURKISH = "tr";
    public static final String ISO_639_1_ARABIC = "ar";
    public static final String ISO_639_1_ALBANIAN = "sq";
    public static final String ISO_639_1_BULGARIAN = "bg";
    public static final String ISO_639_1_CATALAN = "ca";
    public static final String ISO_639_1_CHINESE_TRADITIONAL = "zh-TC";
    public static final String ISO_639_1_CHINESE_SIMPLIFIED = "zh-SC";
    /**
     * These tags build Locale objects through forLanguageTag rather than the Locale constructor
     * used for the other entries.
     */
    public static final Locale CHINESE_TRADITIONAL = Locale.forLanguageTag("zh-TC");
    public static final Locale CHINESE_SIMPLIFIED = Locale.forLanguageTag("zh-SC");
    public static final String ISO_639_1_CROATIAN = "hr";
    public static final String ISO_639_1_CZECH = "cs";
    public static final String ISO_639_1_ESTONIAN = "et";
    public static final String ISO_639_1_FARSI = "fa";
    public static final String ISO_639_1_GREEK = "el";
    public static final String ISO_639_1_HUNGARIAN = "hu";
    public static final String ISO_639_1_INDONESIAN = "id";
    public static final String ISO_639_1_JAPANESE = "ja";
    public static final String ISO_639_1_LATVIAN = "lv";
    public static final String ISO_639_1_MALAY = "ms";
    public static final String ISO_639_1_POLISH = "pl";
    public static final String ISO_639_1_ROMANIAN = "ro";
    public static final String ISO_639_1_SERBIAN = "sr";
    public static final String ISO_639_1_SLOVAK = "sk";
    public static final String ISO_639_1_SLOVENIAN = "sl";
    public static final String ISO_639_1_UKRAINIAN = "uk";
    public static final String ISO_639_1_URDU = "ur";
    public static final String ISO_639_1_VIETNAMESE = "vi";
    public static final String ISO_639_1_BOSNIAN = "bs";
    public static final String ISO_639_1_AZERBAIJANI = "az";
    public static final String ISO_639_1_KAZAKH = "kk";
    public static final String ISO_639_1_MACEDONIAN = "mk";
    public static final String ISO_639_1_LITHUANIAN = "lt";
    public static final String ISO_639_1_BENGALI = "bn";
    public static final String ISO_639_1_KHMER = "km";

    /**
     * LOCALES is filled once in the static block; getLocaleList hands out copies of it.
     */
    private static List<Locale> LOCALES = new ArrayList<Locale>();
    static {
        LOCALES.add(new Locale(ISO_639_1_ENGLISH));
        LOCALES.add(new Locale(ISO_639_1_DUTCH));
        LOCALES.add(new Locale(ISO_639_1_DANISH));
        LOCALES.add(new Locale(ISO_639_1_FINNISH));
        LOCALES.add(new Locale(ISO_639_1_FRENCH));
        LOCALES.add(new Locale(ISO_639_1_GERMAN));
        LOCALES.add(new Locale(ISO_639_1_HEBREW));
        LOCALES.add(new Locale(ISO_639_1_ITALIAN));
        LOCALES.add(new Locale(ISO_639_1_KOREAN));
        LOCALES.add(new Locale(ISO_639_1_NORWEGIAN));
        LOCALES.add(new Locale(ISO_639_1_PORTUGUESE));
        LOCALES.add(new Locale(ISO_639_1_RUSSIAN));
        LOCALES.add(new Locale(ISO_639_1_SPANISH));
        LOCALES.add(new Locale(ISO_639_1_SWEDISH));
        LOCALES.add(new Locale(ISO_639_1_THAI));
        LOCALES.add(new Locale(ISO_639_1_TURKISH));
        LOCALES.add(new Locale(ISO_639_1_ARABIC));
        LOCALES.add(new Locale(ISO_639_1_ALBANIAN));
        LOCALES.add(new Locale(ISO_639_1_BULGARIAN));
        LOCALES.add(new Locale(ISO_639_1_CATALAN));
        LOCALES.add(new Locale(ISO_639_1_CHINESE));
        LOCALES.add(CHINESE_TRADITIONAL);
        LOCALES.add(CHINESE_SIMPLIFIED);
        LOCALES.add(new Locale(ISO_639_1_CROATIAN));
        LOCALES.add(new Locale(ISO_639_1_CZECH));
        LOCALES.add(new Locale(ISO_639_1_ESTONIAN));
        LOCALES.add(new Locale(ISO_639_1_FARSI));
        LOCALES.add(new Locale(ISO_639_1_GREEK));
        LOCALES.add(new Locale(ISO_639_1_HUNGARIAN));
        LOCALES.add(new Locale(ISO_639_1_INDONESIAN));
        LOCALES.add(new Locale(ISO_639_1_JAPANESE));
        LOCALES.add(new Locale(ISO_639_1_LATVIAN));
        LOCALES.add(new Locale(ISO_639_1_MALAY));
        LOCALES.add(new Locale(ISO_639_1_POLISH));
        LOCALES.add(new Locale(ISO_639_1_ROMANIAN));
        LOCALES.add(new Locale(ISO_639_1_SERBIAN));
        LOCALES.add(new Locale(ISO_639_1_SLOVAK));
        LOCALES.add(new Locale(ISO_639_1_BOSNIAN));
        LOCALES.add(new Locale(ISO_639_1_SLOVENIAN));
        LOCALES.add(new Locale(ISO_639_1_UKRAINIAN));
        LOCALES.add(new Locale(ISO_639_1_URDU));
        LOCALES.add(new Locale(ISO_639_1_VIETNAMESE));
        LOCALES.add(new Locale(ISO_639_1_AZERBAIJANI));
        LOCALES.add(new Locale(ISO_639_1_KAZAKH));
        LOCALES.add(new Locale(ISO_639_1_MACEDONIAN));
        LOCALES.add(new Locale(ISO_639_1_LITHUANIAN));
        LOCALES.add(new Locale(ISO_639_1_BENGALI));
        LOCALES.add(new Locale(ISO_639_1_KHMER));
    }
    
    /**
     * Must stay below the static block: compileSupportedLocales reads LOCALES, and static
     * initializers run in source order, so moving this line above it would compile against an
     * empty list.
     */
    private static final Locale[] SUPPORTED_LOCALES = compileSupportedLocales();
    private static final Set<String> SUPPORTED_LANGUAGE_TAGS = getLanguageTags(SUPPORTED_LOCALES);
    
    public static boolean isSupported(Locale locale){
        // Matches the exact language tag, so a locale must be in SUPPORTED_LOCALES with identical
        // language, region and variant. A null locale throws.
        return SUPPORTED_LANGUAGE_TAGS.contains(locale.toLanguageTag());
    }
    
    public static Locale[] getSupportedLocales(){
        // Returns a copy so callers cannot reorder or overwrite the shared array.
        return Arrays.copyOf(SUPPORTED_LOCALES,SUPPORTED_LOCALES.length);
    }
    
    private static Set<String> getLanguageTags(Locale[] locales){  
        Set<String> result = new HashSet<>(locales.length);        
        for (Locale locale: locales){
            result.add(locale.toLanguageTag());
        }        
        return result;        
    }

    private static String[] getSupportedLanguageTags(){
        List<Locale> locales = getLocaleList();
        List<String> tags = new ArrayList<>(locales.size());
        for (Locale l: locales){
            tags.add(l.toLanguageTag());
        }        
        return tags.toArray(new String[tags.size()]);
    }
    
    /**
     * Matches the tag itself or the tag followed by subtags: "en" accepts "en" and "en-US", but
     * not "enx".
     */
    private static boolean accept(String[] supported,Locale locale){
        String languageTag = locale.toLanguageTag();
        for (String l: supported){
            if (languageTag.equals(l) || languageTag.startsWith(l + "-")){
                return true;
            }
        }        
        return false;
    }
    
    /**
     * Starts from the configured list so every configured locale is present even if the JVM does
     * not report it, then adds each available JVM locale whose tag is a configured tag or extends one.
     * The set removes duplicates before sorting.
     */
    private static Locale[] compileSupportedLocales(){
        String[] supported = getSupportedLanguageTags();
        Set<Locale> filter = new HashSet<>();
        filter.addAll(getLocaleList());
        for (Locale locale: Locale.getAvailableLocales()){
            if (accept(supported,locale)){            
                filter.add(locale);
            }
        }        
        Locale[] result = filter.toArray(new Locale[filter.size()]); 
        Arrays.sort(result,new LocaleComparator());
        return result;
    }
    
    private static final class LocaleComparator implements Comparator<Locale>{

        @Override
        public int compare(Locale o1, Locale o2) {
            // Orders by display name in the default locale, so the order of the supported array
            // depends on the JVM's default locale at class load.
            return o1.getDisplayName().compareTo(o2.getDisplayName());
        }
        
    }
    
    public static boolean languageEquals(String a, String b) {
        if (a == null) {
            return b == null;
        } else if (b == null) {
            return false;
        }
        
        // Only the language part is compared, after Locale's own normalization of the code; region
        // or variant text in a or b is not split off.
        Locale la = new Locale(a,"","");
        Locale lb = new Locale(b,"","");
        return la.getLanguage().equals(lb.getLanguage());
    }
    
    /**
     * Only IllegalArgumentException falls back to the default; a null string is passed to
     * parseLocale and not caught here.
     */
    public static Locale toLocale(String locale, Locale defaultValue){
        try {
            return parseLocale(locale);
        } catch (IllegalArgumentException e){
            return defaultValue;
        }
    }
    
    /**
     * A null argument throws NullPointerException from toString.
     */
    public static Locale parseLocale(Object locale){
        if (locale instanceof Locale){
            return (Locale)locale;
        }
        return parseLocale(locale.toString());
    }

    /**
     * Parses a locale.  The locale will be of the form lang_country_variant
     *
     * @param locale    the locale string
     * @return the Locale object
     * @throws IllegalArgumentException if the locale is illegal
     */
    public static Locale parseLocale(String locale) {
        // A blank string counts as illegal even though the message names null.
        if (ModelStringUtils.isBlank(locale)) {
            throw new IllegalArgumentException("Illegal value for locale <null>");
        }
        String[] parts = new String[3];
        Arrays.fill(parts, null);

        StringBuilder sb = new StringBuilder();
        int pos = 0;
        // Only the first two '_' or '-' act as separators; later ones stay in the variant.
        // "en_US_x-y" gives language "en", country "US", variant "x-y".
        for (char c : locale.toCharArray()) {
            if (pos < 2 && (c == '_' || c == '-')) {
                parts[pos] = sb.toString();
                sb.setLength(0);
                pos++;
            } else {
                sb.append(c);
            }
        }
        // The trailing text fills whichever slot was reached, so language is always set after a
        // non-blank input, and the null check below never fires.
        parts[pos] = sb.toString();

        String language = parts[0];
        String country = parts[1];
        String variant = parts[2];

        if (language == null) {
            throw new IllegalArgumentException(String.format("Illegal value for locale '%s'", locale));
        }
        if (country == null) {
            // A form such as "en__x" gives an empty country, not null, so this branch is reached
            // only if the separators are absent.
            if (variant != null) {
                return new Locale(language, "", variant);
            } else {
                return new Locale(language);
            }
        } else {
            if (variant == null) {
                return new Locale(language, country);
            } else {
                return new Locale(language, country, variant);
            }
        }
    }


    /**
     * Tests if the given locale is valid.  The locale must have a language
     * with a 3-letter ISO code (true is valid).
     *
     * @param locale    The locale to test
     * @return true if the locale is valid
     */
    @SuppressWarnings("ES_COMPARING_STRINGS_WITH_EQ")
    public static boolean isValidLocale(Locale locale) {
        if (locale == null) {
            return false;
        }
        if (locale.getLanguage() == null || locale.getLanguage().length() == 0) {
            return false;
        }
        try {
            // getISO3Language throws MissingResourceException when the language has no
            // three-letter code.
            String iso3language = locale.getISO3Language();
            // An unknown language may throw; otherwise validate that the 3-letter language code is valid.
            if (iso3language == null || iso3language.length() != 3) {
                return false;
            }
            return true;
        } catch (MissingResourceException ex) {
            return false;
        }
    }

    /**
     * Attempts to get a proper and valid {@link Locale} from the location and language attributes and returns
     * the first valid value.  If no valid {@link Locale} is found, the default locale is returned.
     * @param localeSearchArray
     * @return The {@link Locale} for the localizable objects or the default {@link Locale} if none of the attributes
     * specify a {@link Locale}.
     */
    public static Locale getDefaultLocale(LocaleAware... localeSearchArray) {
        return getLocale(Locale.ENGLISH, localeSearchArray);
    }
    
    /**
     * Attempts to get a proper and valid {@link Locale} from the location and language attributes and returns
     * the first valid value.  If no valid {@link Locale} is found, the default locale is returned.
     * @param defaultLocale The default {@link Locale}. Cannot be {@code null}.
     * @param localeSearchArray
     * @return The {@link Locale} for the localizable objects or the default {@link Locale} if none of the attributes
     * specify a {@link Locale}.
     */
    public static Locale getLocale(Locale defaultLocale, LocaleAware... localeSearchArray) {
        // Returns the first non-null locale in argument order; null entries are skipped. Passing a
        // null array throws.
        for (LocaleAware la: localeSearchArray) {
            Locale locale = null;

            if (la != null) {
                locale = la.getLocale();
                if (locale != null) {
                    return locale;
                }
            }
                        
        }

        return defaultLocale;
    }

    /**
     * Returns the list of supported and partially supported locales. (not all components may support these languages).
     * @return A copy of the list of supported and partially supported locales. (not all components are required to support these languages).
     */
    public static List<Locale> getLocaleList() {
        return new ArrayList<Locale>(LOCALES);
    }
    
    /**
     * Sorts the locale list by language display name.
     * @return A new sorted list of <code>Locale</code> objects.
     */
    public static List<Locale> getSortedLocaleListByLanguage() {
        // Sort by language name
        Comparator<Locale> comparator = new Comparator<Locale>() {
            public int compare(Locale o1, Locale o2) {
                // Sorts a copy by language name in the default locale, so the shared list is left
                // unchanged.
                return o1.getDisplayLanguage().compareTo(o2.getDisplayLanguage());
            }
        };
        List<Locale> sortedLocales = new ArrayList<Locale>( getLocaleList() );
        Collections.sort(sortedLocales, comparator);
        return sortedLocales;
    }
    
    public static List<Locale> getSortedLocaleList() {
        // Sort by locale string
        Comparator<Locale> comparator = new Comparator<Locale>() {
            public int compare(Locale o1, Locale o2) {
                // Sorts by Locale.toString, for example "en" before "zh_TC" form strings,
                // independent of the default locale.
                return o1.toString().compareTo(o2.toString());
            }
        };
        List<Locale> sortedLocales = new ArrayList<Locale>( getLocaleList() );
        Collections.sort(sortedLocales, comparator);
        return sortedLocales;
    }
    
}
