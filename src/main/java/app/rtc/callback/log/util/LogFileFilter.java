package app.rtc.callback.log.util;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the SDK's log files: plain files named *.log (so the tmp folder and its zips are left out). */
public class LogFileFilter implements FilenameFilter {
    public static final LogFileFilter INSTANCE = new LogFileFilter();

    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(".log") && new File(dir, name).isFile();
    }
}
