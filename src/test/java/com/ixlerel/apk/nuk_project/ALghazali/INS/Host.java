package com.ixlerel.apk.nuk_project.ALghazali.INS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host's part: runs each service the app started, with the intent it was
 * started with, and lets the loopers run.
 */
final class Host {
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;

    /**
     * Starts the intent on its service, one instance per class, as Android keeps it running.
     */
    @SuppressWarnings("unchecked")
    ServiceController<?> deliver(Intent intent) {
        final ServiceController<?> controller = services.computeIfAbsent(intent.getComponent().getClassName(),
                name -> Robolectric.buildService((Class<? extends Service>) ReflectionHelpers.loadClass(getClass().getClassLoader(), name), intent).create());
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller;
    }

    /**
     * Waits for an IntentService's worker, then delivers what was posted to the main thread.
     */
    static ServiceController<?> idle(ServiceController<?> controller) {
        if (controller.get() instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Runs every service the app started until none is left; returns the services it ran.
     */
    List<Service> drain() {
        final List<Service> ran = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; null != (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); ) {
            ran.add(idle(deliver(next)).get());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ran;
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The texts of the rows that the list shows.
     */
    static List<String> rows(RecyclerView list) {
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}
