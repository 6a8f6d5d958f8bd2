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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android host's part: runs each service the app started, with the intent it was
 * started with, and lets the loopers run.
 */
final class Host {
    private Host() {
    }

    /**
     * Returns the services it ran.
     */
    @SuppressWarnings("unchecked")
    static List<Service> runStartedServices() throws ClassNotFoundException {
        final List<Service> services = new ArrayList<>();
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while (null != (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())) {
            final Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            final Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            services.add(service);
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return services;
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
