/*
 * Checks that one app context holds the strings of both the localization and notification
 * plug-ins, and that the progress provider answers under its authority.
 */
package com.prilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;

import com.prilano.dbhandler.jigsawgo.InfoMetaData;
import com.prilano.localization.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginsJoinedTest {
    @Test
    public void resourcesAndProviderAreJoined() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Accept", context.getString(R.string.accept));
        assertEquals("Time for a puzzle", context.getString(com.prilano.native_notifications.R.string.notification_title));
        assertEquals("A new puzzle is waiting for you", context.getString(com.prilano.native_notifications.R.string.notification_msg));
        // A non-null cursor shows the provider is registered under that authority, and on a fresh
        // install the stage table holds no rows, so the count is 0.
        Cursor c = context.getContentResolver().query(InfoMetaData.StageTableMetaData.CONTENT_URI,
                new String[]{"_id"}, null, null, null);
        assertNotNull(c);
        assertEquals(0, c.getCount());
        c.close();
    }
}
