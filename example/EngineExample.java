import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.billing.InAppBillingServiceStandIn;
import com.prilano.dbhandler.DbHandler;
import com.prilano.dowloadimage.imagefetchlibrary.AssetsUtils;
import com.prilano.imagepicker.PickerProxyActivity;
import com.prilano.localization.LocalizationUtils;
import com.prilano.native_billing.IABConsts;
import com.prilano.native_billing.IABHandler;
import com.prilano.notification.LocalNotificationsManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Date;

/**
 * Does the game engine's part: calls the plug-ins as the game would and prints what each call
 * returned and each message that the engine received. Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void playAsTheEngine() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();

        // Arguments are chapter 2, collection 0, levels 1 to 5, and the first order number 1; the
        // bulk insert gives consecutive order values, as DbHandlerTest shows with 3..5 getting 10,
        // 11, 12.
        DbHandler.BulkInsertProgress(app, 2, 0, 1, 5, 1);
        // A last argument of 0 counts every level of chapter 2, collection 0, whatever its
        // completion.
        System.out.println("BulkInsertProgress(chapter 2, levels 1..5): "
                + DbHandler.QueryProgressForCh(app, 2, 0, 0) + " levels in chapter 2");
        // The cursor comes back already on the level's row, so column 0 (_id) can be read without
        // moving it.
        Cursor level = DbHandler.QueryProgress(app, 2, 0, 3);
        int rowId = level.getInt(0);
        level.close();
        // Records by row id that 40 pieces are placed and sets was_completed to 2.
        DbHandler.CheckUpdateDbCompleted(app, rowId, 40, 2);
        System.out.println("CheckUpdateDbCompleted(row " + rowId + ", placed 40, completed 2)");
        // Queried again because the earlier cursor is closed and was read before the update.
        level = DbHandler.QueryProgress(app, 2, 0, 3);
        // PackCursor joins the first 10 columns of the current row with commas, in the order the
        // printed header names them.
        System.out.println("QueryProgress(chapter 2, level 3) -> PackCursor: " + DbHandler.PackCursor(level, 10)
                + "  (_id,categ_number,image_number,order_id,locked,was_completed,placed,width,height,collection_nr)");
        level.close();

        System.out.println("getString(\"daily_puzzle\"): " + LocalizationUtils.getString(app, "daily_puzzle"));
        System.out.println("getString(\"delete_title_nr\", 3): " + LocalizationUtils.getString(app, "delete_title_nr", 3));

        // The argument is the time of day, in hours and minutes, for the reminder.
        LocalNotificationsManager.scheduleNotification(app, "18:00");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Adding 30000 ms and then dividing by 60000 and multiplying back rounds the trigger to
        // the nearest minute: 17:59:45 becomes 18:00, and 18:00:29 stays 18:00.
        System.out.println("scheduleNotification(\"18:00\"): reminder at "
                + new Date((shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() + 30000) / 60000 * 60000));

        // The Play Store's billing service, played by its stand-in, with three products.
        InAppBillingServiceStandIn store = new InAppBillingServiceStandIn(app);
        store.addProduct("premium", "$4.99", "Remove ads, unlock every puzzle");
        store.addProduct("unlock_puzzle", "$0.99", "Unlock one puzzle");
        store.addProduct("unlock_collection", "$1.99", "Unlock one collection");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(InAppBillingServiceStandIn.BIND_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(service, store);

        IABConsts.setSkus("premium", "unlock_puzzle", "unlock_collection");
        IABHandler billing = IABHandler.build(app);
        // Waits until two messages have reached the engine before going on.
        waitForEngineMessages(2);
        for (String sku : IABConsts.getSkuList()) {
            // Prints both variants that getSkuName returns for indices 0 and 1.
            System.out.println("getSkuName(\"" + sku + "\"): " + IABConsts.getSkuName(sku, 0) + ", " + IABConsts.getSkuName(sku, 1));
        }
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // buy only starts ProxyBillingActivity from the game activity; the next line builds that
        // activity from the recorded intent.
        billing.buy(game, "unlock_puzzle");
        ProxyBillingActivity purchase = Robolectric.buildActivity(ProxyBillingActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        Intent screen = shadowOf(purchase).getNextStartedActivityForResult().intent;
        shadowOf(purchase).receiveResult(screen, store.purchaseScreenResultCode(), store.purchaseScreenResult());
        // A third engine message is expected once the purchase result is handled.
        waitForEngineMessages(3);
        System.out.println("buy(\"unlock_puzzle\"): the purchase screen answered " + (store.purchaseScreenResultCode() == Activity.RESULT_OK ? "bought" : "cancelled"));

        // The image picker, with the system picker's part played by a photo made here.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Bitmap pixels = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        pixels.eraseColor(Color.rgb(70, 130, 180));
        // The photo stands in for the system picker's choice, so its Uri is what the picker
        // receives.
        PickerProxyActivity.saveBitmap(pixels, photo.getPath());
        // The object and method extras name the engine receiver; the picker reports as
        // object.method(path).
        PickerProxyActivity picker = Robolectric.buildActivity(PickerProxyActivity.class,
                new Intent(app, PickerProxyActivity.class).putExtra("object", "Gallery").putExtra("method", "OnImagePicked")).setup().get();
        // Answers the picker's system-picker request with RESULT_OK and the photo's file Uri.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        System.out.println("picked a 2400x1800 photo: " + describe(PickerProxyActivity.getTempBgImagePath(app)));
        // Cuts the saved image into a new level of the imported chapter; the result is the new
        // level number, and the following lines describe its full-size and small files.
        int puzzle = PickerProxyActivity.exportPuzzleImage(app, DbHandler.IMPORTED_CHAPTER_ID, 0, 0, 1000, 1000);
        System.out.println("exportPuzzleImage(chapter 0, 0, 0, 1000, 1000): level " + puzzle + ", files "
                + describe(AssetsUtils.getImagePath(app, DbHandler.IMPORTED_CHAPTER_ID, 0, puzzle, false, false)) + " and "
                + describe(AssetsUtils.getImagePath(app, DbHandler.IMPORTED_CHAPTER_ID, 0, puzzle, false, true)));

        System.out.println("Messages the engine received:");
        // Every message the plug-ins sent to the engine shows up under the tag "Unity".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  " + item.msg);
        }
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about five seconds, and stops as soon as count
     * messages are logged. Each round idles the main looper so that callbacks posted there run. It
     * returns quietly on timeout.
     */
    private static void waitForEngineMessages(int count) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String describe(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, so the size is known without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return path + " (" + bounds.outWidth + "x" + bounds.outHeight + ", " + new File(path).length() + " bytes)";
    }
}
