package com.ixlerel.apk.nuk_project.ALghazali.INS;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its Android host and prints the track titles that the
 * screen lists: mvn -q test -Dtest=Launch [-Dactivity=Audioplayer_1579218029_7c91e3b1be_43a04065e6]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        final String name = System.getProperty("activity", "Audioplayer_Activity");
        final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(Launch.class.getPackage().getName() + "." + name);
        final Activity activity = Robolectric.buildActivity(type).setup().get();
        new Host().drain();
        System.out.println(activity.getTitle());
        for (String title : Host.rows(Host.list(activity))) {
            System.out.println("  " + title);
        }
    }
}
