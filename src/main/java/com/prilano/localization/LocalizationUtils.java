/*
 * Maps the text keys used by callers to Android string resource ids and formats dates, month names
 * and weekday labels for the device's default locale. The key map is filled once when the class
 * loads. Every getString overload logs an unknown key, resolves the id through the map, formats
 * any arguments and then applies the RTL reversal. The date helpers leave the map alone:
 * getLocalizedDays and getLocalizedMonth reverse their own output in RTL mode, while getDate
 * returns the system date format unreversed.
 */
package com.prilano.localization;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Looks up app strings by text key instead of R.string id, and reverses the result character by
 * character, numbers aside, when RTLUtils.isRTL() is true.
 */
public class LocalizationUtils {
    /**
     * Static and shared by every caller; a key that is not put here cannot be resolved by any
     * getString overload.
     */
    static HashMap<String, Integer> resourcesMap = new HashMap<>();

    static {
        // Every key in this block is spelled exactly like the R.string field it maps to, so adding
        // a string means adding the resource and a matching line here.
        resourcesMap.put("app_name_title", R.string.app_name_title);

        // The chapter keys begin at chapter_2; no chapter_1 entry exists.
        resourcesMap.put("library", R.string.library);
        resourcesMap.put("daily", R.string.daily);
        resourcesMap.put("collections", R.string.collections);
        resourcesMap.put("my_puzzles", R.string.my_puzzles);
        resourcesMap.put("settings", R.string.settings);
        resourcesMap.put("themes_title", R.string.themes_title);
        resourcesMap.put("preview", R.string.preview);
        resourcesMap.put("imp_puzzles", R.string.imp_puzzles);
        resourcesMap.put("chapter_2", R.string.chapter_2);
        resourcesMap.put("chapter_3", R.string.chapter_3);
        resourcesMap.put("chapter_4", R.string.chapter_4);
        resourcesMap.put("chapter_5", R.string.chapter_5);
        resourcesMap.put("chapter_6", R.string.chapter_6);
        resourcesMap.put("chapter_7", R.string.chapter_7);
        resourcesMap.put("chapter_8", R.string.chapter_8);
        resourcesMap.put("chapter_9", R.string.chapter_9);
        resourcesMap.put("chapter_10", R.string.chapter_10);
        resourcesMap.put("chapter_11", R.string.chapter_11);
        resourcesMap.put("chapter_12", R.string.chapter_12);
        resourcesMap.put("chapter_13", R.string.chapter_13);
        resourcesMap.put("chapter_14", R.string.chapter_14);
        resourcesMap.put("chapter_15", R.string.chapter_15);
        resourcesMap.put("chapter_16", R.string.chapter_16);
        resourcesMap.put("chapter_17", R.string.chapter_17);
        resourcesMap.put("chapter_18", R.string.chapter_18);
        resourcesMap.put("chapter_19", R.string.chapter_19);
        resourcesMap.put("chapter_20", R.string.chapter_20);
        resourcesMap.put("progressed", R.string.progressed);
        resourcesMap.put("all", R.string.all);
        resourcesMap.put("custom", R.string.custom);
        resourcesMap.put("no_puzzles", R.string.no_puzzles);
        resourcesMap.put("daily_puzzle", R.string.daily_puzzle);
        resourcesMap.put("create", R.string.create);
        resourcesMap.put("sett_sound", R.string.sett_sound);
        resourcesMap.put("sett_music", R.string.sett_music);
        resourcesMap.put("sett_vibration", R.string.sett_vibration);
        resourcesMap.put("sett_notifications", R.string.sett_notifications);
        resourcesMap.put("sett_share", R.string.sett_share);
        resourcesMap.put("remove_ads", R.string.remove_ads);
        resourcesMap.put("sett_replay", R.string.sett_replay);
        resourcesMap.put("sett_exit", R.string.sett_exit);
        resourcesMap.put("exit_text", R.string.exit_text);
        resourcesMap.put("game_menu", R.string.game_menu);
        resourcesMap.put("question_delete", R.string.question_delete);
        resourcesMap.put("question_delete_progress", R.string.question_delete_progress);
        resourcesMap.put("question_restart", R.string.question_restart);
        resourcesMap.put("question_start_new", R.string.question_start_new);
        resourcesMap.put("button_continue", R.string.button_continue);
        resourcesMap.put("start_new", R.string.start_new);
        resourcesMap.put("message_download_error", R.string.message_download_error);
        resourcesMap.put("message_locked", R.string.message_locked);
        resourcesMap.put("message_locked_daily", R.string.message_locked_daily);
        resourcesMap.put("quit_question", R.string.quit_question);
        resourcesMap.put("missing_reward", R.string.missing_reward);
        resourcesMap.put("delete_image", R.string.delete_image);
        resourcesMap.put("delete_title_nr", R.string.delete_title_nr);
        resourcesMap.put("delete_title_0", R.string.delete_title_0);
        resourcesMap.put("delete_progress", R.string.delete_progress);
        resourcesMap.put("complete", R.string.complete);
        resourcesMap.put("play_next", R.string.play_next);
        resourcesMap.put("more_puzzles", R.string.more_puzzles);
        resourcesMap.put("play", R.string.play);
        resourcesMap.put("done", R.string.done);
        resourcesMap.put("ok", R.string.ok);
        resourcesMap.put("cancel", R.string.cancel);
        resourcesMap.put("retry", R.string.retry);
        resourcesMap.put("yes", R.string.yes);
        resourcesMap.put("no", R.string.no);
        resourcesMap.put("feedback_title", R.string.feedback_title);
        resourcesMap.put("feedback_text", R.string.feedback_text);
        resourcesMap.put("feedback_response", R.string.feedback_response);
        resourcesMap.put("rate_enjoy", R.string.rate_enjoy);
        resourcesMap.put("rate_tap", R.string.rate_tap);
        resourcesMap.put("rate_submit", R.string.rate_submit);
        resourcesMap.put("rate_deny", R.string.rate_deny);
        resourcesMap.put("welcome", R.string.welcome);
        resourcesMap.put("welcome_text", R.string.welcome_text);
        resourcesMap.put("terms_of_service_2", R.string.terms_of_service_2);
        resourcesMap.put("privacy_policy_2", R.string.privacy_policy_2);
        resourcesMap.put("accept", R.string.accept);
        resourcesMap.put("video_ad_not_available", R.string.video_ad_not_available);
        resourcesMap.put("spin", R.string.spin);
        resourcesMap.put("premium", R.string.premium);
        resourcesMap.put("good_job", R.string.good_job);
        resourcesMap.put("claim_3x", R.string.claim_3x);
        resourcesMap.put("claim", R.string.claim);
        resourcesMap.put("no_thanks", R.string.no_thanks);
        resourcesMap.put("loose_it", R.string.loose_it);
        resourcesMap.put("credit_text", R.string.credit_text);
        resourcesMap.put("locked_level", R.string.locked_level);
        resourcesMap.put("locked_collection", R.string.locked_collection);
        resourcesMap.put("daily_rewards", R.string.daily_rewards);
        resourcesMap.put("settings_split", R.string.settings_split);
        resourcesMap.put("settings_split_text", R.string.settings_split_text);
        resourcesMap.put("notification_title", R.string.notification_title);
        resourcesMap.put("notification_msg", R.string.notification_msg);
        resourcesMap.put("updating_database", R.string.updating_database);
        resourcesMap.put("random_level", R.string.random_level);

        // premium_0 through premium_48 form an unbroken run of 49 keys.
        resourcesMap.put("premium_0", R.string.premium_0);
        resourcesMap.put("premium_1", R.string.premium_1);
        resourcesMap.put("premium_2", R.string.premium_2);
        resourcesMap.put("premium_3", R.string.premium_3);
        resourcesMap.put("premium_4", R.string.premium_4);
        resourcesMap.put("premium_5", R.string.premium_5);
        resourcesMap.put("premium_6", R.string.premium_6);
        resourcesMap.put("premium_7", R.string.premium_7);
        resourcesMap.put("premium_8", R.string.premium_8);
        resourcesMap.put("premium_9", R.string.premium_9);
        resourcesMap.put("premium_10", R.string.premium_10);
        resourcesMap.put("premium_11", R.string.premium_11);
        resourcesMap.put("premium_12", R.string.premium_12);
        resourcesMap.put("premium_13", R.string.premium_13);
        resourcesMap.put("premium_14", R.string.premium_14);
        resourcesMap.put("premium_15", R.string.premium_15);
        resourcesMap.put("premium_16", R.string.premium_16);
        resourcesMap.put("premium_17", R.string.premium_17);
        resourcesMap.put("premium_18", R.string.premium_18);
        resourcesMap.put("premium_19", R.string.premium_19);
        resourcesMap.put("premium_20", R.string.premium_20);
        resourcesMap.put("premium_21", R.string.premium_21);
        resourcesMap.put("premium_22", R.string.premium_22);
        resourcesMap.put("premium_23", R.string.premium_23);
        resourcesMap.put("premium_24", R.string.premium_24);
        resourcesMap.put("premium_25", R.string.premium_25);
        resourcesMap.put("premium_26", R.string.premium_26);
        resourcesMap.put("premium_27", R.string.premium_27);
        resourcesMap.put("premium_28", R.string.premium_28);
        resourcesMap.put("premium_29", R.string.premium_29);
        resourcesMap.put("premium_30", R.string.premium_30);
        resourcesMap.put("premium_31", R.string.premium_31);
        resourcesMap.put("premium_32", R.string.premium_32);
        resourcesMap.put("premium_33", R.string.premium_33);
        resourcesMap.put("premium_34", R.string.premium_34);
        resourcesMap.put("premium_35", R.string.premium_35);
        resourcesMap.put("premium_36", R.string.premium_36);
        resourcesMap.put("premium_37", R.string.premium_37);
        resourcesMap.put("premium_38", R.string.premium_38);
        resourcesMap.put("premium_39", R.string.premium_39);
        resourcesMap.put("premium_40", R.string.premium_40);
        resourcesMap.put("premium_41", R.string.premium_41);
        resourcesMap.put("premium_42", R.string.premium_42);
        resourcesMap.put("premium_43", R.string.premium_43);
        resourcesMap.put("premium_44", R.string.premium_44);
        resourcesMap.put("premium_45", R.string.premium_45);
        resourcesMap.put("premium_46", R.string.premium_46);
        resourcesMap.put("premium_47", R.string.premium_47);
        resourcesMap.put("premium_48", R.string.premium_48);
    }

    /**
     * Only logs, under tag "local"; it does not stop the lookup that follows.
     */
    public static void debugLogKey(String key) {
        if (!resourcesMap.containsKey(key)) {
            Log.e("local", key);
        }
    }

    /**
     * An unknown key is logged first; the map lookup then returns null, and unboxing that null
     * into the int resource id throws NullPointerException.
     */
    public static String getString(Context context, String key) {
        debugLogKey(key);
        // With no arguments the resource text comes back as stored, with no format substitution.
        String localizedString = context.getString(resourcesMap.get(key));
        // Reversal runs on the fully formatted text, so substituted arguments are reversed too,
        // but numbers keep their digits' order: "Level 12" becomes "12 leveL".
        if (RTLUtils.isRTL()) {
            localizedString = RTLUtils.reverse(localizedString);
        }
        return localizedString;
    }

    /**
     * The argument fills the resource's format placeholders through Context.getString, using the
     * default locale.
     */
    public static String getString(Context context, String key, String arg) {
        debugLogKey(key);
        // A string argument is reversed along with the rest of the text when RTL is on.
        String localizedString = context.getString(resourcesMap.get(key), arg);
        if (RTLUtils.isRTL()) {
            localizedString = RTLUtils.reverse(localizedString);
        }
        return localizedString;
    }

    /**
     * Two string arguments fill the placeholders in the order given.
     */
    public static String getString(Context context, String key, String arg, String arg2) {
        debugLogKey(key);
        String localizedString = context.getString(resourcesMap.get(key), arg, arg2);
        if (RTLUtils.isRTL()) {
            localizedString = RTLUtils.reverse(localizedString);
        }
        return localizedString;
    }

    /**
     * Same lookup and reversal as the string variant; an int argument suits numeric placeholders
     * in the resource.
     */
    public static String getString(Context context, String key, int arg) {
        debugLogKey(key);
        // The formatted digits come out of reversal in their original order.
        String localizedString = context.getString(resourcesMap.get(key), arg);
        if (RTLUtils.isRTL()) {
            localizedString = RTLUtils.reverse(localizedString);
        }
        return localizedString;
    }

    /**
     * Two int arguments fill the placeholders in the order given.
     */
    public static String getString(Context context, String key, int arg, int arg2) {
        debugLogKey(key);
        String localizedString = context.getString(resourcesMap.get(key), arg, arg2);
        if (RTLUtils.isRTL()) {
            localizedString = RTLUtils.reverse(localizedString);
        }
        return localizedString;
    }

    /**
     * The labels come from the default locale; RTLUtils is only asked whether to reverse.
     */
    public static String[] getLocalizedDays(Context context) {
        // The array is indexed by the Calendar day constants (SUNDAY = 1 to SATURDAY = 7), so
        // element 0 is not a weekday.
        String[] days = new DateFormatSymbols().getShortWeekdays();
        try {
            if (RTLUtils.isRTL()) {
                for (int i = 0; i < days.length; i++) {
                    // Plain character reversal, unlike RTLUtils.reverse used elsewhere, so no
                    // special case keeps digit runs in order.
                    days[i] = new StringBuilder(days[i]).reverse().toString();
                }
            }
        } catch (Throwable e) {
        }
        // Any exception is swallowed, and the array is returned with whatever reversal had already
        // been applied.
        return days;
    }

    /**
     * Translates an English month name into the default locale by parsing and re-printing it with
     * the same pattern.
     */
    public static String getLocalizedMonth(Context context, String month, String format) {
        // Locale.ENGLISH is fixed here so that input such as "March" parses on any device,
        // whatever its language.
        SimpleDateFormat englishMonthFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        String date = null;
        try {
            // With a month-only pattern such as "MMMM", the other date fields take their defaults;
            // only the month is carried over.
            Date parsedDate = englishMonthFormat.parse(month);
            // The same pattern printed in the default locale turns "March" into "März" on a German
            // device.
            SimpleDateFormat localMonthFormat = new SimpleDateFormat(format, Locale.getDefault());
            date = localMonthFormat.format(parsedDate);
            if (RTLUtils.isRTL()) {
                date = RTLUtils.reverse(date);
            }
        } catch (Throwable e) {
            // On any failure the input is returned unchanged and not upper-cased.
            return month;
        }
        // Upper-casing uses the default locale and runs after reversal, so "März" becomes "MÄRZ".
        return date.toUpperCase();
    }

    /**
     * Re-prints a date string in the system's short, medium or long format as chosen by style.
     */
    public static String getDate(Context context, String date, String in, int style) {
        // The input pattern is parsed in the default locale, so text month or day names in the
        // input must be in that locale's language.
        SimpleDateFormat inFormat = new SimpleDateFormat(in);
        Date d;
        java.text.DateFormat df;
        try {
            d = inFormat.parse(date);
            // 0 selects the short numeric format, 1 the medium one; every other value, negative
            // ones included, falls to the long format.
            if (style == 0) {
                df = DateFormat.getDateFormat(context);
            } else if (style == 1) {
                df = DateFormat.getMediumDateFormat(context);
            } else {
                df = DateFormat.getLongDateFormat(context);
            }
            return df.format(d);
        } catch (ParseException e) {
            // An unparseable date yields null, not the input string, so callers must check for it.
            return null;
        }
    }
}
