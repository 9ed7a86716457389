/*
 * Shows the statistics of one forum module as a list card, with a refresh action in the options
 * menu. After the activity is created it reads the module id from the arguments and looks up the
 * module in the session store. It then starts a background task that fetches the statistics and,
 * back on the main thread, builds a StatisticsCard with one row per count that is present, or
 * shows the empty view instead. The refresh item and an activity result with request code 111 both
 * run the task again. The theme's PrimaryBgColor value "DARK" picks the dark layouts, row layouts
 * and header title color; any other value picks the light ones.
 */
package com.wellaren.forum.statistics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.core.ColorUtils;
import com.wellaren.core.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.StatisticsEntry;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.service.forum.ServiceResult;
import com.wellaren.util.BaseAsyncTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.media.berita.papua.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

    /**
     * Set in onCreate by casting the application context, so the app's Application class must be
     * ApplicationContext. Theme settings and the forum session store are read through it.
     */
    protected ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated; Bundle.getLong returns 0 when
     * that key is missing.
     */
    protected long moduleId;
    /**
     * Cached module from the session store. The load task checks its statistics field to decide
     * whether the module must be refreshed first.
     */
    private ForumModule module;
    /**
     * The most recently started load task, kept so the refresh item can tell whether a load is
     * still running.
     */
    private StatisticsLoadTask loadTask;

    /**
     * Both views are hidden until a load finishes, and then exactly one of them is made visible.
     */
    private CardViewNative statsCardView;
    private TextView emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked and the refresh item would not
        // appear.
        this.setHasOptionsMenu(true);
        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Inflating with a null root means the parent's layout params are not applied to the
        // returned view.
        if (appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
            v = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            v = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Start loading forum info
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        module = appContext.forumSessionStore.getForumModule(moduleId);

        // The views are looked up through the activity rather than getView(), which works because
        // the fragment's view is already attached to the activity's hierarchy at this point in the
        // lifecycle.
        statsCardView = (CardViewNative) this.getActivity().findViewById(R.id.card_statistics_stats);
        statsCardView.setVisibility(View.GONE);
        emptyView = (TextView) this.getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Start load task
        loadTask = new StatisticsLoadTask();
        // The first load starts here, after the views above are found and hidden, because
        // onPostExecute writes to statsCardView and emptyView.
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            // The refresh icon is white or black depending on which one contrasts with the action
            // bar color. Color.parseColor throws on a malformed color string; that is caught and
            // logged, and the item keeps the icon defined in the menu resource.
            int foregroundColor = ColorUtils.getContrastColor(Color.parseColor(appContext.settings.theme.ActionBarBgColor));
            if (foregroundColor == Color.WHITE) {
                refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none exists or the last one has finished, so pressing
            // refresh repeatedly never runs two loads at once. The menu event is still passed to
            // super either way.
            if (loadTask == null || loadTask.status == BaseAsyncTask.TaskStatus.FINISHED) {
                loadTask = new StatisticsLoadTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 111 always reloads. Unlike the refresh item, this path does not check
        // whether a load is already running.
        if (requestCode == 111) {
            loadTask = new StatisticsLoadTask();
            loadTask.execute();
            return;
        }
    }

    /**
     * Hides the progress bar when its fade-out ends. The animation only changes how the bar is
     * drawn, so without this step the bar would reappear at full opacity afterwards.
     */
    final class ProgressHideListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // StatisticsLoadTask
    private final class StatisticsLoadTask extends BaseAsyncTask {
        @Override
        protected final Object doInBackground() {
            // Runs off the main thread. The result is either a ServiceResult or null, and
            // onPostExecute handles both.
            return loadStatistics();
        }

        @Override
        protected final void onPreExecute() {
            try {
                // getView() can be null if the fragment has no view yet. The resulting exception
                // is caught and logged, and the load goes ahead without a visible spinner.
                ProgressBar progressBar = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            ServiceResult<ForumStatistics> serviceResult = (ServiceResult<ForumStatistics>) result;
            // The task can finish after the fragment has been detached. getString and getActivity
            // would then fail, so when the fragment is not added nothing is updated, not even the
            // progress bar.
            if (ForumStatisticsFragment.this.isAdded()) {
                if (serviceResult != null && serviceResult.success && serviceResult.data != null) {
                    // DecimalFormat with the default locale adds grouping separators; in an
                    // English locale, 12345 is shown as "12,345".
                    DecimalFormat format = new DecimalFormat();
                    List<StatisticsEntry> statistics = new ArrayList<StatisticsEntry>();

                    // Each count is added only if it is non-null, and always in this order:
                    // threads, posts, members, active members, online total, guests online. If two
                    // counts are null, the card has four rows.
                    if (serviceResult.data.totalThreads != null) {
                        StatisticsEntry entry = new StatisticsEntry();
                        entry.label = getString(R.string.total_threads);
                        entry.value = format.format(serviceResult.data.totalThreads);
                        statistics.add(entry);
                    }

                    if (serviceResult.data.totalPosts != null) {
                        StatisticsEntry entry = new StatisticsEntry();
                        entry.label = getString(R.string.total_posts);
                        entry.value = format.format(serviceResult.data.totalPosts);
                        statistics.add(entry);
                    }

                    if (serviceResult.data.totalMembers != null) {
                        StatisticsEntry entry = new StatisticsEntry();
                        entry.label = getString(R.string.total_members);
                        entry.value = format.format(serviceResult.data.totalMembers);
                        statistics.add(entry);
                    }

                    if (serviceResult.data.activeMembers != null) {
                        StatisticsEntry entry = new StatisticsEntry();
                        entry.label = getString(R.string.active_members);
                        entry.value = format.format(serviceResult.data.activeMembers);
                        statistics.add(entry);
                    }

                    if (serviceResult.data.totalOnline != null) {
                        StatisticsEntry entry = new StatisticsEntry();
                        entry.label = getString(R.string.total_online);
                        entry.value = format.format(serviceResult.data.totalOnline);
                        statistics.add(entry);
                    }

                    if (serviceResult.data.guestOnline != null) {
                        StatisticsEntry entry = new StatisticsEntry();
                        entry.label = getString(R.string.guest_online);
                        entry.value = format.format(serviceResult.data.guestOnline);
                        statistics.add(entry);
                    }

                    // A successful result in which every count is null is treated the same as a
                    // failed load and shows the empty view, but without a toast.
                    if (statistics.size() > 0) {
                        // Create card
                        StatisticsCard card = new StatisticsCard(appContext);
                        card.statistics = statistics;

                        // statistics must be assigned before init(), because initChildren iterates
                        // over it to build the rows.
                        card.init();

                        // Set card in the cardView
                        if (statsCardView.getCard() == null) {
                            // The first load attaches the card. Later loads replace it, so a
                            // refresh swaps the contents of the same view.
                            statsCardView.setCard(card);
                        } else {
                            statsCardView.replaceCard(card);
                        }

                        // Set visible
                        statsCardView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        statsCardView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    statsCardView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);

                    // A failed load, including a null result from an exception in loadStatistics,
                    // shows the empty view. The service message is shown as a toast only if it is
                    // not empty.
                    if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
                        Toast.makeText(getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
                    }
                }

                try {
                    // The spinner is faded out after both success and failure.
                    // ProgressHideListener sets it to GONE once the fade-out finishes.
                    if (ForumStatisticsFragment.this.getView() != null) {
                        ProgressBar progressBar = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
                        Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        animOut.setAnimationListener(new ProgressHideListener(progressBar));
                        progressBar.startAnimation(animOut);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        /**
         * If the cached module has no statistics yet, the module is refreshed before the
         * statistics are read, so the first load may make an extra call. Any exception is logged
         * and turned into a null result.
         */
        private ServiceResult<ForumStatistics> loadStatistics() {
            try {
                if (module.statistics == null) {
                    appContext.forumSessionStore.refreshModule(moduleId);
                }
                return appContext.forumSessionStore.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

    }

    // StatisticsCard
    public final class StatisticsCard extends CardWithList {
        /**
         * Set by the load task before init(); every entry becomes one row.
         */
        List<StatisticsEntry> statistics;
        private List<CardWithList.ListObject> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            StatisticsHeaderCard headerCard = new StatisticsHeaderCard(this.getContext());
            headerCard.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));
            return headerCard;
        }

        @Override
        protected final void initCard() {
            // Called by the card library during init(); the only setup here is this call.
            this.a(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            // Builds a fresh row list on each call from the entries assigned by the load task.
            // Every row gets the same list icon.
            rows = new ArrayList<CardWithList.ListObject>();

            for (StatisticsEntry entry : statistics) {
                StatisticsRowCard row = new StatisticsRowCard(this);
                row.label = entry.label;
                row.value = entry.value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject row, View view) {
            TextView label = (TextView) view.findViewById(R.id.row_label);
            TextView value = (TextView) view.findViewById(R.id.row_value);
            // The icon view is looked up by the support library's icon id, so the row layouts must
            // use that id.
            ImageView icon = (ImageView) view.findViewById(android.support.v4.R.id.icon);

            StatisticsRowCard statisticsRow = (StatisticsRowCard) row;
            label.setText(statisticsRow.label);
            // Values longer than 20 characters are cut to their first 19 characters plus "...". A
            // 25-character value shows 19 characters and the ellipsis, while a value of exactly 20
            // characters is shown whole. Tapping the row shows the full value in a toast.
            if (statisticsRow.value.length() > 20) {
                value.setText(statisticsRow.value.substring(0, 19) + "...");
            } else {
                value.setText(statisticsRow.value);
            }

            icon.setImageResource(statisticsRow.iconRes);
            // Tints the icon with a blue whose alpha is 200 out of 255, so it is slightly
            // translucent over the row background.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public final int getChildLayoutId() {
            // The row layout follows the same theme check as the fragment layout, so row colors
            // match the page.
            if (ForumStatisticsFragment.this.appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        public final class StatisticsRowCard extends CardWithList.DefaultListObject {

            public String label;
            public String value;
            public int iconRes;

            public StatisticsRowCard(Card parent) {
                super(parent);
                // A tap shows the row's full, untruncated value as a long toast, using the
                // application context so that the toast does not depend on the activity.
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject object) {
                        StatisticsRowCard statisticsRow = (StatisticsRowCard) object;
                        Toast.makeText(ForumStatisticsFragment.this.appContext, statisticsRow.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        public final class StatisticsHeaderCard extends CardHeader {
            /**
             * When left empty or null, the header hides its thumbnail. Otherwise the value is
             * loaded as an image URI.
             */
            public String imageUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView thumbnail = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (thumbnail != null) {
                        // An empty imageUrl hides the thumbnail. Otherwise it is parsed as an
                        // image URI, and the builder reuses the view's current controller.
                        if (TextUtils.isEmpty(imageUrl)) {
                            thumbnail.setVisibility(View.GONE);
                        } else {
                            try {
                                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
                                // Animated images are not started automatically; they show their
                                // first frame.
                                builder.setAutoPlayAnimations(false);
                                thumbnail.setController(builder.setOldController(thumbnail.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView txtHeader = (TextView) view.findViewById(R.id.card_header_title);
                    if (txtHeader != null) {
                        // mTitle is the value passed to setTitle in initCardHeader. Its color
                        // comes from the theme's dark or light title color resource.
                        txtHeader.setText(mTitle);
                        if (ForumStatisticsFragment.this.appContext.settings.theme.PrimaryBgColor.equals("DARK")) {
                            txtHeader.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            txtHeader.setTextColor(ForumStatisticsFragment.this.appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

}
