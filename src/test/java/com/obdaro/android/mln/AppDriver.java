package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.MLNSessionLifecycleListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Plays the host's part that Robolectric lacks, for the tests and the start command: starts the
 * manifest's content providers and the activities the app asks for (intents started together are
 * one task stack, of which only the top is created until back reaches the others), delivers
 * activity results, and idles the main looper while the app's background work runs, moving the
 * app's clock by the time that passed. The app talks to the stub server on 127.0.0.1.
 */
public final class AppDriver {
    /**
     * Static, so all tests in the JVM share one server.
     */
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /** Live activities, bottom first. */
    private final List<Entry> stack = new ArrayList<>();
    /** Intents below the top of a started task stack, next one first. */
    private final Deque<Intent> pending = new ArrayDeque<>();
    /** Every activity intent started (by the app, or by start), in order; a task stack bottom first. */
    public final List<Intent> history = new ArrayList<>();
    /**
     * Time of the last launch or finish. settle() waits for 400 ms without one.
     */
    private long lastChange;
    /** When the app's clock last moved: it moves by the time that really passed, as a host's does. */
    private long clockMoved = System.currentTimeMillis();

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /**
         * The entry that started this one for a result, or null. Only it receives the result on
         * finish.
         */
        final Entry caller;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Entry caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }
    }

    /** The stub server, started once per test JVM on a free port. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port. The data path is relative to the working
            // directory.
            server = StubServer.start(0, Paths.get("stubs/server/data"));
        }
        return server;
    }

    /**
     * A driver whose app uses the given server address, with the manifest's providers started.
     * What a previous test loaded into the app's static state is dropped first, as a new process
     * would.
     */
    public static AppDriver pointedAt(String serverUrl) throws Exception {
        // These names must match MobileLocalNews's static fields; getDeclaredField throws on a
        // name that isn't there.
        resetStatics(MobileLocalNews.class, "appContent", "pushModule", "weatherModule", "adModule",
                "homescreenModule", "complianceModule", "articleTemplate", "detectedLocation", "loadingComplete");
        // The old listener is read and detached before resetStatics nulls it below.
        Field listener = MLNSession.class.getDeclaredField("sLifecycleListener");
        listener.setAccessible(true);
        if (listener.get(null) != null) {
            ((MLNSessionLifecycleListener) listener.get(null)).removeCallbacks(MobileLocalNews.getInstance(RuntimeEnvironment.getApplication()));
        }
        resetStatics(MLNSession.class, "sInstance", "sLifecycleListener");
        // FileProvider caches its roots, which lie in the previous test's files dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppDriver driver = new AppDriver();
        // commit() writes synchronously, so the URL is stored before anything below starts.
        MobileLocalNews.getSharedPreferences(driver.app).edit()
                .putString(driver.app.getString(R.string.PREFS_TESTER_SERVER_URL), serverUrl).commit();
        ProviderInfo[] providers = driver.app.getPackageManager()
                .getPackageInfo(driver.app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // providers is null when the manifest declares none.
        for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
            @SuppressWarnings("unchecked")
            Class<ContentProvider> type = (Class<ContentProvider>) Class.forName(info.name);
            Robolectric.buildContentProvider(type).create(info);
        }
        return driver;
    }

    private static void resetStatics(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A primitive can't be set to null, so booleans get false. Only boolean and reference
            // fields can be listed.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** A driver pointed at the running stub server. */
    public static AppDriver withServer() throws Exception {
        return pointedAt(server().url());
    }

    /** Taps the launcher icon: RouterActivity's MAIN intent. */
    public AppDriver launchApp() {
        // setClass makes the intent explicit. launch() ignores intents without a component.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, RouterActivity.class);
        return start(main);
    }

    public AppDriver start(Intent intent) {
        history.add(intent);
        // FLAG_ACTIVITY_CLEAR_TASK destroys every live activity before this one is created.
        launch(intent, null, (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return settle(60000);
    }

    public Activity top() {
        // Null when no activity is live.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public AppDriver back() {
        // Needs a live activity on top.
        top().onBackPressed();
        return settle(60000);
    }

    /** Runs the app until the condition holds, at most maxMs. */
    public AppDriver until(BooleanSupplier condition, long maxMs) {
        // The condition is checked before the first pump, so one that already holds returns
        // without running the app.
        long deadline = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            pump();
            sleep(20);
        }
        return this;
    }

    /** Runs the app until it rests on a screen (or an error dialog), at most maxMs. */
    public AppDriver settle(long maxMs) {
        long deadline = System.currentTimeMillis() + maxMs;
        lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            pump();
            Activity top = top();
            // The loading screen showing a dialog counts as resting, which is how an error dialog
            // ends the wait.
            boolean loading = top == null || top instanceof RouterActivity
                    || (top instanceof AppLoadingActivity && topDialog() == null);
            // Each launch or finish restarts the 400 ms quiet period, so the loop ends only after
            // the app has stopped changing screens or the deadline passes.
            if (!loading && System.currentTimeMillis() - lastChange > 400) {
                break;
            }
            sleep(20);
        }
        // One more round even after the deadline, so the last starts and finishes are handled.
        pump();
        return this;
    }

    /** One round: run the main looper, start what was asked for, finish what finished. */
    public void pump() {
        long now = System.currentTimeMillis();
        // Advances Robolectric's clock by the real time elapsed, so delayed tasks come due as they
        // would on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockMoved));
        clockMoved = now;
        // Robolectric logs every start in both lists, newest last; the for-result one has the codes
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Inserting at the front reverses the order the shadow hands them out.
        for (ShadowActivity.IntentForResult r; (r = shadowApp.getNextStartedActivityForResult()) != null; ) {
            started.add(0, r);
        }
        // Emptied so these starts aren't seen again next round.
        while (shadowApp.getNextStartedActivity() != null) {
            // drained: the same starts as above
        }
        // Taken before this round's launches, so for-result starts record the screen that asked.
        Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        List<Intent> plain = new ArrayList<>();
        for (ShadowActivity.IntentForResult r : started) {
            history.add(r.intent);
            // A plain startActivity goes through with requestCode -1, so only real for-result
            // starts land here.
            if (r.requestCode >= 0) {
                launch(r.intent, caller, false);
            } else if (r.intent.getComponent() != null) {
                plain.add(r.intent);
            }
        }
        if (!plain.isEmpty()) {
            // several intents started at once are a new task stack: only its top is created now
            Intent top = plain.remove(plain.size() - 1);
            // A single intent without CLEAR_TASK just goes on top and keeps whatever is pending.
            boolean newTask = !plain.isEmpty() || (top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            if (newTask) {
                pending.clear();
            }
            // plain is bottom first, so the last push comes off first. Starting A, B, C launches C
            // and leaves B, then A, pending.
            for (Intent below : plain) {
                pending.push(below);
            }
            launch(top, null, newTask);
        }
        // Walking from the top down keeps the removals from shifting indexes still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (e.controller.get().isFinishing()) {
                finish(e);
            }
        }
        // Runs what the launches and finishes posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch(Intent intent, Entry caller, boolean newTask) {
        if (intent.getComponent() == null) {
            return; // an implicit intent (browser, chooser): another app's
        }
        // Captured before the stack changes, so only the previous top is paused and stopped.
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (newTask) {
            while (!stack.isEmpty()) {
                Entry e = stack.remove(stack.size() - 1);
                e.controller.pause().stop().destroy();
            }
            below = null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // On the stack before setup(), so a finish() called during creation is found by the
            // next pump.
            stack.add(new Entry(controller, intent, caller));
            controller.setup();
            // The old top stops after the new one is resumed. One already finishing is left for
            // finish() to destroy.
            if (below != null && !below.controller.get().isFinishing()) {
                below.controller.pause().stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        lastChange = System.currentTimeMillis();
    }

    private void finish(Entry e) {
        // Decided before removal. Only removing the top restores a screen.
        boolean wasTop = stack.get(stack.size() - 1) == e;
        stack.remove(e);
        // The result goes to the caller only while it is live, and before this activity is
        // destroyed.
        if (e.caller != null && stack.contains(e.caller)) {
            ShadowActivity finished = shadowOf(e.controller.get());
            shadowOf(e.caller.controller.get()).receiveResult(e.intent, finished.getResultCode(), finished.getResultIntent());
        }
        e.controller.pause().stop().destroy();
        if (wasTop) {
            // Pending intents are launched only once the stack is empty, that is, when back has
            // passed the bottom of the task.
            if (!pending.isEmpty() && stack.isEmpty()) {
                launch(pending.pop(), null, false);
            } else if (!stack.isEmpty()) {
                Entry now = stack.get(stack.size() - 1);
                // A finishing activity isn't resumed; the next pump finishes it.
                if (!now.controller.get().isFinishing()) {
                    now.controller.restart().resume();
                }
            }
        }
        lastChange = System.currentTimeMillis();
    }

    public static boolean dialogShowing() {
        // The latest dialog of the whole app, whichever activity shows it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The latest dialog if it shows over the top screen, else null. */
    public Dialog topDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context context = dialog == null || !dialog.isShowing() ? null : dialog.getContext();
        // Unwraps theme wrappers to reach the activity that owns the dialog.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context != null && context == top() ? dialog : null;
    }

    /** The texts a user sees: the top screen's, then its dialog's. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), texts);
        }
        if (topDialog() != null) {
            collect(topDialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, even children marked VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth-first order, so texts come out in layout order. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The calling loop goes on.
            Thread.currentThread().interrupt();
        }
    }
}
