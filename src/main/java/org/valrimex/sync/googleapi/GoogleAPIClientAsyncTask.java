/*
 * Runs a subclass's network call off the UI thread and turns its exceptions into the matching
 * recovery step of the client's setup chain. Success yields true for onPostExecute; every failure
 * yields false after its own handling.
 */
package org.valrimex.sync.googleapi;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;

abstract class GoogleAPIClientAsyncTask extends AsyncTask<Void, Void, Boolean> {
    protected Activity mActivity;

    protected GoogleAPIClient mClient;

    GoogleAPIClientAsyncTask(Activity activity, GoogleAPIClient client) {
        mActivity = activity;
        mClient = client;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
            doInBackground();
            return true;
        } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            mClient.showGooglePlayServicesAvailabilityErrorDialog(mActivity,
                    availabilityException.getConnectionStatusCode());
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            // 需要用户认证。比如：第一次同步时尚未授权
            mActivity.startActivityForResult(userRecoverableException.getIntent(),
                    GoogleAPIClient.REQUEST_AUTHORIZATION);
        } catch (Exception e) {
            mClient.GoogleAPIClientReady(e);
        }
        return false;
    }

    /**
     * Subclasses put the blocking work here and let its exceptions propagate.
     */
    protected abstract void doInBackground() throws IOException;

}
