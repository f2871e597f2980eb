/*
 * Coroutine body run for MainActivity that decides whether to start the NotificationListener
 * service and, when it starts it, schedules the notification alarm. It needs five conditions at
 * once: this app holds notification-listener access, notifications may be posted, the restriction
 * database returns active goals, a subscription flag is set, and the listener is not already
 * running. Subscription state comes from two boolean keys in one shared preferences file, with
 * lifetime access counting as subscribed.
 */
package app.usage;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.oreolabs.productivitylauncher.productivity_launcher.MainActivity;
import com.oreolabs.productivitylauncher.productivity_launcher.NotificationListener;

import app.restriction.db.RestrictionDbHelper;

import java.util.ArrayList;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StartNotificationListenerJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public StartNotificationListenerJob(MainActivity mainActivity, Continuation completion) {
        super(2, completion);
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((StartNotificationListenerJob) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new StartNotificationListenerJob(this.activity, completion);
    }

    // Starts the notification listener for subscribers with active goals once it is enabled and allowed to post
    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        MainActivity mainActivity = this.activity;
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so notifications count
        // as allowed. Any result other than PERMISSION_GRANTED counts as denied.
        boolean notificationsDenied = sdkInt >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
        // The goals query comes before the combined test, so it runs on every call whatever the
        // other conditions turn out to be.
        ArrayList activeGoals = RestrictionDbHelper.provider.getInstance(mainActivity.getApplicationContext()).getActiveGoals();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("FlutterSharedPreferences", 0);
        boolean subscribed = sharedPreferences.getBoolean("flutter.isSubscribedYay", false);
        // Lifetime true gives premium true whatever subscribed holds; lifetime false gives premium
        // equal to subscribed. Both keys default to false when absent, so a fresh install gives
        // false.
        boolean premium = !sharedPreferences.getBoolean("flutter.isLifeTimeSubscription", false) ? subscribed : true;
        // Lists the packages the user has granted notification-listener access; matching this
        // app's own package name tests its own grant.
        Set enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(mainActivity);
        String packageName = mainActivity.getPackageName();
        // The isRunning check keeps a second start from being issued while the listener is already
        // up.
        if (enabledListeners.contains(packageName) && !notificationsDenied && !activeGoals.isEmpty() && premium && !NotificationListener.isRunning) {
            Intent intent = new Intent(mainActivity, NotificationListener.class);
            try {
                // From API 26 the system limits background service starts, so
                // startForegroundService is used there; the started service must then call
                // startForeground within the system time limit.
                if (sdkInt >= Build.VERSION_CODES.O) {
                    mainActivity.startForegroundService(intent);
                } else {
                    mainActivity.startService(intent);
                }
            } catch (Exception e) {
                // A failed start is only printed, and the alarm below is scheduled even then.
                e.printStackTrace();
            }
            NotificationAlarmScheduler.scheduleAlarm(mainActivity, null);
        }
        return Unit.INSTANCE;
    }
}
