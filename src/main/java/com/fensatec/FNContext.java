/*
 * One instance holds the SDK's process-wide state: the application, a main-looper handler, a
 * background HandlerThread with its handler, the game activity and the analysis providers. init
 * builds all of these, tells the providers the application was created, registers for activity
 * lifecycle events, settles privacy consent and then requests the server config. Every event
 * reaches the providers through forEachProvider, in the order they were added. Activity callbacks
 * split activities into the game's own and the SDK's, and only the game's activities drive the
 * providers' lifecycle resume and pause hooks.
 */
package com.fensatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fensatec.callback.IMissionCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;
import com.fensatec.game.sdk.china.ChinaProvider;
import com.fensatec.help.LinkHelp;
import com.fensatec.libtoutiao.TouTiaoAnalysisProvider;
import com.fensatec.missions.FNMissions;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The SDK's runtime: the application context, the UI and background handlers, the providers and
 * the activity lifecycle they are told about. The game calls {@link #init(Application)} once.
 */
public class FNContext implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "FNContext";
    /**
     * Preference key; agreePrivacy stores "true" under it, and init reads it.
     */
    private static final String KEY_PRIVACY = "isCheckPrivacy";
    private static final FNContext INSTANCE = new FNContext();

    /** True once the player has agreed to the terms, or when the SDK's privacy check is off. */
    public static boolean isCheckPrivacy = false;
    /** The TouTiao sub-package channel, read at privacy consent. */
    public static String channelSubPackageId = "";

    private Application application;
    private Handler uiThreadHandler;
    private Handler bgThreadHandler;
    private HandlerThread bgThread;
    /**
     * Set only by onActivityCreated for game activities and cleared by init, so it is null until
     * the game's first activity is created.
     */
    private Activity gameActivity;
    private boolean privacyEnabled;
    private final List<BaseAnalysisProvider> providers = new ArrayList<>();

    public static FNContext getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        FNLog.d(TAG, "init >> " + app);
        // A repeated init first unregisters the old application's callbacks, so lifecycle events
        // are not delivered twice.
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
        // The previous background thread processes its messages that are already due and then ends
        // before a new thread replaces it.
        if (bgThread != null) {
            bgThread.quitSafely();
        }
        application = app;
        uiThreadHandler = new Handler(Looper.getMainLooper());
        bgThread = new HandlerThread("fn-bg");
        bgThread.start();
        // The handler is built after start(), because getLooper only returns the looper of a
        // started thread.
        bgThreadHandler = new Handler(bgThread.getLooper());
        gameActivity = null;
        privacyEnabled = false;
        // Clearing first keeps a repeated init from doubling the providers. ChinaProvider is added
        // first, so it hears every event before TouTiaoAnalysisProvider does.
        providers.clear();
        providers.add(new ChinaProvider(this));
        providers.add(new TouTiaoAnalysisProvider(this));
        forEachProvider(BaseAnalysisProvider::onLifecycleApplicationCreate);
        app.registerActivityLifecycleCallbacks(this);

        // Consent counts as given when the privacy check is off or when the stored flag reads
        // exactly "true"; any other stored value, or a missing key, doesn't count.
        isCheckPrivacy = !privacyEnabled || "true".equals(SharedPreUtil.getString(app, KEY_PRIVACY, ""));
        if (isCheckPrivacy) {
            // Providers are told of consent here only when it is already known; otherwise
            // agreePrivacy tells them later.
            forEachProvider(p -> p.onPrivacyAuthorization(true));
        }
        // This runs last, because its success callback notifies the providers created above.
        loadConf();
    }

    private void loadConf() {
        FNMissions.addMission(FNMissions.api("/box/app/config"), new HashMap<>(), new IMissionCallback() {
            @Override
            public void onSuccess(String msg, JSONObject data) {
                // A success without data still fires onVersionCheckUpdate but leaves GameConf
                // untouched. A failure only logs, so the providers never hear
                // onVersionCheckUpdate.
                if (data != null) {
                    GameConf.initConf(data);
                }
                forEachProvider(BaseAnalysisProvider::onVersionCheckUpdate);
            }

            @Override
            public void onFail(int ret, String msg) {
                FNLog.e(TAG, "loadConf >> ret:" + ret + " msg:" + msg);
            }
        });
    }

    public void forEachProvider(Consumer<BaseAnalysisProvider> action) {
        // Iterates over a copy, so an action that adds or removes providers throws no
        // ConcurrentModificationException; the change only affects later calls.
        for (BaseAnalysisProvider provider : new ArrayList<>(providers)) {
            action.accept(provider);
        }
    }

    /** With it enabled, consent comes from the terms checkbox of the login pages. */
    public void setPrivacyEnabled(boolean enabled) {
        privacyEnabled = enabled;
    }

    /** Records the player's consent once and tells the providers. */
    public void agreePrivacy() {
        // Repeat calls return here, so the preference is written and the providers are told at
        // most once while isCheckPrivacy stays true.
        if (isCheckPrivacy) {
            return;
        }
        isCheckPrivacy = true;
        // Needs init to have run first, because application is the context used for this write.
        SharedPreUtil.putString(application, KEY_PRIVACY, "true");
        forEachProvider(p -> p.onPrivacyAuthorization(true));
    }

    public Context getApplicationContext() {
        return application;
    }

    public Handler getUiThreadHandler() {
        return uiThreadHandler;
    }

    public Handler getBgThreadHandler() {
        return bgThreadHandler;
    }

    public Activity getGameActivity() {
        return gameActivity;
    }

    public Map<String, String> getPushInfo() {
        // Builds a new map on each call from GameConf's push fields as they stand at that moment.
        Map<String, String> info = new HashMap<>();
        info.put("title", GameConf.PushTitle);
        info.put("content", GameConf.PushContent);
        return info;
    }

    public String getAdSourceName() {
        return channelSubPackageId;
    }

    /** The game's activity forwards its top-resumed changes, which lifecycle callbacks don't see. */
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        // Always passes isMain as true, since only the game's activity forwards this event.
        forEachProvider(p -> p.onTopResumedActivityChanged(isTopResumedActivity, true));
    }

    /** The game's activities are the ones outside the SDK's own packages. */
    private static boolean isMain(Activity activity) {
        // For example, com.game.MainActivity counts as the game's, while
        // com.fensatec.game.sdk.account.AccountTabActivity does not.
        return !activity.getClass().getName().startsWith("com.fensatec.");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        boolean isMain = isMain(activity);
        if (isMain) {
            // Set before the providers hear of the activity, so a provider that calls
            // getGameActivity inside onActivityCreate gets this one.
            gameActivity = activity;
        }
        forEachProvider(p -> p.onActivityCreate(activity, savedInstanceState, isMain));
        if (isMain) {
            // Only game activities pass their launch intent to LinkHelp, and only after the
            // providers have been told.
            LinkHelp.receiveIntent(activity, activity.getIntent());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        boolean isMain = isMain(activity);
        // Every activity's resume goes to the providers first; the lifecycle resume hook follows
        // only for the game's activities.
        forEachProvider(p -> p.onActivityResume(activity, isMain));
        if (isMain) {
            forEachProvider(BaseAnalysisProvider::onLifecycleActivityResume);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isMain(activity)) {
            forEachProvider(BaseAnalysisProvider::onLifecycleActivityPause);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean isMain = isMain(activity);
        // Destruction is reported for every activity, with isMain marking whether it is the
        // game's.
        forEachProvider(p -> p.onActivityDestroy(activity, isMain));
    }
}
