/*
 * Builds a Google Tasks service client signed in through an OAuth2 account credential, and leads
 * the user through the Play Services check, account choice and authorization before reporting
 * readiness. accountSetup starts the chain: if Play Services is usable, it either opens the
 * account picker or runs a background trial listing of the default task list. The host activity
 * must forward its results to onActivityResult, which resumes the chain at the matching step. The
 * ready callback gets null when the trial listing succeeds, or the exception when it fails in a
 * way the user cannot fix.
 */
package org.valrimex.sync.googleapi;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;

import java.io.IOException;
import java.util.Collections;

import org.valrimex.library.PreferenceWrapper;

public class GoogleAPIClient {

    /**
     * Request codes that tie each launched dialog or activity to its branch in onActivityResult;
     * they must stay distinct from the host activity's own codes.
     */
    public final static int REQUEST_GOOGLE_PLAY_SERVICES = 2000;
    public final static int REQUEST_AUTHORIZATION = 2001;
    public final static int REQUEST_ACCOUNT_PICKER = 2002;

    /**
     * Application name passed to the Tasks builder.
     */
    final static String CLIENT_NAME = "TasksNotes";

    /** Setting holding the Tasks service's root URL; empty or unset means Google's own. */
    public final static String ROOT_URL_PREF = "_google_tasks_root_url";

    final HttpTransport httpTransport = new NetHttpTransport();

    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Shared by the service and the setup chain; a null selected account name sends the chain to
     * the account picker.
     */
    GoogleAccountCredential credential;

    Tasks service;

    Context mContext;

    OnGoogleAPIClientReady mReady;

    public interface OnGoogleAPIClientReady {
        public void GoogleAPIClientReady(Exception err);
    }

    public GoogleAPIClient(Context context, OnGoogleAPIClientReady ready) {
        mContext = context;
        mReady = ready;

        credential = GoogleAccountCredential.usingOAuth2(mContext,
                Collections.singleton("https://www.googleapis.com/auth/tasks"));

        // Read in multi-process mode. An unset or empty value gives "" with length 0, so the
        // builder falls back to Tasks.DEFAULT_ROOT_URL; the URL is fixed once the client is built.
        String rootUrl = PreferenceWrapper.getSharedPreferences(mContext, Context.MODE_MULTI_PROCESS)
                .getString(ROOT_URL_PREF, "");
        service = new Tasks.Builder(httpTransport, jsonFactory, credential)
                .setApplicationName(CLIENT_NAME)
                .setRootUrl(rootUrl.length() > 0 ? rootUrl : Tasks.DEFAULT_ROOT_URL)
                .build();

    }

    /**
     * Results arrive here only if the host activity forwards them. A cancelled account pick ends
     * the chain with no callback.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_GOOGLE_PLAY_SERVICES:
            if (resultCode == Activity.RESULT_OK) {
                haveGooglePlayServices(activity);
            } else {
                // A declined Play Services dialog re-checks, which shows the dialog again while
                // the error is still user-recoverable.
                checkGooglePlayServicesAvailable(activity);
            }
            break;
        case REQUEST_AUTHORIZATION:
            if (resultCode == Activity.RESULT_OK) {
                checkSync(activity);
            } else {
                // Refused authorization returns to the account picker so another account can be
                // tried.
                chooseAccount(activity);
            }
            break;
        case REQUEST_ACCOUNT_PICKER:
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    // 选中账户后判断同步
                    credential.setSelectedAccountName(accountName);
                    haveGooglePlayServices(activity);
                }
            }
            break;
        }
    }
    /**
     * Display an error dialog showing that Google Play Services is missing or
     * out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *        Google Play Services on this device.
     */
    public void showGooglePlayServicesAvailabilityErrorDialog(final Activity activity, final int connectionStatusCode) {
        // Posted to the UI thread because the background task also calls this when it hits a Play
        // Services error.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
                        activity,
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    /**
     * Only user-recoverable codes show the dialog and return false; any other code, success
     * included, returns true.
     */
    private boolean checkGooglePlayServicesAvailable(final Activity activity) {
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(activity, connectionStatusCode);
            return false;
        }
        return true;
    }

    private void haveGooglePlayServices(Activity activity) {
        if (credential.getSelectedAccountName() == null) {
            chooseAccount(activity);
        } else {
            checkSync(activity);
        }
    }

    /**
     * A new task is created each time because an AsyncTask instance can be executed only once.
     */
    private void checkSync(final Activity activity) {
        CheckSync check = new CheckSync(activity, this);
        check.execute();
    }

    class CheckSync extends GoogleAPIClientAsyncTask {

        CheckSync(Activity activity, GoogleAPIClient client) {
            super(activity, client);
        }

        @Override
        protected void doInBackground() throws IOException {
            // A small request limited to task titles; its result is discarded and it only serves
            // to raise authorization or availability errors before the client is reported ready.
            Tasks.TasksOperations.List list =  mClient.getService().tasks().list("@default");
            com.google.api.services.tasks.model.Tasks tasks = list.setFields("items/title").execute();
            if(tasks != null) {
                tasks.getItems();
            }
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if(success) {
                mClient.GoogleAPIClientReady(null);
            }
        }
    }


    private void chooseAccount(Activity activity) {
        activity.startActivityForResult(credential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Setup an account for this google client
     *
     * Check the GoogleAPIClientReady callback for when
     * it is ready to be used.
     *
     * @param activity The activity that is currently active.
     */
    public void accountSetup(Activity activity) {
        if (checkGooglePlayServicesAvailable(activity)) {
            haveGooglePlayServices(activity);
        }
    }

    /**
     * Called with null from the UI thread on success, but with an exception from the background
     * thread on failure, so the listener must handle both threads.
     */
    public void GoogleAPIClientReady(Exception e) {
        mReady.GoogleAPIClientReady(e);
    }

    /**
     * Setting a name beforehand lets accountSetup skip the picker and go straight to the trial
     * listing.
     */
    public void setAccountName(String name) {
        credential.setSelectedAccountName(name);
    }

    public String getAccountName() {
        return credential.getSelectedAccountName();
    }

    public Tasks getService() {
        return service;
    }

}
