/*
 * Application class that gives the base context from LocaleHelper.onAttach to the framework, logs
 * startup, and kills its own process when getResources() returns null during creation.
 */
package org.valrimex.inote;

import android.app.Application;
import android.content.Context;

import org.valrimex.library.LocaleHelper;
import org.valrimex.library.LogClass;

public class MainApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper.onAttach becomes the application's base context.
        super.attachBaseContext(LocaleHelper.onAttach(base));

    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogClass.d(getClass(),"App starting...");
        checkAppReplacingState();

    }

    private void checkAppReplacingState() {
        // Resources are not ready after app replacing case
        if(getResources() == null) {
            LogClass.d(getClass(),"App is replacing...kill");
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                // do nothing
            }
        }
    }

}
