package com.valletec.match.matchtemplate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.valletec.match.matchtemplate.common.MatchApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

/**
 * Plays the part of the Android system that Robolectric leaves out: it runs the IntentServices the
 * app starts, brings up the activities it starts, fires its due alarms, and waits for its
 * AsyncTasks and Volley requests, until the app is idle. The backend stand-in runs on base_url's port.
 */
public class AppHost {

    private static Backend backend;

    private final AtomicInteger busyTasks = new AtomicInteger();
    private final AtomicInteger busyRequests = new AtomicInteger();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private boolean watchingQueue;

    /** A fresh backend stand-in on base_url's port, and a process without the last test's singletons. */
    public AppHost() throws Exception {
        stop();
        backend = Backend.start(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
        forgetSingletons();
        // the outside services' stand-ins start empty too
        for (String list : new String[] {"com.twitter.sdk.android.core.TweetStore.tweets",
                "com.google.android.gms.nearby.messages.InProcessMessages.publications",
                "com.google.android.gms.nearby.messages.InProcessMessages.subscriptions"}) {
            int dot = list.lastIndexOf('.');
            java.lang.reflect.Field field = Class.forName(list.substring(0, dot)).getDeclaredField(list.substring(dot + 1));
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
        final ExecutorService pool = Executors.newSingleThreadExecutor(); // AsyncTask.execute runs tasks one at a time
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            busyTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    busyTasks.decrementAndGet();
                }
            });
        });
    }

    public Backend backend() {
        return backend;
    }

    public static void stop() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** A new process starts with no singletons: the app's getInstance() fields would hold the last test's database. */
    static void forgetSingletons() throws Exception {
        java.nio.file.Path base = java.nio.file.Paths.get("target/classes");
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(base.resolve("com/valletec/match/matchtemplate"))) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                String name = base.relativize(file).toString();
                if (!name.endsWith(".class")) {
                    continue;
                }
                Class<?> cls = Class.forName(name.replace('/', '.').replace(".class", ""), false, AppHost.class.getClassLoader());
                for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (java.lang.reflect.Modifier.isStatic(mod) && !java.lang.reflect.Modifier.isFinal(mod) && field.getType() == cls
                            && cls != MatchApplication.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
        // Picasso's too: a load the last test left in flight would count as an image still loading
        java.lang.reflect.Field picasso = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
    }

    /** Starts the launcher activity as the launcher would, and runs the app until it is idle. */
    public Activity launch() {
        start(com.valletec.match.mediterraneanresortandhotelrealestateforum.MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return current();
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        watchQueue();
        settle();
        return controller.get();
    }

    /** The foreground activity goes to the background and comes back, as when the user switches apps. */
    public void leaveAndReturn() {
        activities.get(activities.size() - 1).pause().stop().restart().start().resume();
        settle();
    }

    /** The system ends the app's process in the background, and the user comes back to the foreground activity restored from its saved state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void restore() throws Exception {
        ActivityController<? extends Activity> controller = activities.remove(activities.size() - 1);
        android.os.Bundle state = new android.os.Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        forgetSingletons();
        activities.add(Robolectric.buildActivity((Class) controller.get().getClass(), controller.getIntent()).setup(state));
        settle();
    }

    /** The foreground activity. */
    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private void watchQueue() {
        if (watchingQueue) {
            return;
        }
        watchingQueue = true;
        MatchApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                busyRequests.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                busyRequests.decrementAndGet();
            }
        });
    }

    /**
     * Runs the app until nothing is left to do: services, activities, background work and
     * main-looper tasks due within the next few seconds of app time (splash timers, short delays).
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            boolean worked = step();
            if (busyTasks.get() > 0 || busyRequests.get() > 0) {
                sleep(20);
                quiet = 0;
            } else if (worked) {
                quiet = 0;
            } else {
                Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
                long wait = next.toMillis() - android.os.SystemClock.uptimeMillis();
                if (next.toMillis() > 0 && wait <= 5_000) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(wait, 1)));
                    quiet = 0;
                } else {
                    // app time goes on as it would: background loopers' delayed messages (Picasso's batches) come due
                    quiet = imagesLoading() ? 0 : quiet + 1;
                    sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                }
            }
        }
    }

    /** Picasso's loads into views still in flight (its download threads are not the app's tasks; a slow host outlasts the quiet rounds). */
    private static boolean imagesLoading() {
        try {
            java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
            java.lang.reflect.Field actions = com.squareup.picasso.Picasso.class.getDeclaredField("targetToAction");
            singleton.setAccessible(true);
            actions.setAccessible(true);
            Object picasso = singleton.get(null);
            return picasso != null && !((java.util.Map<?, ?>) actions.get(picasso)).isEmpty();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** One round of the host's work; true if anything was done. */
    private boolean step() {
        boolean worked = false;
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            runService(service);
            worked = true;
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            worked |= bringUp(started);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                activities.remove(i).pause().stop().destroy();
                worked = true;
            }
        }
        return worked;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Brings up an activity of the app; other apps' intents (browser, dialer) stay recorded only. */
    @SuppressWarnings("unchecked")
    private boolean bringUp(Intent intent) {
        if (intent.getComponent() == null) {
            external.add(intent);
            return false;
        }
        try {
            Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            Activity top = current();
            if (top != null && top.getClass() == cls
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                activities.get(activities.size() - 1).newIntent(intent);
            } else {
                if (top != null && !top.isFinishing()) {
                    activities.get(activities.size() - 1).pause().stop();
                }
                activities.add(Robolectric.buildActivity(cls, intent).setup());
            }
            return true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in as a person would: the sign-in dialog the app's gates open, e-mail, password, submit. */
    public void signIn(String email, String password) {
        MatchApplication app = MatchApplication.getInstance();
        app.authCheck(current(), (observable, result) -> { }, app.getCurrentEventId());
        settle();
        fillSignIn(email, password);
    }

    /** Fills in the sign-in dialog that a gate has opened, and submits it. */
    public void fillSignIn(String email, String password) {
        View dialog = ((FragmentActivity) current()).getSupportFragmentManager().findFragmentByTag("SigninDialogFragment").getView();
        ((TextView) dialog.findViewById(R.id.signin_email)).setText(email);
        ((TextView) dialog.findViewById(R.id.signin_password)).setText(password);
        dialog.findViewById(R.id.signin_button).performClick();
        settle();
    }

    /** The drawer's list of items. */
    public android.widget.ListView drawer() {
        return (android.widget.ListView) ((FragmentActivity) current()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer).getView();
    }

    /** Taps the drawer row of the given type, as a person would. */
    public void openDrawerItem(com.valletec.match.matchtemplate.common.NavMenuItemType type) {
        android.widget.ListView list = drawer();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.valletec.match.matchtemplate.models.NavMenuItem) list.getAdapter().getItem(i)).getType() == type) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + type + "\n" + screen());
    }

    /** Intents for other apps (browser, dialer, mail, contacts), in the order started. */
    public final List<Intent> external = new ArrayList<>();

    /** Fires every alarm the app has set, as the system would once its time has come. */
    public void fireAlarms() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(manager);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms())) {
            long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
            if (ahead > 0) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(ahead));
            }
            shadow.fireAlarm(alarm);
        }
        settle();
    }

    /** The current screen as text: toolbar title, then the visible texts (rows and drawer items included). */
    public String screen() {
        Activity activity = current();
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = findToolbar(root);
        if (toolbar != null && toolbar.getTitle() != null && toolbar.getTitle().length() > 0) {
            out.append("[title] ").append(toolbar.getTitle()).append('\n');
        }
        texts(root, out);
        View drawer = activity.findViewById(R.id.fragment_navigation_drawer);
        if (drawer != null && drawer.getVisibility() != View.VISIBLE) {
            // a closed drawer is invisible: its items all the same
            out.append("[drawer]\n");
            drawer.setVisibility(View.VISIBLE);
            texts(drawer, out);
            drawer.setVisibility(View.INVISIBLE);
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                    out.append("[dialog ").append(fragment.getClass().getSimpleName()).append("]\n");
                    texts(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), out);
                }
            }
        }
        return out.toString();
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.widget.ListView) {
            // every row of the list (the drawer's too), laid out or not
            android.widget.ListView list = (android.widget.ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                texts(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
