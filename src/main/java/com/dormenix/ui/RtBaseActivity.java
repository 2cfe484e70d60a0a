/*
 * Base for the app's activities: it keeps the screen awake while started, applies a saved language
 * in onCreate, and binds to UFOService. Once connected, it stores the service's device command
 * helper in a static field shared by all activities and then calls the subclass's
 * OnServiceConnected. On destroy it clears InputMethodManager fields that still hold this
 * activity's views. On API 15 to 23 it also installs, once, a focus watcher that finishes input
 * for views whose window is gone. unBund unbinds and clears thumbnail folders and image caches;
 * doBund and unBund are left for subclasses to call.
 */
package com.dormenix.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import com.UFOService;
import com.drasatix.Const;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dormenix.other.RTDeviceCmdUtils;
import com.dormenix.other.SharedPreferenceUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public abstract class RtBaseActivity extends AppCompatActivity
{
    private static final String TAG = "RtBaseActivity";
    /**
     * Created and acquired in onStart, released and nulled in onStop.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Called only after rtDeviceCmdUtils has been set from the binder, so subclasses can use the
     * helper from here on.
     */
    public abstract void OnServiceConnected();
    /**
     * Static, so every activity shares the helper from the most recent binding.
     */
    public static RTDeviceCmdUtils rtDeviceCmdUtils;
    /**
     * Static guard so the lifecycle callbacks are registered once for the whole process.
     */
    private static boolean isFocusedViewLeakFixed = false;

    public void acquireWakeLock()
    {
        // The null check keeps a repeated onStart from creating a second lock; FULL_WAKE_LOCK
        // keeps the screen on at full brightness.
        if (mWakeLock == null)
        {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    public void releaseWakeLock()
    {
        // Checking isHeld avoids the exception that release throws on a lock not held; clearing
        // the field lets the next onStart create a fresh lock.
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A null preference leaves the system locale untouched, while an empty one falls back to
        // English.
        String defaultLanguage = SharedPreferenceUtils.getDefaultLanguage(getApplicationContext());
        if (defaultLanguage != null)
        {
            if (defaultLanguage.length() == 0)
            {
                defaultLanguage = "en";
            }

            Log.d(TAG,"RtBaseActivity language: "+defaultLanguage);
            // Only the language comes from the preference; country and variant are kept from the
            // current application locale.
            Locale myLocale = new Locale(defaultLanguage, getApplicationContext().getResources().getConfiguration().locale.getCountry(), getApplicationContext().getResources().getConfiguration().locale.getVariant());
            Locale.setDefault(myLocale);
            Configuration config = getResources().getConfiguration();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            config.locale = myLocale;
            getResources().updateConfiguration(config, dm);
        }
    }

    /**
     * Each call resets the configuration to Configuration defaults, so values such as font scale
     * are reset whenever resources are fetched.
     */
    @Override
    public Resources getResources()
    {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    public void doBund()
    {
        // BIND_AUTO_CREATE starts the service if needed; the helper arrives later in conn's
        // onServiceConnected, not when this call returns.
        Intent intent=new Intent(this, UFOService.class);
        bindService(intent,conn, Context.BIND_AUTO_CREATE);
    }

    public void unBund()
    {
        // unbindService throws IllegalArgumentException if conn is not bound, so this must follow
        // a successful doBund.
        unbindService(conn);//解绑定
        // Both thumbnail folders are emptied and the image loader's disk and memory caches
        // cleared, so no cached thumbnails outlive the unbinding.
        deleteAll(new File(Const.PHONE_RECORD_THUMBNAIL_PATH));
        deleteAll(new File(Const.PHONE_PIC_THUMBNAIL_PATH));
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().getMemoryCache();
        ImageLoader.getInstance().clearMemoryCache();
        Log.d("UFOService","onDestroy: unBund");
    }

    @Override
    protected void onStart()
    {
        // Taking the lock here and releasing it in onStop keeps the screen on only while the
        // activity is visible.
        acquireWakeLock();
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        releaseWakeLock();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Runs before super.onDestroy, while this activity can still be matched against the views
        // held in InputMethodManager fields.
        fixInputMethodManagerLeak(this);
        fixFocusedViewLeak(getApplication());
        super.onDestroy();
    }

    /**
     * 主要解决 InputMethodManager 导致的内存泄漏
     */
    public static void fixFocusedViewLeak(final Application application)
    {
        // Registers once, and only on API 15 through 23; on other versions nothing is registered.
        if (isFocusedViewLeakFixed || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        final Field lockField;
        final Field mServedViewField;
        final Method finishInputLockedMethod;
        try
        {
            // Looking up private members by name throws on builds that lack them; any failure
            // returns before the flag is set, so a later call tries again.
            mServedViewField = InputMethodManager.class.getDeclaredField("mServedView");
            mServedViewField.setAccessible(true);
            lockField = InputMethodManager.class.getDeclaredField("mServedView");
            lockField.setAccessible(true);
            finishInputLockedMethod = InputMethodManager.class.getDeclaredMethod("finishInputLocked");
            finishInputLockedMethod.setAccessible(true);
            final Method focusIn = InputMethodManager.class.getDeclaredMethod("focusIn", View.class);
            focusIn.setAccessible(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        // Setting the flag before registering makes later onDestroy calls skip the reflection.
        // Only activities created after this registration get a cleaner, so the activity being
        // destroyed gets none.
        isFocusedViewLeakFixed = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                // Each new activity gets its own cleaner on its root view's tree observer, sharing
                // the one InputMethodManager and the reflected members.
                ReferenceCleaner cleaner = new ReferenceCleaner(imm, lockField, mServedViewField, finishInputLockedMethod);
                activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalFocusChangeListener(cleaner);
            }

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * 当 InputMethodManager 从父 View 中 detach 后，需要释放 View 之间的引用
     */
    static class ReferenceCleaner implements MessageQueue.IdleHandler, View.OnAttachStateChangeListener, ViewTreeObserver.OnGlobalFocusChangeListener
    {
        /**
         * The reflected members are resolved once in fixFocusedViewLeak and shared by every
         * cleaner.
         */
        private final InputMethodManager inputMethodManager;
        private final Field lockField;
        private final Field mServedViewField;
        private final Method finishInputLockedMethod;

        ReferenceCleaner(InputMethodManager inputMethodManager, Field lockField, Field mServedViewField, Method finishInputLockedMethod)
        {
            this.inputMethodManager = inputMethodManager;
            this.lockField = lockField;
            this.mServedViewField = mServedViewField;
            this.finishInputLockedMethod = finishInputLockedMethod;
        }

        @Override
        public void onViewAttachedToWindow(View v)
        {
        }

        /**
         * When the focused view leaves its window, the check runs only once the main queue goes
         * idle; removing the handler before adding it keeps it queued at most once.
         */
        @Override
        public void onViewDetachedFromWindow(View v)
        {
            //移除 View 的监听
            v.removeOnAttachStateChangeListener(this);
            //移除当前的 IdleHandler
            Looper.myQueue().removeIdleHandler(this);
            //添加 MessageQueue 的 IdleHandler
            Looper.myQueue().addIdleHandler(this);
        }

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus)
        {
            // A null newFocus leaves the listener on the old view, so that view's detachment is
            // still caught.
            if (newFocus == null) return;
            //如果有新的 Focus View，则取消之前的监听，释放引用
            if (oldFocus != null)
            {
                oldFocus.removeOnAttachStateChangeListener(this);
            }
            Looper.myQueue().removeIdleHandler(this);
            //添加 newFocus View的监听
            newFocus.addOnAttachStateChangeListener(this);
        }

        /**
         * Returning false drops the handler after one run; the next detachment queues it again.
         */
        @Override
        public boolean queueIdle()
        {
            clearInputMethodManagerLeak();
            return false;
        }

        private void clearInputMethodManagerLeak()
        {
            try
            {
                Object lock = lockField.get(inputMethodManager);
                // Nothing is done when no view is being served.
                if (lock == null) return;
                synchronized (lock)
                {
                    final View servedView = (View) mServedViewField.get(inputMethodManager);
                    if (servedView == null) return;
                    // While the served view's window is still shown, its attach listener is
                    // re-added, removed first so it is never registered twice, and the check waits
                    // for the view to detach.
                    if (servedView.getWindowVisibility() != View.GONE)
                    {
                        servedView.removeOnAttachStateChangeListener(this);
                        servedView.addOnAttachStateChangeListener(this);
                    }
                    else
                    {
                        // With the view's window gone, input is finished directly if no owning
                        // activity or window is found, or if the decor window is gone too;
                        // otherwise focus moves to the decor view, away from the gone view.
                        Activity foundActivity = extractActivity(servedView.getContext());
                        if (foundActivity == null || foundActivity.getWindow() == null)
                        {
                            finishInputLockedMethod.invoke(inputMethodManager);
                            return;
                        }
                        final View decorView = foundActivity.getWindow().peekDecorView();
                        if (decorView.getWindowVisibility() == View.GONE)
                        {
                            finishInputLockedMethod.invoke(inputMethodManager);
                        }
                        else
                        {
                            decorView.requestFocusFromTouch();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Unwraps ContextWrapper layers until an Activity appears. It returns null on reaching the
         * Application, on a context that is not a wrapper, or on a wrapper whose base is itself,
         * which would otherwise loop forever.
         */
        private Activity extractActivity(final Context context)
        {
            Context current = context;
            while (!(current instanceof Application))
            {
                if (current instanceof Activity)
                {
                    return (Activity) current;
                }
                else if (current instanceof ContextWrapper)
                {
                    Context baseContext = ((ContextWrapper) current).getBaseContext();
                    if (baseContext == current)
                    {
                        return null;
                    }
                    current = baseContext;
                }
                else
                {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Each field name is tried in its own try block, so a field missing on one platform version is
     * logged and the rest are still checked.
     */
    public static void fixInputMethodManagerLeak(Context destContext)
    {
        if (destContext == null)
        {
            return;
        }
        // 获取 InputMethodManager
        InputMethodManager inputMethodManager = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null)
        {
            return;
        }
        // Checked in this order; a field holding a view from another context ends the loop, and
        // later fields are left as they are.
        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Field f;
        Object obj_get;
        for (int i = 0; i < arr.length; i++)
        {
            String param = arr[i];
            try
            {
                // 获取 InputMethodManager 的指定的成员变量
                f = inputMethodManager.getClass().getDeclaredField(param);
                if (!f.isAccessible())
                {
                    f.setAccessible(true);
                }
                // 获取 InputMethodManager 的指定的成员变量的值
                obj_get = f.get(inputMethodManager);
                if (obj_get != null && obj_get instanceof View)
                {
                    View v_get = (View) obj_get;
                    if (v_get.getContext() == destContext)
                    { // 被内存泄漏的 Context 的实例与当前要销毁的引用的 Context 的实例相同
                        // 将 InputMethodManager 的指定的成员变量置为 null，释放内存
                        f.set(inputMethodManager, null);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Turning fullscreen on sets FLAG_FULLSCREEN through the layout params and lets the window
     * extend past the screen decorations; turning it off clears both flags.
     */
    public void fullscreen(boolean enable)
    {
        if (enable)
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        else
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(lp);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Deletes the files under this path depth first; a missing path or a directory whose listing
     * returns null is skipped silently, and the results of delete are not checked.
     */
    public void deleteAll(File file)
    {
        if (!file.exists())
        {
            return;
        }

        if (file.isFile())
        {
            file.delete();
            Log.d("test", "delete:" + file.getAbsolutePath());

            return;
        }

        File[] files = file.listFiles();
        if (files == null)
        {
            return;
        }

        for (int i = 0; i < files.length; i++)
        {
            deleteAll(files[i]);
        }

        if (file.isFile())
        {
            file.delete();
        }

        Log.d("test", "delete:" + file.getAbsolutePath());
    }

    /**
     * An instance field, so each activity binds with its own connection, and unBund must be called
     * on the same activity that called doBund.
     */
    private ServiceConnection conn = new ServiceConnection()
    {
        /**
         * 与服务器端交互的接口方法 绑定服务的时候被回调，在这个方法获取绑定Service传递过来的IBinder对象，
         * 通过这个IBinder对象，实现宿主和Service的交互。
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast expects the binder of UFOService running in this process; any other binder
            // throws ClassCastException here.
            UFOService.ServiceBinder binder = (UFOService.ServiceBinder) service;
            rtDeviceCmdUtils = binder.getDeviceCmdUtils();
            OnServiceConnected();
        }

        /**
         * 当取消绑定的时候被回调。但正常情况下是不被调用的，它的调用时机是当Service服务被意外销毁时，
         * 例如内存的资源不足时，这个方法才被调用。
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {

        }
    };
}
