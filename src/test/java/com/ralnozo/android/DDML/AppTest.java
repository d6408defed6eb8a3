package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import start.AppHost;
import stubserver.StubServer;

/** The app started from its launcher against the stand-in server, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServer() {
        // The log is cleared so that sent sees only this test's requests.
        StubServer.start();
        StubServer.log.clear();
        // app statics as in a fresh process
        LoadingActivity.showNewFeature = false;
        IMarkerApplication.setLogin(false);
    }

    /** A first run: from the launcher until the app is idle. */
    protected Activity start() {
        AppHost.launch();
        return settle();
    }

    /** A user who has agreed to the terms and seen the tutorials: the app starts on its main screen. */
    protected MainActivity startMain() {
        // These are written before launch so the first activity reads them at its start. commit
        // makes them visible at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("IMarker", Context.MODE_PRIVATE).edit()
                .putBoolean("bAgreeTNC", true).putBoolean("hasShownMainTutorial", true)
                .putBoolean("hasShownOffersTutorial", true).putBoolean("hasShownMenuTutorial", true)
                .putBoolean("tabsTutorial", true).putString("savedCurrentVersion", "4.0.2").commit();
        return (MainActivity) start();
    }

    protected Activity settle() {
        // One quiet second, shorter than StartApp's default, keeps each step of a test short.
        return AppHost.settle(1000);
    }

    /** The system re-creates the main screen from its saved state, as on a rotation; returns the new one. */
    protected MainActivity recreate(MainActivity main) {
        for (ActivityController<? extends Activity> c : AppHost.stack) {
            // The match is by identity. recreate saves state, destroys the activity and returns a
            // new one; if main is not on the stack, it comes back unchanged.
            if (c.get() == main) main = (MainActivity) c.recreate().get();
        }
        settle();
        return main;
    }

    /** The first view of the type in the tree, or null. */
    protected static View find(View view, Class<?> type) {
        // The search is depth-first, parent before children, and hidden views count too.
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The first request the server logged whose line contains the text, or null. */
    protected String sent(String text) {
        // Iteration is locked on the list, since the server adds lines from its own thread.
        synchronized (StubServer.log) {
            for (String line : StubServer.log) {
                if (line.contains(text)) return line;
            }
        }
        return null;
    }
}
