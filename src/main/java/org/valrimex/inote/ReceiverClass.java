/*
 * Routes each broadcast this receiver gets to the right component. A plug-in host's fire-setting
 * intent passes its bundle to TaskerSettings. A push-reload intent makes sure ServiceClass is
 * running and hands the account id on to it. Boot, reboot and quick-boot actions restart the
 * service and the optional parts that preferences enable, then queue a reschedule job. Any other
 * action is copied, with its extras, into a work intent for ServiceJobClass. Exceptions from every
 * branch are caught and logged, so they do not leave onReceive.
 */
package org.valrimex.inote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;

public class ReceiverClass extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// The fire-setting action and its bundle extra use the key strings of the plug-in
			// host's public intent protocol.
			if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(action)) {
				Bundle data = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
				TaskerSettings.fireAction(context, data);
			} else if (ServiceClass.PUSH_SERVICE_RELOAD.equals(action)) {
				Intent intent_foreground = new Intent(context,ServiceClass.class);
				intent_foreground.setAction(ServiceClass.PUSH_SERVICE_RELOAD);
				// A null account id is passed through as null, and ServiceClass then treats the
				// reload as covering every account.
				intent_foreground.putExtra(ServiceClass.ACCOUNT_ID, intent.getStringExtra(ServiceClass.ACCOUNT_ID));
				
				// updateService only calls startService while IS_RUNNING is false, so this starts
				// the service if needed. The startService below then delivers the reload action,
				// which onStartCommand sends to the service's own receiver.
				ServiceClass.updateService(context, true);

				context.startService(intent_foreground);
				
				LogClass.d(getClass(),  intent_foreground.toUri(0));
				
			} else
			if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                Intent.ACTION_REBOOT.equals(action) ||
				"com.htc.action.QUICKBOOT_POWERON".equals(action) ||
                "android.intent.action.QUICKBOOT_POWERON".equals(action)) {

				Intent intent_foreground = new Intent(context,ServiceJobClass.class);
				intent_foreground.setAction(ServiceJobClass.ACTION_RESCHEDULE);
				// Passing false means the reschedule job does not skip past items after a boot.
				intent_foreground.putExtra(ServiceJobClass.RESCHEDULE_IGNORE_PAST, false);
				
				ServiceClass.updateService(context, true);
				
				SharedPreferences prefs = PreferenceWrapper.getDefaultSharedPreferences(context);
				
				// The floating icon and the notification service are off unless enabled, while
				// calendar integration is on by default.
				if (prefs.getBoolean("_floating_icon", false)) {
					FloatingIcon.updateService(context , true);
				}
				
				if (prefs.getBoolean("_notification_service", false)) {
					NotificationService.updateService(context,true,false);
				}
				
				if (prefs.getBoolean("_integrate_with_calendar", true)) {
					CalendarIntegration.syncAll(context);
				}
				
				// Clears the notification item keyed by ALL_NOTIFICATION_ID before the reschedule
				// work is queued.
				ServiceJobClass.clearItem(context, String.valueOf(ServiceJobClass.ALL_NOTIFICATION_ID));
				ServiceJobClass.enqueueWork(context, intent_foreground);
				
				LogClass.d(getClass(),  intent_foreground.toUri(0));
				
			} else {
				// Fallback: unknown actions become ServiceJobClass work that carries the same
				// action and extras.
				Intent intent_foreground = new Intent(context,ServiceJobClass.class);
				try {
					intent_foreground.setAction(action);
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						intent_foreground.putExtras(bundle);
					}
				} catch (Exception ex) {
					// If copying the action or extras fails, the intent is still queued with
					// whatever was set before the failure.
					LogClass.d(getClass(),null,ex);
				}
				ServiceJobClass.enqueueWork(context, intent_foreground);
				
				LogClass.d(getClass(),  intent_foreground.toUri(0));
			}
		} catch (Exception ex) {
			LogClass.d(getClass(),null,ex);
		}
	}
}
