/*
 * Looks up text in the package's resource bundle: lbl returns the string for a key in the given
 * locale or the default one, and each msg overload puts 119. in front of its number to form the
 * key, then fills that text's placeholders with its arguments through MessageFormat.
 */
package com.wm.monitor.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

// Labels and numbered messages of the package's message catalog; a key that the catalog lacks
// is given back as it is
public class PkgUtil
{
    private static final String CATALOG = "com.wm.monitor.common.util.messages";

    public static String lbl(String key)
    {
        return lbl(key, null);
    }

    public static String lbl(String key, Locale locale)
    {
        try
        {
            // A null locale falls back to the JVM default, and a missing bundle or key goes to the
            // catch below.
            return ResourceBundle.getBundle(CATALOG, locale == null ? Locale.getDefault() : locale).getString(key);
        }
        catch (Exception e)
        {
            return key;
        }
    }

    public static String msg(int number)
    {
        return msg(number, new Object[0], null);
    }

    public static String msg(int number, Locale locale)
    {
        return msg(number, new Object[0], locale);
    }

    public static String msg(int number, String arg)
    {
        return msg(number, new Object[] {arg}, null);
    }

    public static String msg(int number, String arg, Locale locale)
    {
        return msg(number, new Object[] {arg}, locale);
    }

    public static String msg(int number, Object[] args)
    {
        return msg(number, args, null);
    }

    private static String msg(int number, Object[] args, Locale locale)
    {
        // For example msg(329, "x") reads key 119.329 and puts x into its {0}. A missing key
        // yields the text 119.329 itself, which has no placeholders and so comes back unchanged.
        // An apostrophe in catalog text is MessageFormat's quote character.
        return new MessageFormat(lbl("119." + number, locale)).format(args);
    }
}
