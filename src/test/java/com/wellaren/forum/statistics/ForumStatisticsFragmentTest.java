/*
 * Exercises the forum statistics screen against a ForumServer built per test from lines of forum
 * data, so each test controls which figures the forum publishes. openStatistics taps Statistics on
 * the forum screen, builds the started ForumStatisticsActivity by hand and waits until either the
 * statistics card or the empty view is visible. The server is stopped after each test, so every
 * test must start one before opening.
 */
package com.wellaren.forum.statistics;

import static com.wellaren.Screens.app;
import static com.wellaren.Screens.assertRefreshWaitsAndResult111Reloads;
import static com.wellaren.Screens.forumServer;
import static com.wellaren.Screens.loadTask;
import static com.wellaren.Screens.openForum;
import static com.wellaren.Screens.rows;
import static com.wellaren.Screens.tap;
import static com.wellaren.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.media.berita.papua.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.util.BaseAsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    private ForumServer server;
    private ForumStatisticsActivity activity;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The statistics screen as the links card's Statistics row starts it, once its load is done. */
    private void openStatistics() {
        tap(openForum().findViewById(R.id.card_forum), "Statistics");
        activity = Robolectric.buildActivity(ForumStatisticsActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        // The load ends in one of two visible states. Waiting for either covers the filled case as
        // well as the refused or empty cases.
        waitFor(() -> activity.findViewById(R.id.card_statistics_stats).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    private View card() {
        return activity.findViewById(R.id.card_statistics_stats);
    }

    private ForumStatisticsFragment fragment() {
        return (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void showsPublishedFiguresInOrderGroupedAndCutsLongValues() throws Exception {
        // The data gives one thread, two members and 1234 posts, and the publish line names four
        // figures. The card shows them in its own order, not the listed one, with thousands
        // grouped, so 1234 reads 1,234.
        List<String> data = new ArrayList<String>(Arrays.asList("publish|totalPosts,totalThreads,guestOnline,totalMembers",
                "member|1|alice|pw|", "member|2|bob|pw|", "thread|One"));
        data.addAll(Collections.nCopies(1234, "post|alice|text"));
        server = forumServer(data.toArray(new String[0]));
        openStatistics();
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(Arrays.asList("Threads", "Posts", "Members", "Guests online"), rows(card(), R.id.row_label));
        assertEquals(Arrays.asList("1", "1,234", "2", "1"), rows(card(), R.id.row_value));
        assertEquals(Arrays.asList("Statistics"), rows(card(), R.id.card_header_title));
        tap(card(), "Posts");
        // Tapping a row shows its full value in a toast.
        assertEquals("1,234", ShadowToast.getTextOfLatestToast());

        ForumStatisticsFragment.StatisticsCard statistics = (ForumStatisticsFragment.StatisticsCard) ((it.gmariotti.cardslib.library.view.CardViewNative) card()).getCard();
        // A row built by hand tests cutting without server data. The 25-character value is cut to
        // its first 19 characters plus "...", while the 20-character value passes unchanged.
        ForumStatisticsFragment.StatisticsCard.StatisticsRowCard row = statistics.new StatisticsRowCard(statistics);
        row.label = "Posts";
        row.iconRes = R.drawable.ic_view_list_grey600_18dp;
        for (String[] value : new String[][] { { "1,234,567,890,123,456,789", "1,234,567,890,123,4..." },
                { "12,345,678,901,234,5", "12,345,678,901,234,5" } }) {
            row.value = value[0];
            View view = statistics.setupChildView(row, LayoutInflater.from(activity).inflate(statistics.getChildLayoutId(), null));
            assertEquals(value[1], ((TextView) view.findViewById(R.id.row_value)).getText().toString());
        }
    }

    @Test
    public void refusedOrEmptyStatisticsShowEmptyViewAndServerMessage() throws Exception {
        // With this data the load is refused to a guest. The empty view shows and the server's
        // message appears as a toast.
        server = forumServer("membersOnly|1", "publish|totalPosts");
        openStatistics();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, card().getVisibility());
        assertEquals("Statistics are for members only.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        server.stop();
        // A publish line with no figures gives an empty result: the empty view shows again but no
        // toast appears, which is why toasts are reset first.
        server = forumServer("publish|");
        fragment().onActivityResult(111, Activity.RESULT_OK, null);
        // The visible views are the same before and after this reload, so the wait is on the task
        // status instead.
        waitFor(() -> loadTask(fragment()).status == BaseAsyncTask.TaskStatus.FINISHED);
        assertEquals(View.GONE, card().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshWaitsForRunningLoadAndResult111Reloads() throws Exception {
        server = forumServer();
        openStatistics();
        assertEquals(R.drawable.ic_refresh_white_24dp,
                shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertRefreshWaitsAndResult111Reloads(activity, fragment());
    }
}
