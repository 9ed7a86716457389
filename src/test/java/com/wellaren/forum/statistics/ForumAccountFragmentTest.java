/*
 * Exercises the account and links cards of the forum screen against a local ForumServer, which is
 * started before and stopped after each test. A test may first store credentials for the forum
 * module, then opens the screen with openForum and reads card rows by label. Whether a session
 * exists decides whether the account card shows guest rows or member rows. Started screens are
 * checked through the next started intent, and result 111 delivered to the fragment makes it
 * reload after credentials change.
 */
package com.wellaren.forum.statistics;

import static com.wellaren.Screens.FORUM;
import static com.wellaren.Screens.app;
import static com.wellaren.Screens.assertRefreshWaitsAndResult111Reloads;
import static com.wellaren.Screens.forumServer;
import static com.wellaren.Screens.openForum;
import static com.wellaren.Screens.rows;
import static com.wellaren.Screens.tap;
import static com.wellaren.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.media.berita.papua.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.entity.forum.ForumModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    private ForumServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = forumServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Credentials are stored against the ForumModule for FORUM. They take effect only when saved
     * before openForum or before a result-111 reload, as the tests below do.
     */
    private void saveCredentials(String userName, String password) {
        ForumModule module = app().forumSessionStore.getForumModule(FORUM);
        app().credentialStore.setUserName(module, userName);
        app().credentialStore.setPassword(module, password);
    }

    private View account() {
        return activity.findViewById(R.id.card_account);
    }

    private View links() {
        return activity.findViewById(R.id.card_forum);
    }

    /**
     * Consumes the next started intent, so successive calls check starts in the order they
     * happened. A screen started without the module id fails, because a missing extra reads as the
     * default 0.
     */
    private Intent next(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(FORUM, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    /**
     * The fragment in the content container. Tests call its onActivityResult directly to trigger a
     * reload without a real sign-in screen.
     */
    private Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void guestSeesSignInAndSignUpUnderGenericTitleWithDefaultAvatar() {
        // With a wrong saved password the sign-in at open fails. The screen therefore stays a
        // guest screen, with no session, the generic Account header and the default avatar
        // resource.
        saveCredentials("alice", "wrong");
        activity = openForum();
        assertFalse(app().forumSessionStore.hasSession());
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(account(), R.id.row_label));
        assertEquals(Arrays.asList("Account"), rows(account(), R.id.card_header_title));
        SimpleDraweeView avatar = account().findViewById(R.id.card_header_ico);
        assertTrue(avatar.getController().toString().contains("res:/" + R.drawable.default_avatar_dark));
    }

    @Test
    public void unreachableServerStillShowsGuestCards() {
        // With the server stopped before opening, the load fails, yet both cards still render. The
        // account card shows only Sign in here, unlike the reachable guest case, which also offers
        // Sign up.
        server.stop();
        activity = openForum();
        assertEquals(Arrays.asList("Sign in"), rows(account(), R.id.row_label));
        assertEquals(Arrays.asList("Statistics"), rows(links(), R.id.row_label));
    }

    @Test
    public void savedCredentialsSignInAndShowUserRows() {
        saveCredentials("alice", "wonderland");
        activity = openForum();
        assertTrue(app().forumSessionStore.hasSession());
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(account(), R.id.row_label));
        assertEquals(Arrays.asList("alice"), rows(account(), R.id.card_header_title));
        SimpleDraweeView avatar = account().findViewById(R.id.card_header_ico);
        assertTrue(avatar.getController().toString().contains("http://127.0.0.1:8765/avatars/alice.png"));
    }

    @Test
    public void rowTapsOpenScreensWithModuleAndUser() {
        saveCredentials("alice", "wonderland");
        activity = openForum();
        tap(account(), "Messages");
        next(ForumMessageActivity.class);
        tap(account(), "Conversations");
        next(ForumConversationActivity.class);
        tap(account(), "Profile");
        Intent profile = next(ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // The profile screen receives the signed-in user's name and id, not only the module.
        assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
    }

    @Test
    public void signInScreenSignsMemberInAndForumThenShowsMemberAndSearch() {
        activity = openForum();
        tap(account(), "Sign in");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Sign in is started for result with request code 3. The screen is then built by hand from
        // that intent, because a started activity is only recorded, not launched.
        assertEquals(3, signIn.requestCode);
        ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, signIn.intent).setup().get();
        ((EditText) screen.findViewById(R.id.user_name)).setText("alice");
        ((EditText) screen.findViewById(R.id.password)).setText("wrong");
        screen.findViewById(R.id.sign_in).performClick();
        // Sign-in completes asynchronously, hence the waits. A failed attempt only shows a toast
        // and leaves the screen open.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.password)).setText("wonderland");
        screen.findViewById(R.id.sign_in).performClick();
        waitFor(screen::isFinishing);
        // Success finishes with RESULT_OK and stores both the name and the password for the
        // module.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ForumModule module = app().forumSessionStore.getForumModule(FORUM);
        assertEquals("alice", app().credentialStore.getUserName(module));
        assertEquals("wonderland", app().credentialStore.getPassword(module));

        // The forum screen learns of the sign-in only when the result is fed back. It then reloads
        // to four member rows and makes the search item visible.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(account(), R.id.row_label).size() == 4);
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(account(), R.id.row_label));
        assertEquals(Arrays.asList("alice"), rows(account(), R.id.card_header_title));
        waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void signUpStartsForResultFromTheActivity() {
        activity = openForum();
        tap(account(), "Sign up");
        ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // Sign up uses request code 7. It is started from the activity, so it shows up in the
        // activity's own shadow.
        assertEquals(7, signUp.requestCode);
    }

    @Test
    public void confirmedSignOutClearsCredentialsEndsSessionAndShowsGuest() throws Exception {
        saveCredentials("alice", "wonderland");
        activity = openForum();
        // The session id is kept so that, after sign-out, the server can be asked whether it still
        // accepts it.
        String session = app().forumSessionStore.sessionId;
        tap(account(), "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(account(), R.id.row_label).equals(Arrays.asList("Sign in", "Sign up")));
        ForumModule module = app().forumSessionStore.getForumModule(FORUM);
        assertNull(app().credentialStore.getUserName(module));
        assertNull(app().credentialStore.getPassword(module));
        assertFalse(app().forumSessionStore.hasSession());
        // A direct request with the old session id must be refused. This shows that sign-out ended
        // the session on the server, not only locally.
        HttpURLConnection user = (HttpURLConnection) new URL("http://127.0.0.1:8765/user").openConnection();
        user.setRequestProperty("X-Session-Id", session);
        assertTrue(new Scanner(user.getInputStream()).nextLine().contains("\"success\":false"));
    }

    @Test
    public void linksCardShowsPeopleOnlyToMembersHereAndOpensStatistics() throws Exception {
        activity = openForum();
        // Guests see only Statistics. After credentials are stored and result 111 triggers a
        // reload, People appears above Statistics and opens ForumPeopleActivity.
        assertEquals(Arrays.asList("Statistics"), rows(links(), R.id.row_label));
        tap(links(), "Statistics");
        next(ForumStatisticsActivity.class);

        saveCredentials("bob", "builder");
        fragment().onActivityResult(111, Activity.RESULT_OK, null);
        waitFor(() -> rows(links(), R.id.row_label).size() == 2);
        assertEquals(Arrays.asList("People", "Statistics"), rows(links(), R.id.row_label));
        tap(links(), "People");
        next(ForumPeopleActivity.class);
    }

    @Test
    public void searchShowsForMembersAndSubmitOpensResultsAndCollapses() {
        activity = openForum();
        // Search is hidden for guests and appears once the reload finds a member session.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());

        saveCredentials("alice", "wonderland");
        fragment().onActivityResult(111, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
        // Submitting a query starts ForumSearchActivity with the query text and collapses the
        // search view again.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("road works", true);
        assertEquals("road works", next(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void refreshWaitsForRunningLoadAndResult111Reloads() throws Exception {
        activity = openForum();
        assertRefreshWaitsAndResult111Reloads(activity, fragment());
    }
}
