/*
 * Long-running started service that keeps one push thread for each account of the app's account
 * type, stored in instances by account name. Reload requests, whether broadcast or delivered as
 * start intents, wake the existing threads and start threads for accounts that have none. A
 * connectivity change updates isOnline and restarts push when the device comes back online. A
 * calendar content observer debounces event changes into one sync from the calendar. onDestroy
 * unregisters everything and stops all threads.
 */
package org.valrimex.inote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;

import org.valrimex.library.DebugClass;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.sync.activesync.control.HttpWbxmlUtils;

public class ServiceClass extends Service {
   static final String ACCOUNT_ID = "account";
   /**
    * Static flag set at the end of onCreate and cleared at the end of onDestroy. updateService
    * reads it to skip a redundant startService.
    */
   private static boolean IS_RUNNING = false;

   public ServiceClass() {
   }

   public static final String PUSH_SERVICE_RELOAD = "org.valrimex.inote.push.ACTION_RELOAD";

   public static void notifyService(Context context) {
      notifyService(context, null);
   }

   /**
    * Sends an explicit broadcast to ReceiverClass, which starts this service with the reload
    * action. A null account means all accounts.
    */
   public static void notifyService(Context context, String account) {
      final Intent restart = new Intent(context, ReceiverClass.class);
      restart.setAction(PUSH_SERVICE_RELOAD);
      restart.putExtra(ServiceClass.ACCOUNT_ID, account);
      context.sendBroadcast(restart);
   }

   public static void updateService(final Context context, boolean active) {
      try {
         Intent myIntent = new Intent(context, ServiceClass.class);
         if (!active) {
            context.stopService(myIntent);
         } else if (!IS_RUNNING) {
            context.startService(myIntent);
         }
      } catch (Exception ex) {
         LogClass.d(ServiceClass.class, "", ex);
      }
   }

   /**
    * Inner class, so its thread reads the enclosing service's isOnline and instances fields.
    */
   class PushInstance {
      Thread thread;
      ActiveSyncClient client;
      PushContainer container = new PushContainer();
      /**
       * Monitor for the idle wait. container.signal is the flag that tells the loop a wake
       * arrived.
       */
      final Object mutex = new Object();

      /**
       * Order matters. The thread is flagged as interrupted, woken if it is waiting, and its
       * in-flight push is cancelled, and only then is it joined, which blocks until the run loop
       * exits.
       */
      void interrupt() {
         thread.interrupt();

         wake();

         try {
            if (client != null) {
               client.push_cancel();
            }
            thread.join();
         } catch (Exception ex) {
         }
      }

      /**
       * The signal is set before notify, and the loop checks it again inside the lock before
       * waiting. A wake that lands between a push and the wait therefore skips the wait instead of
       * being lost.
       */
      void wake() {
         container.signal = true;
         synchronized (mutex) {
            try {
               mutex.notify();
            } catch (Exception ex) {
            }
         }
      }

      void start(final Account account) {
         LogClass.d(ServiceClass.class, "PushInstance start: " + account.name);

         // The client is created before the thread starts, so interrupt can cancel it at any
         // point.
         client = new ActiveSyncClient(ServiceClass.this, account, null, null, null);

         thread = new Thread(new Runnable() {
            public void run() {
               String authority = getString(R.string.ACCOUNT_AUTHORITY_NOTES);
               AccountManager accman = AccountManager.get(ServiceClass.this);

               AccountBundleClass abc = new AccountBundleClass();
               container.accb = abc;

               LogClass.d(ServiceClass.class, "PushInstance thread: " + account.name);

               while (!thread.isInterrupted()) {
                  try {
                     container.signal = false;

                     // When offline or when auto-sync is off for the account, no push is made and
                     // the loop only waits.
                     if (isOnline && ContentResolver.getSyncAutomatically(account, authority)) {
                        abc.loadAccount(accman, account);
                        abc.loadContext(accman, account);

                        client.push(container);
                     }

                     if (thread.isInterrupted())
                        break;

                     if (!container.signal) {
                        synchronized (mutex) {
                           // wait at most 60 seconds, then recheck connectivity; a wake that came
                           // after the check above has set the signal and is not waited out
                           if (!container.signal)
                              mutex.wait(1000 * 60);
                           // Refreshes isOnline after each wait, so the next pass sees the current
                           // connectivity.
                           checkConnectivity();
                        }
                     }

                     if (thread.isInterrupted())
                        break;

                     // The thread ends once the account is no longer present.
                     Account current = Tools.getAccount(ServiceClass.this, account.name);

                     if (current == null)
                        break;

                  } catch (Throwable ex) {
                     LogClass.d(getClass(), null, ex);
                     break;
                  }
               }

               // Removes the entry only if it is still this instance, so a newer instance under
               // the same name survives. After onDestroy has cleared the map, this does nothing.
               synchronized (instances) {
                  try {
                     if (instances.get(account.name) == PushInstance.this)
                        instances.remove(account.name);
                  } catch (Exception ex) {
                  }
               }

               LogClass.d(ServiceClass.class, "PushInstance stopped: " + account.name);
            }
         });

         thread.start();
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   /**
    * Account name to push instance. Every access synchronizes on the map itself.
    */
   private final HashMap<String, PushInstance> instances = new HashMap<String, PushInstance>();
   private boolean isOnline = true;
   private CalendarContentObserver observer;
   private Context mContext = this;
   private boolean display_calendar = true;
   private SharedPreferences mSettings;

   BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null) {
            String action = intent.getAction();
            if (PUSH_SERVICE_RELOAD.equals(action)) {
               // Also reached from onStartCommand, which passes start intents to this receiver.
               restartPush(intent.getStringExtra(ACCOUNT_ID));
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
               boolean wasOnline = isOnline;

               // checkConnectivity also stores the new state, and push restarts only on an
               // offline-to-online change.
               if (checkConnectivity() && !wasOnline) {
                  ServiceClass.this.restartPush(null);
               }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
               ServiceJobClass.updateBadgeCounters(context);
            }
         }
      }
   };

   @Override
   public void onCreate() {
      try {
         IntentFilter filter = new IntentFilter();

         filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         filter.addAction(Intent.ACTION_SCREEN_ON);
         filter.addAction(PUSH_SERVICE_RELOAD);

         registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);

         // Seeds isOnline before any push thread reads it.
         checkConnectivity();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      IS_RUNNING = true;

      // Runs even when receiver registration failed, as does setting IS_RUNNING above.
      ServiceJobClass.scheduleDailyUpdate(mContext);

      LogClass.d(getClass(), "Push service started");
   }


   @Override
   public void onDestroy() {
      LogClass.d(getClass(), "Push service stopping");

      try {
         if (receiver != null)
            unregisterReceiver(receiver);

         if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer.mHandler.removeCallbacks(observer.mRunnable);
         }
         receiver = null;
         observer = null;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // Instances are copied and removed under the lock but interrupted outside it. Each exiting
      // thread locks instances, so joining while holding the lock would deadlock.
      ArrayList<PushInstance> inst = new ArrayList<PushInstance>();

      synchronized (instances) {
         try {
            for (PushInstance i : instances.values()) {
               inst.add(i);
            }
            instances.clear();
         } catch (Exception ex) {
            LogClass.d(getClass(), null, ex);
         }
      }

      try {
         for (PushInstance i : inst) {
            i.interrupt();
         }
      } catch (Exception ex) {
         LogClass.d(getClass(), null, ex);
      }

      IS_RUNNING = false;

      LogClass.d(getClass(), "Push service stopped");
   }


   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      initSettings();
      // With START_STICKY, a restart delivers a null intent, which this check skips. Only a reload
      // action does anything in the receiver.
      if (intent != null)
         receiver.onReceive(this, intent);

      // The observer is registered once, on the first start command, and watches descendant URIs
      // of the events URI too.
      if (observer == null) {
         try {
            observer = new CalendarContentObserver(new Handler());
            getContentResolver().registerContentObserver(CalendarSDK.EVENTS_URI, true, observer);
         } catch (Exception ex) {
            LogClass.d(getClass(), null, ex);
         }
      }

      return Service.START_STICKY;
   }

   private void initSettings() {
      DebugClass.init(this, DebugClass.LOG_THREAD_ID);

      mSettings = PreferenceWrapper.getSharedPreferences(this, Context.MODE_MULTI_PROCESS);
      // The current value serves as the default, so a missing key keeps the previous setting.
      display_calendar = mSettings.getBoolean("_integrate_with_calendar", display_calendar);

      LogClass.isDebugLog = mSettings.getBoolean("_debug", false);
      HttpWbxmlUtils.DEBUG = LogClass.isDebugLog;
      HttpWbxmlUtils.DEBUG_WBXML = mSettings.getBoolean("_wbxml_log", false);
   }

   /**
    * If the given account already has an instance, only that one is woken. Otherwise, including
    * when the account is null, every instance is woken and new ones are started for unmapped
    * accounts. For example, with accounts A and B and only A running, restartPush("B") wakes A and
    * starts B.
    */
   private void restartPush(String account) {
      initSettings();

      synchronized (instances) {
         try {
            if (account != null) {
               PushInstance inst = instances.get(account);
               if (inst != null) {
                  inst.wake();
                  return;
               }
            }

            for (PushInstance i : instances.values())
               i.wake();

            AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);

            for (Account loader_account : accountManager.getAccountsByType(getString(R.string.ACCOUNT_TYPE))) {
               if (instances.get(loader_account.name) == null) {
                  PushInstance inst = new PushInstance();
                  instances.put(loader_account.name, inst);
                  inst.start(loader_account);
               }
            }
         } catch (Exception ex) {
            LogClass.d(getClass(), null, ex);
         }
      }
   }

   private boolean checkConnectivity() {
      return (isOnline = Tools.checkConnectivity(this));
   }

   private class CalendarContentObserver extends ContentObserver {
         /**
          * Posting and removing this same runnable is what lets onChange collapse repeated
          * changes.
          */
         Runnable mRunnable;
         Handler mHandler;

         public CalendarContentObserver(Handler handler) {
            super(handler);
            mHandler = handler;
            mRunnable = new Runnable() {
               public void run() {
                  // Checked when the runnable runs, so a preference change read by initSettings
                  // takes effect at the next sync.
                  if (!display_calendar) return;

                  CalendarIntegration calint = new CalendarIntegration(mContext);
                  calint.syncFromCalendar();
               }
            };
         }

         @Override
         public boolean deliverSelfNotifications() {
            return false;
         }

         @Override
         public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each change cancels the pending sync and reposts it 5000 ms later, so a burst of
            // changes yields one sync five seconds after the last change.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 5000);
         }
   }
}
