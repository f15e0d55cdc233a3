/*
 * A checked exception carrying a message, used by CrashReport to record text reports.
 */
package com.norlanex.lfs.crash_report;

public class ReportLogException extends Exception {

    public ReportLogException(String message) {
        this(message, null);
    }

    public ReportLogException(String message, Throwable cause) {
        super(message, cause);
    }
}
