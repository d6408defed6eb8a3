/*
 * Inflates each layout that has an XML file under src/main/res/layout into a throwaway FrameLayout
 * of a themed activity. It collects every failure's name and exception, so one assertion reports
 * all broken layouts together.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belnovio.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

/** Every layout of the app's own (src/main/res, not the libraries') inflates in an activity with the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The theme is set before any inflation so that layouts using theme attributes can resolve
        // them.
        activity.setTheme(R.style.Theme_Sherlock_Light_NoActionBar);
        LayoutInflater inflater = activity.getLayoutInflater();
        StringBuilder failed = new StringBuilder();
        for (Field field : R.layout.class.getFields()) {
            // R.layout also lists library layouts. Only names with a file in the app's own layout
            // folder, resolved from the test's working directory, are inflated.
            if (!new File("src/main/res/layout", field.getName() + ".xml").exists()) continue;
            try {
                inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                failed.append(field.getName()).append(": ").append(e).append('\n');
            }
        }
        assertEquals("", failed.toString());
    }
}
