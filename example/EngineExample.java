import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.prilano.dbhandler.DbHandler;
import com.prilano.localization.LocalizationUtils;
import com.prilano.notification.LocalNotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

/**
 * Does the game engine's part: calls the plug-ins as the game would and prints what each call
 * returned and each message that the engine received. Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void playAsTheEngine() {
        Application app = RuntimeEnvironment.getApplication();

        DbHandler.BulkInsertProgress(app, 2, 0, 1, 5, 1);
        System.out.println("BulkInsertProgress(chapter 2, levels 1..5): "
                + DbHandler.QueryProgressForCh(app, 2, 0, 0) + " levels in chapter 2");
        Cursor level = DbHandler.QueryProgress(app, 2, 0, 3);
        int rowId = level.getInt(0);
        level.close();
        DbHandler.CheckUpdateDbCompleted(app, rowId, 40, 2);
        System.out.println("CheckUpdateDbCompleted(row " + rowId + ", placed 40, completed 2)");
        level = DbHandler.QueryProgress(app, 2, 0, 3);
        System.out.println("QueryProgress(chapter 2, level 3) -> PackCursor: " + DbHandler.PackCursor(level, 10)
                + "  (_id,categ_number,image_number,order_id,locked,was_completed,placed,width,height,collection_nr)");
        level.close();

        System.out.println("getString(\"daily_puzzle\"): " + LocalizationUtils.getString(app, "daily_puzzle"));
        System.out.println("getString(\"delete_title_nr\", 3): " + LocalizationUtils.getString(app, "delete_title_nr", 3));

        LocalNotificationsManager.scheduleNotification(app, "18:00");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        System.out.println("scheduleNotification(\"18:00\"): reminder at "
                + new Date((shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() + 30000) / 60000 * 60000));

        System.out.println("Messages the engine received:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  " + item.msg);
        }
    }
}
