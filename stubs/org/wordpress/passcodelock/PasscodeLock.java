// Stand-in for the passcode lock library's own start, which no registry serves: a content provider declared in the
// manifest, so that it is created with the app's process, hooks activity lifecycle callbacks into the application.
// With a passcode set, the app is locked when its process starts and whenever it goes to the background; a locked
// app shows PasscodeUnlockActivity over any of its screens as it resumes.
package org.wordpress.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class PasscodeLock extends ContentProvider implements Application.ActivityLifecycleCallbacks {

    static boolean sUnlocked;
    private int mStarted;

    @Override
    public boolean onCreate() {
        sUnlocked = false;
        ((Application) getContext().getApplicationContext()).registerActivityLifecycleCallbacks(this);
        return true;
    }

    public void onActivityResumed(Activity activity) {
        if (!sUnlocked && !(activity instanceof PasscodeUnlockActivity)
                && PreferenceManager.getDefaultSharedPreferences(activity).contains(PasscodePreferencesActivity.KEY)) {
            activity.startActivity(new Intent(activity, PasscodeUnlockActivity.class));
        }
    }

    public void onActivityStarted(Activity activity) {
        mStarted++;
    }

    public void onActivityStopped(Activity activity) {
        // The last screen stopping, other than for a rotation, is the app going to the background.
        if (--mStarted == 0 && !activity.isChangingConfigurations()) sUnlocked = false;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    // The provider serves no data.
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
