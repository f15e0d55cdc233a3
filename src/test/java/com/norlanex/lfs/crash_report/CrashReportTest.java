/*
 * Checks that crash reporting goes to Crashlytics, with FirebaseCrashlytics.getInstance mocked to
 * return a mock. The test covers time-stamped custom keys, including a malformed pattern, and then
 * two reports: one with a Throwable and one with a plain message.
 */
package com.norlanex.lfs.crash_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** J16: crash reports go to Crashlytics (whose servers are not here). */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test
    public void reportsAndTimeStampedKeys() {
        FirebaseCrashlytics crashlytics = mock(FirebaseCrashlytics.class);
        try (MockedStatic<FirebaseCrashlytics> statics = mockStatic(FirebaseCrashlytics.class)) {
            statics.when(FirebaseCrashlytics::getInstance).thenReturn(crashlytics);

            CrashReport.SetCustomKeyWithTimeStamp("last_login", "yyyy-MM-dd");
            // The key's value is the current time formatted with the given pattern; here
            // yyyy-MM-dd gives today's date.
            verify(crashlytics).setCustomKey("last_login", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            try {
                // The letter q is not a SimpleDateFormat pattern letter, so building the formatter
                // throws IllegalArgumentException.
                CrashReport.SetCustomKeyWithTimeStamp("broken", "yyyy-qq");
                fail();
            } catch (IllegalArgumentException expected) {
                // The exception comes before any key is set, so no broken key is written.
                verify(crashlytics, never()).setCustomKey(eq("broken"), anyString());
            }

            Exception failure = new IllegalStateException("billing");
            CrashReport.Report(failure);
            CrashReport.Report("inventory instance is null");
            ArgumentCaptor<Throwable> recorded = ArgumentCaptor.forClass(Throwable.class);
            verify(crashlytics, times(2)).recordException(recorded.capture());
            // A Throwable is recorded as the same instance.
            assertSame(failure, recorded.getAllValues().get(0));
            // A plain message is wrapped in a ReportLogException that carries it unchanged.
            assertEquals(ReportLogException.class, recorded.getAllValues().get(1).getClass());
            assertEquals("inventory instance is null", recorded.getAllValues().get(1).getMessage());
        }
    }
}
