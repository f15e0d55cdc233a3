/*
 * Checks that the notification builder comes with its channel already created under the given id
 * and name, at default importance.
 */
package com.norlanex.lfs.notification;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J19: the builder comes with its channel created. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilityTest {
    @Test
    public void createsTheChannelWithTheGivenIdAndName() {
        Context app = RuntimeEnvironment.getApplication();
        // The channel id is read from the notification the builder produces.
        String channelId = NotificationUtility.getNotificationBuilder(app, "news", "News").build().getChannelId();
        // The channel is looked up by its id through the notification manager to confirm it
        // exists.
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("news");
        assertEquals("news", channelId);
        assertEquals("News", channel.getName().toString());
        // The channel is created at IMPORTANCE_DEFAULT.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }
}
