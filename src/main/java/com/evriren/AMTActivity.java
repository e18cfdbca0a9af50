/*
 * Base activity for a native game. It loads the game's shared libraries, creates the platform
 * service managers, shows a splash until the game reports loading done, and forwards lifecycle,
 * input, activity results and notifications to those managers and to the static AMTRoot calls.
 * Startup is a chain: onCreate fills mStartTasksQueue, and each task posts the next one through a
 * Handler, so native code loads before any manager exists and a load failure halts the chain.
 * onCreateFinish requests the advertising id, and its callback calls mMainView.onGameReadyToStart.
 * Game calls go through runInGameThread, which queues them on mMainView. The static msSingletone
 * lets other code reach the current activity, and teardown runs in two phases guarded by
 * mIsDestroying.
 */
package com.evriren;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evriren.ad_services.IAdServicesFactory;
import com.evriren.analytics.AMTFirebaseAnalytics;
import com.evriren.analytics.IAnalytics;
import com.evriren.billing.PurchaseCenter;
import com.evriren.billing.PurchaseCenter_impl_base;
import com.evriren.expansion.ExpansionPackManager;
import com.evriren.expansion.ExpansionPackManager_impl_base;
import com.evriren.facebook.FacebookManager;
import com.evriren.facebook.FacebookManager_impl_base;
import com.evriren.game_center.GameCenter;
import com.evriren.game_center.GameCenter_impl_base;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Subclasses supply the libraries, the R class, the debug flag and every service implementation
 * through the abstract hooks at the bottom of the class; this class owns their order of creation
 * and their lifecycle forwarding.
 */
public abstract class AMTActivity extends AppCompatActivity implements View.OnTouchListener, GameCenter.AdvertisingIdListener {
    /**
     * Immutable description of one expansion file as returned by getExpansionFile or
     * getExpansionPatchFile; isMain separates the main file from the patch file.
     */
    public static class ExpansionFile {
        public final boolean isMain;
        public final int fileVersion;
        public final long fileSize;

        public ExpansionFile(boolean isMain, int fileVersion, long fileSize) {
            this.isMain = isMain;
            this.fileVersion = fileVersion;
            this.fileSize = fileSize;
        }
    }

    /**
     * One notification waiting for the game. isLocalNotification picks which field matters:
     * localNotificationTag for local ones, pushNotificationId for push ones.
     */
    class ReceivedNotification {
        boolean isLocalNotification = false;
        int localNotificationTag = 0;
        String pushNotificationId = "";
    }

    private static final String TAG = "AMTActivity";
    private static final String SPLASH_SCREEN_TAG = "AMTSplashScreen";

    /**
     * Called from loadNativeCore on the UI thread. An UnsatisfiedLinkError becomes the "damaged"
     * dialog and an IOException becomes the "free space" dialog; both stop startup.
     */
    public abstract void loadSharedLibraries() throws IOException;

    /**
     * Tries the normal library path first. If that fails, it extracts lib/<CPU_ABI>/lib<name>.so
     * from the APK and loads the copy. An IOException from the second extraction (or from the
     * first, with no external cache directory), or an UnsatisfiedLinkError from System.load,
     * reaches the caller.
     */
    public void loadSharedLibrary(String libName) throws IOException {
        try {
            System.loadLibrary(libName);
        } catch(UnsatisfiedLinkError ex) {
            Context context = getApplicationContext();
            ApplicationInfo appInfo = context.getApplicationInfo();
            String soName = "lib" + libName + ".so";
            // try to load to files folder
            final String filesDir = context.getFilesDir().toString();
            try {
                final String filesSOFileName = filesDir + File.separator + soName;
                // delete previuos to avoid error
                (new File(filesSOFileName)).delete();
                // The entry path is built from the device ABI. For example, libName "game" on ABI
                // "armeabi-v7a" extracts "lib/armeabi-v7a/libgame.so" into the files directory,
                // and the copy is then loaded by its absolute path.
                UnzipUtil.extractFile(appInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + soName, filesDir);
                System.load(filesSOFileName);
            } catch (IOException ioex) {
                // Without external storage the first failure is the one reported.
                if (context.getExternalCacheDir() == null) {
                    throw ioex;
                }
                // try to load to external app folder
                final String externalCacheDir = context.getExternalCacheDir().toString();
                final String externalSOFileName = externalCacheDir + File.separator + soName;
                // delete previuos to avoid error
                (new File(externalSOFileName)).delete();
                UnzipUtil.extractFile(appInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + soName, externalCacheDir);
                System.load(externalSOFileName);
            }
        }
    }

    /**
     * Stays false until onInitialLoadingComplete runs on the UI thread. isSplashVisible is its
     * negation and gates back-button handling and the lifecycle calls into the game.
     */
    boolean mInitialLoadingComplete = false;

    /**
     * Posts to the UI thread, so any thread may call it. The dialog cannot be cancelled, so the
     * only way out is OK, which finishes the activity.
     */
    void showErrorAndQuit(final String message) {
        final AMTActivity activity = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Error");
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.finish();
                            }
                        });
                builder.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log(TAG, "OnCreate");
        // Hide window title.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        // From here on get(), isDebug() and log() see this instance. On a fresh process the
        // "OnCreate" log above prints nothing, because isDebug() is still false at that point.
        msSingletone = this;

        // Created before the first logFirebaseEvent call; that method is a no-op while this field
        // is null.
        mAMTFirebaseAnalytics = new AMTFirebaseAnalytics();
        mAMTFirebaseAnalytics.init();

        logFirebaseEvent("start_game", "platform_init", "on_create", "");

        setupUIParams();

        try {
            // True when the top-level asset listing has an entry named "data". On any exception it
            // keeps its default of false.
            mHasDataInsideAPK = java.util.Arrays.asList(this.getAssets().list("")).contains("data");
        } catch (Exception ex) {
            log(TAG, "Fail to check Data folder in APK: " + ex.toString());
        }

        // Get bundle ID
        try {
            // gameInit later uses this package name to look up ApplicationInfo for the
            // install-location flag and the APK path.
            mBundleId = this.getApplicationContext().getPackageName();
        } catch (Exception ex) {
            ex.printStackTrace();
            log(TAG, "Fail to get Bundle ID: " + ex.toString());
        }

        // Create layout for UI and show Splash.
        setContentView(getRValue("layout.my_layout"));
        // Our main view
        mMainView = findViewById(getRValue("id.mainview"));

        // showSplash copies mMainView's layout params, so it must run after mMainView is found.
        showSplash();

        createStartTasksQueue();

        // Starts the chain 100 ms from now. Each task posts its successor, so onCreate returns
        // before any library or manager is loaded.
        runNextStartTask(100);
    }

    /**
     * Queues six steps in a fixed order: native core, then purchase, ad, facebook, game center and
     * expansion managers. The native step posts its successor only on success; on failure the
     * remaining tasks stay queued but never run, and the error dialog ends the activity.
     */
    protected void createStartTasksQueue() {
        // load native core

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                if (loadNativeCore()) {
                    runNextStartTask(100);
                }
            }
        });

        // create purchase center

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                mPurchaseCenter = new PurchaseCenter();
                runNextStartTask(30);
            }
        });

        // create ad center

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                mAdCenter = new AdCenter();
                runNextStartTask(30);
            }
        });

        // create Facebook center

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                mFBManager = new FacebookManager();
                runNextStartTask(30);
            }
        });

        // create game center

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                mGameCenter = new GameCenter();
                runNextStartTask(30);
            }
        });

        // create expansion manager

        mStartTasksQueue.add(new Runnable() {
            @Override
            public void run() {
                mExpansionManager = new ExpansionPackManager();
                runNextStartTask(30);
            }
        });
    }

    /**
     * Removes the head of the queue before posting it, so each task runs once. An empty queue ends
     * the chain, and destroyImpl clears the queue to stop it early. new Handler() binds to the
     * calling thread's looper, which here is the UI thread, both from onCreate and from inside
     * earlier tasks.
     */
    protected void runNextStartTask(long delay) {
        if (mStartTasksQueue.isEmpty()) {
            return;
        }

        Runnable nextTask = mStartTasksQueue.get(0);
        mStartTasksQueue.remove(0);

        new Handler().postDelayed(nextTask, delay);
    }

    /**
     * Returns false and shows the quit dialog for link or write errors; any other exception type
     * propagates. An analytics event records the outcome either way.
     */
    protected boolean loadNativeCore() {
        boolean loaded = true;

        try {
            loadSharedLibraries();
        } catch (UnsatisfiedLinkError ex) {
            showErrorAndQuit("Application is damaged, please reinstall!");
            loaded = false;
        } catch (IOException ex) {
            showErrorAndQuit("Application could not write to file, check free space.");
            loaded = false;
        }

        if (loaded) {
            logFirebaseEvent("start_game", "platform_init", "on_create_finish", "");
        } else {
            logFirebaseEvent("start_game", "platform_init", "fail_to_load_native_code", "");
        }

        return loaded;
    }

    /**
     * Requests the advertising id; startup continues in onGotAdvertisingId.
     */
    public void onCreateFinish() {
        logFirebaseEvent("start_game", "platform_init", "get_advertising_id", "");
        // Dereferences mGameCenter, so it relies on the game-center start task having run. The
        // result comes back through onGotAdvertisingId, since this activity is the listener.
        mGameCenter.loadAdvertisingId(this);
    }

    /**
     * Runs in onCreate before content is set. Immersive handling turns on only when the platform
     * resource allows translucent decor, and mIsApplicationInImmersiveMode records that choice for
     * every later restore call.
     */
    void setupUIParams() {
        // Set fullscreen mode (flag FULLSCREEN don't cover status bar).
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mIsApplicationInImmersiveMode = areTranslucentBarsAvailable();
        if (mIsApplicationInImmersiveMode) {
            Window window = this.getWindow();
            // Translucent status and navigation bars let content draw under the bars. Fullscreen
            // is then set again on the same window.
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            // Restore fullscreen option.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Enable auto hide navigation bar.
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);


            // The listeners re-apply the hidden-bar flags whenever the system changes visibility
            // or the decor view's focus changes, for example when a swipe reveals the navigation
            // bar.
            decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            restoreTransparentBars();
                        }
                    });

            decorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    restoreTransparentBars();
                }
            });
        }
    }

    /**
     * Looks up the platform boolean "config_enableTranslucentDecor" by name. An id of 0 means the
     * resource does not exist, and that case, like any exception, gives false.
     */
    public boolean areTranslucentBarsAvailable() {
        Context ctx = this.getApplicationContext();

        try {
            int resourceId = ctx.getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
            if (0 == resourceId) {
                return false;
            } else {
                return ctx.getResources().getBoolean(resourceId);
            }
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * A no-op outside immersive mode. It writes the visibility flags first without
     * IMMERSIVE_STICKY and then with it; unlike onWindowFocusChanged it does not include
     * SYSTEM_UI_FLAG_FULLSCREEN. Exceptions are only logged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void restoreTransparentBars() {
        if (!mIsApplicationInImmersiveMode) {
            return;
        }

        try {
            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (Exception ex) {
            log(TAG, "Exception was thrown while get setSystemUiVisibility: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Re-applies the bar flags now and again after 500 ms, on a Handler bound to the calling
     * thread.
     */
    public void restoreTranslucentBarsDelayed() {
        if (!mIsApplicationInImmersiveMode) {
            return;
        }

        // Call immediately
        restoreTransparentBars();

        // Call after 0.5 seconds
        new Handler().postDelayed(new Runnable() {
            public void run() {
                restoreTransparentBars();
            }
        }, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and volume keys can bring the bars back, so they are hidden again. The key still
        // goes to super, so volume changes and back handling proceed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            restoreTranslucentBarsDelayed();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only on gaining focus in immersive mode. This is the one place that also sets the
        // FULLSCREEN and LAYOUT_FULLSCREEN visibility flags.
        if (hasFocus) {
            if (mIsApplicationInImmersiveMode) {
                final View view = this.getWindow().getDecorView();
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
    }

    /**
     * Set in onStart and cleared in onStop.
     */
    boolean mIsStarted = false;
    /**
     * Set in onResume and cleared in onPause.
     */
    boolean mIsActivated = false;
    /**
     * Set once by destroyImpl and never reset on this instance, so a second destroyImpl call does
     * nothing.
     */
    boolean mIsDestroying = false;
    String mBundleId = "";
    /**
     * The manager fields stay null until their start task runs and are nulled again in
     * destroyImpl2, which is why every lifecycle forward checks them for null.
     */
    PurchaseCenter mPurchaseCenter;
    AdCenter mAdCenter = null;
    FacebookManager mFBManager = null;
    GameCenter mGameCenter = null;
    MainView mMainView;
    /**
     * Non-null exactly while the wait dialog shown by setWaitDialogVisible is open.
     */
    ProgressDialog mWaitDialog = null;

    protected boolean mHasDataInsideAPK = false;

    /**
     * Created in gameInit. While it is null, notifications stay buffered and the shutdown call is
     * skipped.
     */
    AMTRoot mRoot;
    ExpansionPackManager mExpansionManager;

    boolean mIsApplicationInImmersiveMode = false;
    /**
     * Null until onGotAdvertisingId runs, then never null; a null id from the callback is stored
     * as "".
     */
    String mAdvertisingId = null;
    AMTFirebaseAnalytics mAMTFirebaseAnalytics = null;

    ArrayList<Runnable> mStartTasksQueue = new ArrayList<Runnable>();
    /**
     * Notifications wait here until mRoot exists, then processReceivedNotifications dispatches
     * them in arrival order.
     */
    ArrayList<ReceivedNotification> mReceivedNotifications = new ArrayList<ReceivedNotification>();

    @Override
    public void onGotAdvertisingId(String adId) {
        // Normalises a null id to "" so later consumers such as AMTRoot.init receive a string.
        mAdvertisingId = adId == null ? "" : adId;
        if (mAdCenter != null) {
            mAdCenter.setAdvertisingId(mAdvertisingId);
        }
        setFirebaseParam("advertising_id", mAdvertisingId);
        logFirebaseEvent("start_game", "platform_init", "on_got_advertising_id", "");
        if (mMainView != null) {
            // The last step of the startup chain in this class: once the id is known, the main
            // view is told the game may start.
            mMainView.onGameReadyToStart();
        }
    }

    /**
     * First teardown phase. It is skipped when no instance is registered or teardown has already
     * begun, since onPause (while finishing) and onDestroy both call it. The queued runnable shuts
     * the game down in the game queue and then posts destroyImpl2 to the UI thread. When
     * runInGameThread returns false because there is no main view, destroyImpl2 runs at once.
     */
    void destroyImpl() {
        log(TAG, "destroyImpl");
        if (msSingletone == null || mIsDestroying) {
            return;
        }
        mIsDestroying = true;
        msAppIsShutdowning = true;

        // Stop processing start tasks
        mStartTasksQueue.clear();

        // Shutdown game
        if (!runInGameThread(new Runnable() {
            @Override
            public void run() {
                // mRoot is non-null only after gameInit, so a game that never initialised is not
                // shut down.
                if (mRoot != null) {
                    AMTRoot.shutdown();
                }

                // Goes through the static instance. If it has been cleared by now, the second
                // phase is not posted from here.
                AMTActivity activity = get();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            destroyImpl2();
                        }
                    });
                }
            }
        })) {
            destroyImpl2();
        }
    }

    /**
     * Second teardown phase. Background timers stop first so no further AMTRoot.process calls are
     * queued, then each manager is released and its field nulled. The singleton is cleared only if
     * it still points at this instance, and the shutdown flag is reset at the end.
     */
    void destroyImpl2() {
        if (msSingletone == null) {
            return;
        }

        removeBgTimers();

        if (mPurchaseCenter != null) {
            mPurchaseCenter.destroy();
        }
        mPurchaseCenter = null;
        mAdCenter = null;
        mAMTFirebaseAnalytics = null;
        mFBManager = null;

        if (mGameCenter != null) {
            mGameCenter.onDestroy(this);
        }
        mGameCenter = null;

        if (mRoot != null) {
            mRoot.onDestroy(this);
        }
        mRoot = null;

        if (mExpansionManager != null) {
            mExpansionManager.onDestroy();
        }
        mExpansionManager = null;

        if (msSingletone == this) {
            msSingletone = null;
        }

        msAppIsShutdowning = false;
    }

    @Override
    protected void onDestroy() {
        log(TAG, "OnDestroy");
        destroyImpl();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Requires mExpansionManager, so it must run after the start tasks. It collects the install
     * location, expansion or APK path, and write, documents, cache and storage paths plus the
     * device ids, then passes them all to AMTRoot.init. Notifications from the launch intent and
     * any earlier buffered ones are then sent, and the game is activated.
     */
    public void gameInit() {
        Context context = this.getApplicationContext();
        boolean isOnSdCard = false;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(mBundleId, 0);
            // The app counts as on the SD card only when this install flag is set and, checked
            // below, external storage is mounted.
            if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                isOnSdCard = true;
            } else {
                isOnSdCard = false;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // ignore
        }

        String mainExpanionPath = mExpansionManager.getExpansionFilePath(true);
        String patchExpanionPath = mExpansionManager.getExpansionFilePath(false);
        if (isOnSdCard) {
            isOnSdCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }

        // If expansion file is not provided use APK
        if (mainExpanionPath.isEmpty()) {
            PackageManager manager = context.getPackageManager();
            try {
                // When no main expansion file path is given (an empty string), the APK itself
                // serves as the main data archive; failing to find the package is fatal.
                mainExpanionPath = manager.getApplicationInfo(mBundleId, 0).sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException("Unable to locate assets, aborting...");
            }
        }

        // Write path
        String writePath = context.getFilesDir().getAbsolutePath();
        String documentsPath = "";
        {
            // The result of mkdirs is not used; isDirectory decides, and "" is passed to the game
            // when the public Documents directory is unavailable.
            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            documentsDir.mkdirs();
            if (documentsDir.isDirectory()) {
                documentsPath = documentsDir.getAbsolutePath();
            } else {
                Log.w("gameInit", "Could not create public documents directory!");
            }
        }
        // Cache path
        String cachePath = context.getCacheDir().getAbsolutePath();

        // Storage path
        String storagePath = writePath;
        if (isOnSdCard) {
            File ext = context.getExternalFilesDir("storage");
            if (ext != null) {
                String sdcardStoragePath = ext.getAbsolutePath();
                // External storage is used only when the app is on the SD card, the directory
                // exists and AMTRoot reports more than zero bytes free; otherwise the internal
                // files directory is used.
                if (AMTRoot.getAvailableStorageSpace(sdcardStoragePath) > 0) {
                    storagePath = sdcardStoragePath;
                }
            }
        }

        String deviceId = getDeviceID();
        if(isDebug()) {
            log(TAG, "Device Id is " + deviceId);
        }
        String androidDeviceId = getAndroidDeviceID();
        if(isDebug()) {
            log(TAG, "Android device Id is " + androidDeviceId);
        }

        // Must be set before processReceivedNotifications below, which returns without sending
        // anything while mRoot is null.
        mRoot = new AMTRoot(this);

        AMTRoot.initFonts(this.getAssets());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Init root with paths
        AMTRoot.init(mainExpanionPath, patchExpanionPath, writePath, documentsPath, cachePath, storagePath, deviceId, mAdvertisingId, androidDeviceId, "", metrics.density, isHDVersion());

        Intent intent = this.getIntent();
        // Because mRoot now exists, each of these calls dispatches at once. The call below flushes
        // anything buffered earlier, for example by onNewIntent during startup.
        if (intent.hasExtra("localNotificationTag")) {
            onLocalNotificationReceived(intent.getExtras().getInt("localNotificationTag"));
        }
        if (intent.hasExtra("remoteNotificationPushId")) {
            onPushNotificationReceived(intent.getExtras().getString("remoteNotificationPushId"));
        }

        processReceivedNotifications();

        AMTRoot.onActivate();
    }

    /**
     * Returns a random UUID kept in private preferences under "amt_device_udid_new". The first
     * call creates it and commits it synchronously, and later calls return the stored value. An
     * empty stored string counts as missing.
     */
    public String getDeviceID() {
        SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE);
        String deviceUdid = sharedPref.getString("amt_device_udid_new", "");

        if (deviceUdid.isEmpty()) {
            deviceUdid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("amt_device_udid_new", deviceUdid);
            editor.commit();
            if(isDebug()) {log(TAG, "--- --- --- create Device Id: " + deviceUdid);}
        } else {
            if(isDebug()) {log(TAG, "--- --- --- load Device Id: " + deviceUdid);}
        }

        return deviceUdid;
    }

    /**
     * Reads ANDROID_ID from the platform secure settings; unlike getDeviceID, nothing here is
     * stored by the app.
     */
    public String getAndroidDeviceID() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getBundleID() {
        return mBundleId;
    }

    /**
     * Registered as the touch listener only in hideSplash, so touches reach mMainView.dumpEvent
     * only after the splash is gone.
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        return (mMainView != null) ? mMainView.dumpEvent(event) : false;
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back does not finish the activity; the game decides in
        // AMTRoot.onBackBtnPressed. While the splash shows, back does nothing.
        if (!isSplashVisible()) {
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onBackBtnPressed();
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The two billing dialogs are built from string resources. Any other id falls back to
        // the default.
        switch (id) {
            case PurchaseCenter.DIALOG_CANNOT_CONNECT_ID:
                return PurchaseCenter.createDialog(getRValue("string.cannot_connect_title"), getRValue("string.cannot_connect_message"));
            case PurchaseCenter.DIALOG_BILLING_NOT_SUPPORTED_ID:
                return PurchaseCenter.createDialog(getRValue("string.billing_not_supported_title"), getRValue("string.billing_not_supported_message"));
        }
        return super.onCreateDialog(id);
    }

    /**
     * Posts to the UI thread, so it can be called from the game's thread; the flag and the splash
     * removal change together there.
     */
    public void onInitialLoadingComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInitialLoadingComplete = true;
                hideSplash();
            }
        });
    }

    public void onInitialLoadingProgress(final int progress) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView loadingTextView = findViewById(getRValue("id.loadingText"));
                if (loadingTextView != null) {
                    int loadingTextId = getRValue("string.loading_text");
                    String loadingText = getString(loadingTextId);
                    if (loadingText == null) {
                        loadingText = "Loading";
                    }
                    // progress is scaled by 100 with integer division, so a progress of 4550 shows
                    // "Loading 45%". If getString returns null, the label falls back to "Loading".
                    loadingTextView.setText(loadingText + " " + progress / 100 + "%");
                }
            }
        });
    }

    /**
     * Reuses an existing splash view found by its tag, so repeated calls add only one, and sizes
     * it like mMainView. After 1.5 s the loading text and bar are raised above it, but only if
     * loading has not finished by then.
     */
    public void showSplash() {
        RelativeLayout layout = findViewById(getRValue("id.myLayout"));
        View v = layout.findViewWithTag(SPLASH_SCREEN_TAG);

        if (v == null) {
            v = new View(this);
            v.setTag(SPLASH_SCREEN_TAG);
            layout.addView(v, mMainView.getLayoutParams());
        }

        v.setBackgroundResource(getRValue("drawable.splash_screen"));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mInitialLoadingComplete) {
                    TextView loadingTextView = findViewById(getRValue("id.loadingText"));
                    if (loadingTextView != null) {
                        loadingTextView.setVisibility(View.VISIBLE);
                        loadingTextView.bringToFront();
                    }

                    ProgressBar loadingBar = findViewById(getRValue("id.loadingBar"));
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.VISIBLE);
                        loadingBar.bringToFront();
                    }
                }
            }
        }, 1500);
    }

    /**
     * Removes the splash, hides the progress widgets and only then attaches the touch listener, so
     * game input starts exactly when the splash goes.
     */
    public void hideSplash() {
        RelativeLayout layout = findViewById(getRValue("id.myLayout"));
        View v = layout.findViewWithTag(SPLASH_SCREEN_TAG);
        if (v != null) {
            layout.removeView(v);
        }

        ProgressBar loadingBar = findViewById(getRValue("id.loadingBar"));
        if(loadingBar != null){
            loadingBar.setVisibility(View.GONE);
        }

        TextView loadingTextView = findViewById(getRValue("id.loadingText"));
        if(loadingTextView != null){
            loadingTextView.setVisibility(View.GONE);
        }

        mMainView.setOnTouchListener(this);
    }

    /**
     * Set in onCreate and cleared in destroyImpl2. The static helpers isDebug, isHomeBuild and log
     * read it.
     */
    private static AMTActivity msSingletone;
    /**
     * True from the start of destroyImpl until destroyImpl2 finishes.
     */
    private static boolean msAppIsShutdowning;

    public static AMTActivity get() {
        return msSingletone;
    }

    public static boolean appIsShutdowning() {
        return msAppIsShutdowning;
    }

    /**
     * Returns false when there is no main view, and the runnable is then dropped; callers such as
     * destroyImpl use the result to run their fallback directly.
     */
    public boolean runInGameThread(final Runnable r) {
        if (mMainView == null) {
            return false;
        }

        mMainView.queueEvent(r);
        return true;
    }

    protected boolean isSplashVisible() {
        return !mInitialLoadingComplete;
    }

    /**
     * Handles notifications delivered while the activity already exists. Each one is buffered and
     * sent at once if mRoot exists; here push is handled before local, the reverse of gameInit.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("remoteNotificationPushId")) {
            onPushNotificationReceived(intent.getExtras().getString("remoteNotificationPushId"));
        }

        if (intent.hasExtra("localNotificationTag")) {
            onLocalNotificationReceived(intent.getExtras().getInt("localNotificationTag"));
        }
    }

    @Override
    protected void onResume() {
        log(TAG, "OnResume");
        mIsActivated = true;
        // Continuous rendering while in the foreground; onPause switches back to rendering only on
        // request.
        if (mMainView != null) {
            mMainView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        super.onResume();
        if (mAMTFirebaseAnalytics != null) {
            mAMTFirebaseAnalytics.onResume();
        }
        if (mPurchaseCenter != null) {
            mPurchaseCenter.onResume();
        }
        if (mFBManager != null) {
            mFBManager.onResume();
        }

        if (mGameCenter != null) {
            mGameCenter.onResume();
        }

        if (mAdCenter != null) {
            mAdCenter.onResume();
        }

        // After the splash, the game queue first drops any background timers started by the last
        // pause, then reactivates the game; the bars are re-hidden as well.
        if (!isSplashVisible()) {
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    // On the game thread, after the last pause's task, which creates the timers.
                    removeBgTimers();
                    AMTRoot.onActivate();
                }
            });


            restoreTranslucentBarsDelayed();
        }
    }

    @Override
    protected void onPause() {
        log(TAG, "OnPause");
        mIsActivated = false;
        super.onPause();
        if (mMainView != null) {
            mMainView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        if (mAMTFirebaseAnalytics != null) {
            mAMTFirebaseAnalytics.onPause();
        }
        if (mGameCenter != null) {
            mGameCenter.onPause();
        }
        if (mAdCenter != null) {
            mAdCenter.onPause();
        }
        // A finishing activity tears down here instead of going to the background; otherwise, once
        // past the splash, the game queue decides whether it needs background updates.
        if (isFinishing()) {
            destroyImpl();
        } else if (!isSplashVisible()) {
            if (mFBManager != null) {
                mFBManager.onPause();
            }
            AMTActivity.this.runInGameThread(new Runnable() {
                @Override
                public void run() {
                    // A positive value starts two timers. One fires once after bgTimeSec seconds
                    // and stops both; its long period never matters because that first run cancels
                    // it. The other posts AMTRoot.process every 50 ms, so with bgTimeSec 30 there
                    // are about 600 calls before the stop at 30000 ms.
                    final int bgTimeSec = AMTRoot.multiplayerNeedRunInBg();
                    if (bgTimeSec > 0) {
                        // The null checks keep a repeated pause from starting a second pair of
                        // timers.
                        if (mBGUpdateCancelTimer == null) {
                            mBGUpdateCancelTimer = new Timer();
                            mBGUpdateCancelTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    removeBgTimers();
                                }
                            }, bgTimeSec * 1000, 9999999L);
                        }

                        if (mBGUpdateTimer == null) {
                            mBGUpdateTimer = new Timer();
                            mBGUpdateTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    AMTActivity.this.runInGameThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked when the queued runnable runs, so a process
                                            // call queued just before removeBgTimers does nothing.
                                            if (mBGUpdateTimer != null) {
                                                AMTRoot.process();
                                            }
                                        }
                                    });
                                }
                            }, 0, 50);
                        }
                    }

                    // The game is deactivated whether or not background timers were started.
                    AMTRoot.onDeactivate();
                }
            });
        }
    }

    /**
     * Created on the game queue in onPause and cleared by removeBgTimers, which may run on the
     * timer thread, the game queue or the UI thread.
     */
    Timer mBGUpdateTimer = null;
    Timer mBGUpdateCancelTimer = null;

    /**
     * Cancel stops future runs, and purge drops cancelled tasks. Nulling the fields lets onPause
     * create fresh timers next time.
     */
    protected void removeBgTimers() {
        try {
            if (mBGUpdateTimer != null) {
                mBGUpdateTimer.cancel();
                mBGUpdateTimer.purge();
                mBGUpdateTimer = null;
            }

            if (mBGUpdateCancelTimer != null) {
                mBGUpdateCancelTimer.cancel();
                mBGUpdateCancelTimer.purge();
                mBGUpdateCancelTimer = null;
            }
        } catch (Exception ex) {
            log(TAG, "Some error in removeBgTimers().");
        }
    }

    @Override
    protected void onStart() {
        log(TAG, "OnStart");
        mIsStarted = true;

        // The expansion manager is notified before super.onStart; the other managers follow after
        // the game is told it is in the foreground.
        if (mExpansionManager != null) {
            mExpansionManager.onStart();
        }

        super.onStart();

        if (!isSplashVisible()) {
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onResumeForeground();
                }
            });
        }

        if (mPurchaseCenter != null) {
            mPurchaseCenter.onStart(this);
        }
        if (mAdCenter != null) {
            mAdCenter.onAppActivate();
        }
        if (mFBManager != null) {
            mFBManager.onStart();
        }
        if (mGameCenter != null) {
            mGameCenter.onStart();
        }
    }

    @Override
    protected void onStop() {
        log(TAG, "OnStop");
        mIsStarted = false;

        logFirebaseEvent("start_game", "platform_init", "on_stop", "");

        if (mPurchaseCenter != null) {
            mPurchaseCenter.onStop();
        }
        if (mExpansionManager != null) {
            mExpansionManager.onStop();
        }

        // The game is told it entered the background before super.onStop; the game center,
        // facebook and ad managers are notified after it.
        if (!isSplashVisible()) {
            runInGameThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onEnterBackground();
                }
            });
        }

        super.onStop();

        if (mGameCenter != null) {
            mGameCenter.onStop();
        }
        if (mFBManager != null) {
            mFBManager.onStop();
        }
        if (mAdCenter != null) {
            mAdCenter.onAppDeactivate();
        }
    }

    public boolean isActivated() {
        return mIsActivated;
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public boolean isDestroying() {
        return mIsDestroying;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every non-null manager sees every result; each one must filter by requestCode itself.
        super.onActivityResult(requestCode, resultCode, data);
        if (mFBManager != null) {
            mFBManager.onActivityResult(requestCode, resultCode, data);
        }
        if (mGameCenter != null) {
            mGameCenter.onActivityResult(requestCode, resultCode, data);
        }
        if (mPurchaseCenter != null) {
            mPurchaseCenter.onActivityResult(requestCode, resultCode, data);
        }
        if (mAdCenter != null) {
            mAdCenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only matters while a MyTextField has focus; other touches go straight to super.
        View v = getCurrentFocus();
        if (v instanceof MyTextField) {
            int[] src = {0, 0};
            v.getLocationOnScreen(src);
            // Maps the raw screen point into the field parent's coordinates. For a field with
            // getLeft() 100 shown at screen x 100, a raw x of 50 gives dx 50, which is left of 100
            // and so counts as outside.
            float dx = event.getRawX() + v.getLeft() - src[0];
            float dy = event.getRawY() + v.getTop() - src[1];
            // Editing ends only when a finger lifts outside the focused text field. A tap inside
            // keeps the field active. The event is still passed on to super either way.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (
                    (dx < v.getLeft() || dx >= v.getRight())
                            || (dy < v.getTop() || dy > v.getBottom())
            )) {
                ((MyTextField)v).finishEditing(false);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    PurchaseCenter getPurchaseCenter() {
        return mPurchaseCenter;
    }

    AdCenter getAdCenter() {
        return mAdCenter;
    }

    //Use this method to set screen behavior according to game mode
    public void setSleepModeEnable(boolean enable) {
        if (mMainView != null) {
            mMainView.setKeepScreenOn(!enable);
        }
    }

    public FacebookManager getFacebookManager() {
        return mFBManager;
    }

    public GameCenter getGameCenter() {
        return mGameCenter;
    }

    /**
     * Repeated calls are harmless: show creates a dialog only when none exists, and hide dismisses
     * and forgets it. Unlike showErrorAndQuit it does not post to the UI thread.
     */
    public void setWaitDialogVisible(boolean visible) {
        if (visible) {
            if (mWaitDialog == null) {
                mWaitDialog = ProgressDialog.show(this, "", "Please wait...", true);
            }
        } else {
            if (mWaitDialog != null) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        }
    }
    /**
     * False before any activity registers and after destroyImpl2 clears the instance.
     */
    public static boolean isDebug() {
        return msSingletone != null && msSingletone.getDebug();
    }

    public static boolean isHomeBuild() {
        return msSingletone != null && (msSingletone.getDebug() || msSingletone.getHomeBuild());
    }

    /**
     * Prints only in debug builds and reports whether it printed.
     */
    public static boolean log(String tag, String msg) {
        if(isDebug()) {
            Log.i(tag, msg);
            return true;
        }
        return false;
    }

    /**
     * Splits "type.name" at the dot, finds the nested class with that simple name in the R class,
     * and reads its static int field. For "id.mainview", the class "id" and field "mainview" give
     * that resource id. A missing class, a missing field, a non-Integer value, or a name with no
     * dot whose first part matches a class all give -1.
     */
    public int getRValue(String name) {
        String[] str = name.split("\\.");

        Class<?> cls = getRClass();
        if (cls == null || str.length == 0) {
            return -1;
        }

        Class<?> classes[] = cls.getDeclaredClasses();
        for (Class<?> declaredClass : classes) {
            if (declaredClass.getSimpleName().equals(str[0])) {
                try {
                    return (Integer) declaredClass.getDeclaredField(str[1]).get(null);
                } catch(NoSuchFieldException ex) {
                    log(TAG, "Couldn't get field " + str[1] + "!!!");
                    return -1;
                } catch(Exception ex) {
                    log(TAG, "Value of field '" + str[1] + "' is not an Integer!");
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Both analytics helpers do nothing while mAMTFirebaseAnalytics is null, that is, before
     * onCreate creates it and after destroyImpl2.
     */
    public void logFirebaseEvent(String group, String step, String event, String step_additional) {
        if (mAMTFirebaseAnalytics != null) {
            mAMTFirebaseAnalytics.logFirebaseEvent(group, step, event, step_additional);
        }
    }

    public void setFirebaseParam(String key, String value) {
        if (mAMTFirebaseAnalytics != null) {
            mAMTFirebaseAnalytics.setFirebaseParam(key, value);
        }
    }

    /**
     * Buffers the notification and tries to flush at once; if the game is not ready yet, it waits
     * for gameInit.
     */
    public void onLocalNotificationReceived(int localNotificationTag) {
        ReceivedNotification rn = new ReceivedNotification();
        rn.isLocalNotification = true;
        rn.localNotificationTag = localNotificationTag;
        mReceivedNotifications.add(rn);
        processReceivedNotifications();
    }

    /**
     * Same path as local notifications, with the push id as payload.
     */
    public void onPushNotificationReceived(String pushNotificationId) {
        ReceivedNotification rn = new ReceivedNotification();
        rn.isLocalNotification = false;
        rn.pushNotificationId = pushNotificationId;
        mReceivedNotifications.add(rn);
        processReceivedNotifications();
    }

    /**
     * Does nothing before mRoot exists or during teardown, so notifications stay buffered.
     * Otherwise each one is queued to the game in arrival order and the list is cleared; a
     * notification whose runInGameThread call returns false is cleared all the same.
     */
    private void processReceivedNotifications() {
        if (mRoot == null || mIsDestroying) {
            return;
        }

        for (int i = 0; i < mReceivedNotifications.size(); i++) {
            // The final local is what each runnable captures, so it keeps its own notification
            // after the list is cleared.
            final ReceivedNotification rn = mReceivedNotifications.get(i);

            if (rn.isLocalNotification) {
                runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onReceiveLocalNotification(rn.localNotificationTag);
                    }
                });
            } else {
                runInGameThread(new Runnable() {
                    @Override
                    public void run() {
                        AMTRoot.onReceivePushNotification(rn.pushNotificationId);
                    }
                });
            }
        }

        mReceivedNotifications.clear();
    }

    /**
     * The game-center permissions default to false; subclasses override the ones they need.
     */
    public boolean allowGCAchievements() {
        return false;
    }

    public boolean allowGCLeaderboards() {
        return false;
    }

    public boolean allowGCSavedGames() {
        return false;
    }

    /**
     * Drives isDebug, log and the device-id logging in this class.
     */
    public abstract boolean getDebug();

    public boolean isLandscapeOrientation() {
        return true;
    }

    public abstract Class<?> getAppClass();

    public abstract Class<?> getRClass();

    public abstract String getAppPublicKey();

    public abstract PurchaseCenter_impl_base getPurchaseObserverImpl();

    public abstract IAdServicesFactory getAdServicesFactory();

    public abstract FacebookManager_impl_base getFacebookManagerImpl();

    public abstract GameCenter_impl_base getGameCenterImpl();

    public abstract IAnalytics getAnalyticsImpl();

    public abstract ExpansionPackManager_impl_base getExpansionManagerImpl();

    public abstract ExpansionFile getExpansionFile();

    public abstract ExpansionFile getExpansionPatchFile();

    /**
     * Defaults to true; subclasses can turn it off.
     */
    public boolean isNeedValidateExpansionFilesOnStartApp() {
        return true;
    }

    public abstract String getGCMSenderID();
    /**
     * Passed as the last argument to AMTRoot.init in gameInit.
     */
    public boolean isHDVersion() {
        return false;
    }

    /**
     * isHomeBuild is true when either this flag or getDebug is true.
     */
    public boolean getHomeBuild() {
        return false;
    }

}
