package com.wellaren;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.media.berita.papua.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.util.BaseAsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import forum.ForumServer;

/** What the tests share: the app, the forum stand-in, the forum module's screen and its cards. */
public final class Screens {
    public static final long FORUM = 3;

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** The forum stand-in on the app data's port, with the shipped data or the given lines. */
    public static ForumServer forumServer(String... lines) throws IOException {
        Path data = Path.of("stubs/forum-server/forum.txt");
        if (lines.length > 0) {
            data = Files.write(Files.createTempFile("forum", ".txt"), Arrays.asList(lines));
        }
        return new ForumServer(8765, data);
    }

    /** MainActivity on the forum module, once its cards are loaded. */
    public static MainActivity openForum() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("ModuleId", FORUM)).setup().get();
        waitFor(() -> activity.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Runs the main looper until the condition holds, at most 10 s (tasks work on another thread). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The fragment's current load task (its field loadTask). */
    public static BaseAsyncTask loadTask(Fragment fragment) {
        try {
            Field field = fragment.getClass().getDeclaredField("loadTask");
            field.setAccessible(true);
            return (BaseAsyncTask) field.get(fragment);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Refresh starts no second load while one runs; result 111 starts one all the same. */
    public static void assertRefreshWaitsAndResult111Reloads(Activity activity, Fragment fragment) {
        BaseAsyncTask finished = loadTask(fragment);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        BaseAsyncTask running = loadTask(fragment);
        assertNotSame(finished, running);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertSame(running, loadTask(fragment));
        fragment.onActivityResult(111, Activity.RESULT_OK, null);
        assertNotSame(running, loadTask(fragment));
    }

    /** The text of each row of a card view, by the view id. */
    public static List<String> rows(View card, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) {
            TextView text = ((ViewGroup) card).getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    public static void tap(View card, String label) {
        for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) {
            TextView text = ((ViewGroup) card).getChildAt(i).findViewById(R.id.row_label);
            if (text != null && text.getText().toString().equals(label)) {
                ((ViewGroup) card).getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }
}
