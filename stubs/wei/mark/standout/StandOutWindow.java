// Stand-in for wei.mark.standout.StandOutWindow, which no registry serves: a Service that shows floating
// windows over other apps through the WindowManager. A subclass builds each window's view in
// createAndAttachView and gives its size and place in getParams; show and closeAll start the service to add or
// remove windows. Only the members the app calls, written from its callers.
package wei.mark.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {

    private static final String ACTION_SHOW = "wei.mark.standout.SHOW";
    private static final String ACTION_CLOSE_ALL = "wei.mark.standout.CLOSE_ALL";
    private static final String EXTRA_ID = "id";
    private static final String CHANNEL = "standout";
    private static final int NOTIFICATION_ID = 0x5107;

    private final SparseArray<Window> mWindows = new SparseArray<Window>();

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id));
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
    }

    /** Opens the system screen that grants drawing over other apps, when that is not granted yet. */
    public static void requestDraw(Context context) {
        if (!canDraw(context)) {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static boolean canDraw(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** The name and icon of the notification shown while windows are open. */
    public abstract String getAppName();

    public abstract int getAppIcon();

    /** Builds the window's content into frame. */
    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    /** StandOutFlags for the window. */
    public int getFlags(int id) {
        return 0;
    }

    /** Receives clicks on the window; null for none. */
    public View.OnClickListener getDefaultOnClickListener() {
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
            showWindow(intent.getIntExtra(EXTRA_ID, 0));
        } else if (intent != null && ACTION_CLOSE_ALL.equals(intent.getAction())) {
            closeWindows();
        }
        if (mWindows.size() == 0) stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeWindows();
        super.onDestroy();
    }

    private WindowManager windowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    private void showWindow(int id) {
        // Without the overlay permission the WindowManager refuses the window.
        if (mWindows.get(id) != null || !canDraw(this)) return;
        Window window = new Window(this, id);
        createAndAttachView(id, window);
        StandOutLayoutParams params = getParams(id, window);
        int flags = getFlags(id);
        if ((flags & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        windowManager().addView(window, params);
        mWindows.put(id, window);
        if ((flags & StandOutFlags.FLAG_NOTIFICATION_DISABLE) == 0) {
            NotificationManagerCompat nm = NotificationManagerCompat.from(this);
            nm.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL,
                    NotificationManagerCompat.IMPORTANCE_LOW).setName(getAppName()).build());
            nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(getAppIcon()).setContentTitle(getAppName()).setOngoing(true).build());
        }
    }

    private void closeWindows() {
        for (int i = 0; i < mWindows.size(); i++) windowManager().removeView(mWindows.valueAt(i));
        mWindows.clear();
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }

    /** Size and place of a window; Integer.MIN_VALUE for x or y centres it on the screen on that axis. */
    public class StandOutLayoutParams extends WindowManager.LayoutParams {

        public StandOutLayoutParams(int id, int w, int h, int x, int y) {
            super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            gravity = Gravity.TOP | Gravity.LEFT;
            this.x = x == Integer.MIN_VALUE ? (metrics.widthPixels - w) / 2 : x;
            this.y = y == Integer.MIN_VALUE ? (metrics.heightPixels - h) / 2 : y;
            setTitle(getAppName() + " " + id);
        }
    }
}
