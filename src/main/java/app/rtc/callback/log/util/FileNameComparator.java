package app.rtc.callback.log.util;

import java.util.Comparator;

/** Orders log file names alphabetically, so date-stamped names come oldest first. */
public class FileNameComparator implements Comparator<String> {
    public static final FileNameComparator INSTANCE = new FileNameComparator();

    @Override
    public int compare(String a, String b) {
        return a.compareTo(b);
    }
}
