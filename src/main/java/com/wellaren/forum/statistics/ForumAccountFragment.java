/*
 * Shows a forum module's account screen as two cards. One card holds sign-in and sign-up entries,
 * or message, conversation, profile and sign-out entries. The other holds people and statistics
 * links. Once the activity exists, the fragment reads the module id, looks up the shared
 * ForumModule, hides both card views and runs LoadAccountTask. That task fills in the module's
 * config and user in the background, then builds fresh cards from that state and fades out the
 * progress bar. The nested cards read the outer appContext, moduleId and forumModule fields
 * directly, so a card always reflects the module state at the moment it was built. The options
 * menu adds refresh and a search box that hands submitted queries to a search activity.
 */
package com.wellaren.forum.statistics;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.web.BaseFragment;
import com.wellaren.core.ColorUtils;
import com.wellaren.core.ErrorLogger;
import com.wellaren.manager.ForumSessionStore;
import com.wellaren.util.BaseAsyncTask;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.media.berita.papua.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Application-wide context, cast in onCreate. It supplies theme settings, the forum session
     * store and the credential store to this fragment and to every nested class.
     */
    protected ApplicationContext appContext;
    /**
     * Read from the fragment arguments under "ARG_MODULE_ID". It is passed as the same extra to
     * every activity this screen starts.
     */
    protected long moduleId;
    /**
     * The most recently started load. Refresh inspects its status so a second load is not started
     * while this one is still running.
     */
    private LoadAccountTask loadTask;
    /**
     * Looked up once in onActivityCreated. LoadAccountTask fills in its config and user, and the
     * card builders and menu read them, so all of them share this one object.
     */
    private ForumModule forumModule;
    /**
     * Card views found in the activity layout. They stay hidden until the first load finishes and
     * then receive a new card on every load.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    /**
     * Assigned in onCreateOptionsMenu. onQueryTextSubmit collapses it after handing off a query.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;

    /**
     * Requests an options menu so onCreateOptionsMenu is called. It also sets appContext here,
     * because onCreateView needs the theme settings before any view exists.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    /**
     * Chooses the dark layout only when the theme's PrimaryBgColor equals "DARK" exactly. Any
     * other value, including different letter case, gives the light layout.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (this.appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
            view = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_account_light, null);
        }
        return view;
    }

    /**
     * Runs once the activity's views exist, so findViewById on the activity can reach the two card
     * views. The arguments must be set, because getArguments is dereferenced without a check. If
     * the key is missing, getLong yields 0.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        this.forumModule = appContext.forumSessionStore.getForumModule(moduleId);

        // Both cards start hidden so that empty cards are not shown before the first load builds
        // their contents.
        this.accountCard = (CardViewNative) this.getActivity().findViewById(R.id.card_account);
        this.accountCard.setVisibility(View.GONE);
        this.forumCard = (CardViewNative) this.getActivity().findViewById(R.id.card_forum);
        this.forumCard.setVisibility(View.GONE);

        // The initial load. Its onPostExecute builds both cards and makes them visible.
        this.loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    /**
     * Search is shown only when the module allows guest search or the user is signed in, and only
     * when the host is MainActivity. Icon colours are picked from the contrast colour of the
     * action bar background: a white contrast colour gives white icons, anything else gives black.
     * Both icons are set only in the branch where search is visible. Any failure, including a
     * background colour string that Color.parseColor rejects, is logged by the outer catch rather
     * than thrown.
     */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu options
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            if ((this.forumModule.isGuestSearchEnabled() || this.forumModule.isSignedIn()) && getActivity() instanceof com.wellaren.activity.MainActivity) {
                searchItem.setVisible(true);

                // search
                searchView = (SearchView) searchItem.getActionView();
                // SearchView setup has its own catch, so a failure here is logged and still leaves
                // the icon colouring below to run.
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    SearchManager searchManager = (SearchManager) this.appContext.getSystemService(Context.SEARCH_SERVICE);
                    // If no SearchManager is returned, no searchable info is attached. The query
                    // and close listeners are still installed, so submit handling keeps working.
                    if (searchManager != null) {
                        SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                if (ColorUtils.getContrastColor(Color.parseColor(this.appContext.settings.theme.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                searchItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Refresh starts a new load only when none exists or the previous one has FINISHED. A press
     * during a running load is ignored. The item is always passed on to the superclass as well.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            if (this.loadTask == null || this.loadTask.status == BaseAsyncTask.TaskStatus.FINISHED) {
                this.loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 111 triggers a fresh load of config, user and both cards. It does not check
     * whether a load is already running.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 111) {
            this.loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    /**
     * Returning false leaves the SearchView's default close behaviour in place, which clears and
     * iconifies it.
     */
    @Override
    public final boolean onClose() {
        return false;
    }

    /**
     * Text changes are not acted on. The search runs only on submit.
     */
    @Override
    public final boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Opens the search activity with the module id and query. It collapses the search item so the
     * action bar returns to normal, and returns true to mark the submit as handled.
     */
    @Override
    public final boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        searchItem.collapseActionView();
        return true;
    }

    /**
     * Background sign-out against the session store, started from the sign-out confirmation
     * dialog. It stores the store's result in signedOut. The post-execute step only checks whether
     * the fragment is still attached.
     */
    private final class SignOutTask extends BaseAsyncTask {
        private boolean signedOut;

        @Override
        protected final Object doInBackground() {
            this.signedOut = appContext.forumSessionStore.signOut(moduleId);
            // drop the stored session
            ForumSessionStore store = appContext.forumSessionStore;
            store.sessionId = null;
            store.sessionData = null;
            return null;
        }

        @Override
        protected final void onPostExecute(Object response) {
            try {
                // isAdded is false once the fragment has been detached. Nothing here touches views
                // in that case.
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return;
            }
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Account card. Its header and rows are computed from forumModule each time a new instance is
     * initialised, which happens on every load.
     */
    public final class AccountCardList extends CardWithList {
        private List<CardWithList.ListObject> items;

        public AccountCardList(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            AccountHeader header = new AccountHeader(this.getContext());

            // A signed-in user with an empty user name falls back to the generic title. In that
            // case imageUrl stays null and the header shows the default avatar.
            if (forumModule.isSignedIn() && !TextUtils.isEmpty(forumModule.user.userName)) {
                header.setTitle(forumModule.user.userName);
                header.imageUrl = forumModule.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }

            return header;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            // Rows are added in a fixed order: sign in, sign up, messages, conversations, profile,
            // sign out. Signed out, the card shows sign in, plus sign up when config says so.
            // Signed in, it shows profile and sign out, plus messages and conversations when
            // enabled. For example, a signed-in user with messages enabled and conversations
            // disabled gets Messages, Profile, Sign out.
            items = new ArrayList<CardWithList.ListObject>();
            // Sign in
            if (!forumModule.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_in);
                item.actionKey = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }
            // Sign up
            if (!forumModule.isSignedIn() && forumModule.config != null && forumModule.config.signUpEnabled != null
                    && forumModule.config.signUpEnabled.equals("1")) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_up);
                item.actionKey = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }
            // Message
            if (forumModule.isSignedIn() && forumModule.isMessageEnabled()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.messages);
                item.actionKey = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }
            // Conversation
            if (forumModule.isSignedIn() && forumModule.isConversationEnabled()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.conversations);
                item.actionKey = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }
            // Profile
            if (forumModule.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.profile);
                item.actionKey = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(item);
            }

            // Sign out
            if (forumModule.isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.label = getString(R.string.sign_out);
                item.actionKey = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            return items;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject object, View convertView) {
            final TextView labelTextView = (TextView) convertView.findViewById(R.id.row_label);
            final TextView valueTextView = (TextView) convertView.findViewById(R.id.row_value);
            final ImageView imageView = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);

            AccountItem item = (AccountItem) object;
            labelTextView.setText(item.label);
            valueTextView.setText(item.value);
            imageView.setImageResource(item.iconRes);
            imageView.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public final int getChildLayoutId() {
            if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Header showing an avatar and the card title. With a null or empty imageUrl it loads the
         * theme's default avatar resource; otherwise it loads the URL. Passing the old controller
         * lets Fresco reuse it, and autoplay is off so animated avatars stay still. Image errors
         * are logged and the title is still set.
         */
        public final class AccountHeader extends CardHeader {
            public String imageUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        try {
                            if (TextUtils.isEmpty(imageUrl)) {
                                if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(
                                            ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)).build());
                                    builder.setAutoPlayAnimations(false);
                                    DraweeController draweeController = builder.setOldController(imageView.getController()).build();
                                    imageView.setController(draweeController);
                                } else {
                                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(
                                            ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light)).build());
                                    builder.setAutoPlayAnimations(false);
                                    DraweeController draweeController = builder.setOldController(imageView.getController()).build();
                                    imageView.setController(draweeController);
                                }
                            } else {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
                                builder.setAutoPlayAnimations(false);
                                DraweeController draweeController = builder.setOldController(imageView.getController()).build();
                                imageView.setController(draweeController);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    final TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds whatever setTitle received in initCardHeader.
                        title.setText(this.mTitle);

                        if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Account row. Its click listener dispatches on actionKey, and any key without a branch
         * does nothing.
         */
        public final class AccountItem extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String actionKey;

            public AccountItem(Card parentCard) {
                super(parentCard);
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject object) {
                        AccountItem item = (AccountItem) object;

                        if (item.actionKey.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("PROFILE")) {
                            // Sign-in state is checked again at click time, because the card was
                            // built from the state at load time and the user may have been cleared
                            // since.
                            if (forumModule.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumModule.user.userName);
                                intent.putExtra("ARG_USER_ID", forumModule.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.actionKey.equals("SIGNIN")) {
                            // Sign in and sign up are started through the host activity with
                            // request codes 3 and 7. Their results therefore arrive at the
                            // activity's onActivityResult.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.actionKey.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.actionKey.equals("SIGNOUT")) {
                            // Sign out asks for confirmation first. The negative button has no
                            // listener, so it only dismisses the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(DialogInterface dialog, int which) {
                                                    // The module user and the stored user name and
                                                    // password are cleared before the background
                                                    // sign-out. As a result, the next LoadAccountTask,
                                                    // which signs in again from stored credentials when
                                                    // the user is null and no session exists, reads
                                                    // cleared credentials.
                                                    forumModule.user = null;
                                                    appContext.credentialStore.setUserName(forumModule, null);
                                                    appContext.credentialStore.setPassword(forumModule, null);
                                                    SignOutTask task = new SignOutTask();
                                                    task.execute();
                                                    ((MainActivity) getActivity()).onForumSignOut();
                                                }
                                            }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Forum links card listing people and statistics entries. Like the account card, it is rebuilt
     * from forumModule on every load.
     */
    public final class ForumLinksCard extends CardWithList {
        private List<CardWithList.ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            ForumLinksHeader header = new ForumLinksHeader(this.getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            // People appears only when the config is loaded, people is not hidden, and either
            // guestPeopleEnabled equals "1" or the user is signed in. For example, a guest with
            // guestPeopleEnabled "0" sees only Statistics.
            items = new ArrayList<CardWithList.ListObject>();

            // PEOPLE
            if (forumModule.config != null && !forumModule.isPeopleHidden()
                    && ((forumModule.config.guestPeopleEnabled != null && forumModule.config.guestPeopleEnabled.equals("1"))
                    || forumModule.isSignedIn())) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.label = getString(R.string.people);
                item.actionKey = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(item);
            }

            // STATISTICS
            ForumLinkItem item = new ForumLinkItem(this);
            // Statistics is added unconditionally, so this card always has at least one row.
            item.label = getString(R.string.statistics);
            item.actionKey = "STATISTICS";
            item.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(item);

            return items;
        }

        @Override
        public final View setupChildView(ListObject object, View convertView) {
            final TextView labelTextView = (TextView) convertView.findViewById(R.id.row_label);
            final TextView valueTextView = (TextView) convertView.findViewById(R.id.row_value);
            final ImageView imageView = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);

            ForumLinkItem item = (ForumLinkItem) object;
            labelTextView.setText(item.label);
            valueTextView.setText(item.value);
            imageView.setImageResource(item.iconRes);
            imageView.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public final int getChildLayoutId() {
            if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * Header for the links card. imageUrl is not assigned by ForumLinksCard, so the icon view
         * is hidden and only the themed title shows.
         */
        public final class ForumLinksHeader extends CardHeader {
            public String imageUrl;

            public ForumLinksHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (imageView != null) {
                        if (TextUtils.isEmpty(imageUrl)) {
                            imageView.setVisibility(View.GONE);
                        } else {
                            try {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
                                builder.setAutoPlayAnimations(false);
                                DraweeController draweeController = builder.setOldController(imageView.getController()).build();
                                imageView.setController(draweeController);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    final TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(this.mTitle);

                        if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Link row whose click opens the statistics or people activity for this module. Other keys
         * do nothing.
         */
        public final class ForumLinkItem extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String actionKey;

            public ForumLinkItem(Card parentCard) {
                super(parentCard);
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject object) {
                        ForumLinkItem item = (ForumLinkItem) object;

                        if (item.actionKey.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the module config and user off the main thread, then builds fresh cards for both card
     * views. The fragment starts it from onActivityCreated, refresh and request code 111.
     */
    private final class LoadAccountTask extends BaseAsyncTask {

        @Override
        protected final Object doInBackground() {
            return loadAccountData();
        }

        /**
         * Fetches config only if it is missing. If the user is missing, it first signs in with
         * stored credentials when the store reports no session, then loads the user. Any exception
         * is logged and yields false. onPostExecute does not read the result and builds the cards
         * from whatever state the module reached.
         */
        private Boolean loadAccountData() {
            try {
                if (forumModule.config == null) {
                    appContext.forumSessionStore.loadConfig(moduleId);
                }

                if (forumModule.user == null) {
                    // sign in again with the saved credentials when there is no session
                    if (!appContext.forumSessionStore.hasSession()) {
                        String userName = appContext.credentialStore.getUserName(forumModule);
                        String password = appContext.credentialStore.getPassword(forumModule);
                        appContext.forumSessionStore.signIn(userName, password);
                    }

                    appContext.forumSessionStore.loadUser(moduleId);
                }

                return true;
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        protected final void onPreExecute() {
            try {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onPostExecute(Object response) {
            // All view work is skipped once the fragment is detached. The first load attaches each
            // card with setCard, and later loads swap in the new card with replaceCard.
            // Invalidating the menu re-runs onCreateOptionsMenu, so search visibility follows the
            // new sign-in state. The progress bar fades out, and its listener then hides it.
            if (isAdded()) {
                // forum account
                AccountCardList mainCard = new AccountCardList(appContext);
                mainCard.init();

                if (accountCard.getCard() == null) {
                    accountCard.setCard(mainCard);
                } else {
                    accountCard.replaceCard(mainCard);
                }
                accountCard.setVisibility(View.VISIBLE);

                // forum links
                ForumLinksCard linksCard = new ForumLinksCard(appContext);
                linksCard.init();
                if (forumCard.getCard() == null) {
                    forumCard.setCard(linksCard);
                } else {
                    forumCard.replaceCard(linksCard);
                }
                forumCard.setVisibility(View.VISIBLE);
                getActivity().supportInvalidateOptionsMenu();

                try {
                    if (getView() != null) {
                        final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                        // Hide the progress
                        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        fadeOutAnimation.setAnimationListener(new ProgressHideListener(progressBar));
                        progressBar.startAnimation(fadeOutAnimation);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Hides the progress bar once the fade-out ends. Without this, a view animation that does not
     * fill after restores the bar's appearance when it finishes.
     */
    final class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    }
}
