/*
 * Records non-fatal reports in Firebase Crashlytics: a timestamp formatted with a caller-supplied
 * SimpleDateFormat pattern as a custom key, a text message wrapped in ReportLogException, or an
 * existing exception.
 */
package com.norlanex.lfs.crash_report;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * CrashReport
 */
public class CrashReport {

    /**
     * レポートするイベントにカスタムキーを指定して記録する
     * @param inKeyName     キー
     * @param inKeyValue    日付フォーマット
     */
    public static void SetCustomKeyWithTimeStamp(String inKeyName, String inKeyValue) {
        // タイムスタンプ
        SimpleDateFormat sdf = new SimpleDateFormat(inKeyValue);
        // inKeyValue is a date pattern, not the stored value; e.g. "yyyy/MM/dd" stores today's
        // date in that form.
        String nowDate = sdf.format(new Date());

        FirebaseCrashlytics.getInstance().setCustomKey(inKeyName, nowDate);
    }

    public static void Report(String inReport) {
        try {
            // The wrapper exception is created here, so the recorded stack trace starts in this
            // method.
            throw new ReportLogException(inReport);
        } catch (ReportLogException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public static void Report(Exception inE) {
        FirebaseCrashlytics.getInstance().recordException(inE);
    }
}
