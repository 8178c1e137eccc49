/*
 * Sets the unread count on the launcher icon. setBadge resolves the default home activity and
 * sends Samsung launchers to the content provider and all others to a broadcast. Both paths name
 * the app by its package name and by getEntryActivityName. The Samsung path updates every stored
 * row of this package and inserts one only when no row names the entry activity. No state is kept
 * between calls.
 */
package com.lannozo.superapp4doctor.utils.badger;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.lannozo.superapp4doctor.activities.LoginActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Shows the unread count on the launcher icon. Samsung launchers keep badges in their own content
 * provider; other launchers get the BADGE_COUNT_UPDATE broadcast, which they may ignore. Xiaomi
 * badges ride on the notification itself (LocalNotificationManager).
 */
public class ShortcutBadger {

    private static final String SAMSUNG_CONTENT_URI = "content://com.sec.badge/apps?notify=true";
    /**
     * setSamSungBadge reads the row id by column index 0, so _id must stay first here.
     */
    private static final String[] SAMSUNG_CONTENT_PROJECTION = new String[] { "_id", "class" };
    /**
     * A null package from setBadge is not in this list, so it takes the broadcast path.
     */
    private static final List<String> SAMSUNG_LAUNCHER = Arrays.asList("com.sec.android.app.launcher", "com.sec.android.app.twlauncher");

    /**
     * Picks the way by the current home app. Never throws: a launcher that refuses the badge is
     * simply left without it.
     */
    public static void setBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // No home app at all (resolveInfo null) gets the generic broadcast.
        String currentHomePackage = resolveInfo == null || resolveInfo.activityInfo == null
                ? null : resolveInfo.activityInfo.packageName;
        if (SAMSUNG_LAUNCHER.contains(currentHomePackage)) {
            setSamSungBadge(context, count);
        } else {
            setDefaultBadge(context, count);
        }
    }

    /**
     * Badge broadcasts name this class as the app component.
     */
    public static String getEntryActivityName() {
        // The Samsung rows are matched against this name, so changing it makes the next call
        // insert a new row instead of updating the old one.
        return LoginActivity.class.getName();
    }

    private static void setSamSungBadge(Context context, int count) {
        Uri mUri = Uri.parse(SAMSUNG_CONTENT_URI);
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(mUri, SAMSUNG_CONTENT_PROJECTION,
                    "package=?", new String[] { context.getPackageName() }, null);
            if (null != cursor) {
                boolean entryActivityExist = false;

                String entryActivityName = getEntryActivityName();

                // Every row of this package gets the new count. The update values hold only
                // badgecount, so the stored package and class stay as they are.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    ContentValues contentValues = getSamsungContentValues(context, count, false);
                    contentResolver.update(mUri, contentValues, "_id=?", new String[] { String.valueOf(id) });
                    if (entryActivityName.equals(cursor.getString(cursor.getColumnIndex("class")))) {
                        entryActivityExist = true;
                    }
                }

                // An empty cursor also reaches this point, so the first call for this package
                // creates its row; a null cursor inserts nothing.
                if (!entryActivityExist) {
                    ContentValues contentValues = getSamsungContentValues(context, count, true);
                    contentResolver.insert(mUri, contentValues);
                }
            }
        } catch (Exception e) {
        } finally {
            // Closing here releases the cursor even when an update or insert throws.
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private static ContentValues getSamsungContentValues(Context context, int count, boolean isInsert) {
        ContentValues contentValues = new ContentValues();
        // Only an insert adds package and class, the columns that the package=? query and the
        // entry-activity check look for on later calls.
        if (isInsert) {
            contentValues.put("package", context.getPackageName());
            contentValues.put("class", getEntryActivityName());
        }
        contentValues.put("badgecount", count);
        return contentValues;
    }

    private static void setDefaultBadge(Context context, int count) {
        // For a count of 3 this sends badge_count 3 together with this package and LoginActivity's
        // full class name.
        Intent localIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        localIntent.putExtra("badge_count", count);
        localIntent.putExtra("badge_count_package_name", context.getPackageName());
        localIntent.putExtra("badge_count_class_name", getEntryActivityName());
        context.sendBroadcast(localIntent);
    }
}
