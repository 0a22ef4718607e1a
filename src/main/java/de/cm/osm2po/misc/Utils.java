package de.cm.osm2po.misc;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

public class Utils {

    private Utils() {
    }

    /**
     * Formats a number for log lines, e.g. 1234567 as "1,234,567" and 1.23456 as "1.235".
     */
    public static String DF(double n) {
        // a new format per call, DecimalFormat is not thread-safe
        return new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(n);
    }

    /**
     * Memory in use, e.g. "123MB".
     */
    public static String MB() {
        Runtime rt = Runtime.getRuntime();
        return ((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)) + "MB";
    }

    /**
     * The smallest prime greater than n, so a prime n gives the next one.
     */
    public static long findNextPrime(int n) {
        long p = Math.max(2L, n + 1L);
        while (!isPrime(p)) {
            p++;
        }
        return p;
    }

    private static boolean isPrime(long p) {
        if (p < 4) {
            return p > 1;
        }
        if (p % 2 == 0) {
            return false;
        }
        for (long d = 3; d * d <= p; d += 2) {
            if (p % d == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a new empty file inside dir.
     */
    public static File createTmpFile(File dir) {
        try {
            return File.createTempFile("tmp", ".2po", dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The distinct values of a, in ascending order. a itself stays unchanged.
     */
    public static int[] arrayDistinct(int[] a) {
        int[] b = a.clone();
        Arrays.sort(b);
        int n = 0;
        for (int i = 0; i < b.length; i++) {
            if (n == 0 || b[i] != b[n - 1]) {
                b[n++] = b[i];
            }
        }
        return Arrays.copyOf(b, n);
    }

    /**
     * Reads "key1=value1,key2=value2" into properties; null gives none.
     * Keys and values are trimmed, parts without '=' are skipped.
     */
    public static Properties readCsvArgsIntoProperties(String csv) {
        Properties props = new Properties();
        if (csv == null) {
            return props;
        }
        String[] args = csv.split(",");
        for (int i = 0; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                props.setProperty(args[i].substring(0, eq).trim(), args[i].substring(eq + 1).trim());
            }
        }
        return props;
    }
}
