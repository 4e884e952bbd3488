package com.alrivel.doweing.util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Text for lists of labels and for file sizes.
 */
public class FormatUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The parts joined by separator. A null or empty part shows as emptyText, and so does an empty
     * list. For example ["90°", "Two way"] with "．" gives "90°．Two way".
     */
    public static String join(ArrayList<String> parts, String separator, String emptyText) {
        if (parts == null || parts.isEmpty()) {
            return emptyText;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            String part = parts.get(i);
            builder.append(part == null || part.isEmpty() ? emptyText : part);
        }
        return builder.toString();
    }

    /**
     * A byte count in the largest unit that keeps it at 1 or more, with one decimal above bytes,
     * e.g. 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + SIZE_UNITS[0];
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, SIZE_UNITS[unit]);
    }
}
