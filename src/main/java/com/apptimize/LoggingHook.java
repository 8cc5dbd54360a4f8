/*
 * Reports by passing two entries of a static string table, filled once when the class loads, to
 * Logger.logInfo.
 */
package com.apptimize;

public class LoggingHook implements ReportHook {

    public static int counter = 0;

    private static final String[] strings;

    @Override
    public void report() {
        Logger.logInfo(strings[1], strings[0]);
    }

    static {
        final String[] obfuscatedStrings = new String[2];
        {
                                /*0*/
            obfuscatedStrings[0] = "".intern();
                                /*1*/
            obfuscatedStrings[1] = "".intern();
        }
        strings = obfuscatedStrings;
    }

}
