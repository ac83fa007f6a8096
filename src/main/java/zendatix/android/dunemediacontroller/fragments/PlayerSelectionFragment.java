/*
 * Lists players from the Repository in a ListView that works either embedded or as a dialog, with
 * rows loaded by a Loader whose cursor feeds PlayerListAdapter. The flags written by newInstance
 * travel in the fragment arguments. One controls whether the loader's query includes local
 * players, the other whether rows show a settings button, and the whole bundle rides along with
 * each TrackOptionsEvent. A tap posts TrackOptionsEvent, a long press stores the default player
 * and posts TrackExtrasEvent, and a row's settings button posts SelectTrackEvent. The list is
 * queried again each time the fragment resumes.
 */
package zendatix.android.dunemediacontroller.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.SelectTrackEvent;
import zendatix.android.dunemediacontroller.events.TrackExtrasEvent;
import zendatix.android.dunemediacontroller.events.TrackOptionsEvent;
import zendatix.android.dunemediacontroller.helper.CursorAdapterBase;

public class PlayerSelectionFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView listView;
    /**
     * Created in onActivityCreated with no cursor; onLoadFinished and onLoaderReset swap cursors
     * into it, and the long-click handler asks it to rebind.
     */
    PlayerListAdapter adapter;

    /**
     * The two flags are written after extras are copied, so a key of the same name in extras is
     * overwritten by the flag.
     */
    public static PlayerSelectionFragment newInstance(boolean includeLocal, boolean showSettingsButton, Bundle extras) {
        PlayerSelectionFragment fragment = new PlayerSelectionFragment();

        Bundle arguments = new Bundle();
        if (extras != null) {
            arguments.putAll(extras);
        }
        arguments.putBoolean("args_include_local_players", includeLocal);
        arguments.putBoolean("args_show_settings_button", showSettingsButton);
        fragment.setArguments(arguments);

        return fragment;
    }

    public PlayerSelectionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_configuration, container, false);

        listView = (ListView) root.findViewById(android.R.id.list);
        // Inflated against the list for its layout parameters but not attached here; it is added
        // only when embedded, and with isSelectable false so it does not act as a list item.
        View footerView = inflater.inflate(R.layout.list_footer, listView, false);
        if (!getShowsDialog()) {
            listView.addFooterView(footerView, null, false);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Feedback happens only when the preference is on, and then it ignores the
                // system-wide haptic setting.
                if (Repository.getInstance().getPreferenceBoolean("repository_haptic_feedback", false))
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                // The id is the row's _ID value supplied by CursorAdapter, which is also the key
                // the Repository uses for getPlayer; the fragment's full argument bundle,
                // including any extras from newInstance, goes with the event.
                de.greenrobot.event.EventBus.getDefault().post(new TrackOptionsEvent(Repository.getInstance().getPlayer(id), PlayerSelectionFragment.this.getArguments()));
                // In dialog form a choice closes the dialog; when embedded, the list stays on
                // screen.
                if (getShowsDialog()) {
                    getDialog().dismiss();
                }
            }
        });

        // a long click makes the player the default one
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (Repository.getInstance().getPreferenceBoolean("repository_haptic_feedback", false))
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                MediaLocation player = Repository.getInstance().getPlayer(id);
                // Stores the player's own id, the same value bindView compares against when
                // deciding which row gets the tick.
                Repository.getInstance().setPreferenceLong("repository_default_player_id", player.getId());
                de.greenrobot.event.EventBus.getDefault().post(new TrackExtrasEvent(player, null));
                // Rebinding all rows moves the tick to the new default, because bindView reads the
                // preference on every bind.
                adapter.notifyDataSetChanged();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        if (getShowsDialog()) {
            // The title is set only in dialog form; an embedded list has no dialog to title.
            getDialog().setTitle(R.string.dialog_title_select_player);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments the settings button is hidden; with arguments but no such key it is
        // shown, although newInstance always writes the key.
        boolean show = false;
        if (args != null) {
            show = args.getBoolean("args_show_settings_button", true);
        }
        // The adapter starts with no cursor; rows appear once loader 1 delivers a cursor to
        // onLoadFinished.
        adapter = new PlayerListAdapter(getActivity(), null, 0, show);
        listView.setAdapter(adapter);
        getLoaderManager().initLoader(1, null, this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting the loader drops its previous result and queries again, so changes made while
        // the fragment was paused show when it returns.
        reloadPlayers();
    }

    /**
     * Builds rows from the player summary cursor, reading the columns title, summary and _ID. The
     * icons and the settings button's visibility are fixed for the adapter's lifetime.
     */
    private static class PlayerListAdapter extends CursorAdapter {

        private final LayoutInflater inflater;
        private final boolean showSettingsButton;

        private final Drawable duneIcon;
        private final Drawable robotIcon;

        public PlayerListAdapter(Context context, Cursor c, int flags, boolean showSettingsButton) {
            super(context, c, flags);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.showSettingsButton = showSettingsButton;

            Resources resources = context.getResources();
            Resources.Theme theme = context.getTheme();
            // Both drawables are loaded once here and shared by every row.
            this.duneIcon = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, R.drawable.ic_dune_logo_48dp, theme);
            this.robotIcon = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, R.drawable.ic_android_robot_48dp, theme);
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            View view = inflater
                    .inflate(R.layout.list_item_configuration, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.tick = (ImageView) view.findViewById(R.id.tick);
            holder.title = (TextView) view.findViewById(android.R.id.text1);
            holder.summary = (TextView) view.findViewById(android.R.id.text2);
            holder.settingsButton = (ImageView) view.findViewById(R.id.settings);
            // Visibility is set only at inflation, which is enough because the flag cannot change
            // for this adapter.
            holder.settingsButton.setVisibility(showSettingsButton ? View.VISIBLE : View.GONE);

            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(c.getString(c.getColumnIndex("title")));
            holder.summary.setText(c.getString(c.getColumnIndex("summary")));

            long id = c.getLong(c.getColumnIndex(BaseColumns._ID));

            // The id goes in the button's tag because row views are reused; the listener reads the
            // tag at click time, so it acts on the row that is currently bound.
            holder.settingsButton.setTag(id);
            holder.settingsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Repository.getInstance().getPreferenceBoolean("repository_haptic_feedback", false))
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    MediaLocation player = Repository.getInstance().getPlayer(((Long) v.getTag()).longValue());
                    de.greenrobot.event.EventBus.getDefault().post(new SelectTrackEvent(player));
                }
            });

            // The full player is fetched from the Repository on each bind, and its type chooses
            // the row icon.
            MediaLocation player = Repository.getInstance().getPlayer(id);
            switch (player.getType()) {
                case DUNE:
                    holder.icon.setImageDrawable(duneIcon);
                    break;
                case LOCAL:
                    try {
                        PackageManager packageManager = DMCApplication.getInstance().getPackageManager();
                        // For a LOCAL player the path is used as a package name and that app's
                        // icon is shown; an unknown package falls back to the robot icon, as do
                        // all types other than DUNE and LOCAL.
                        holder.icon.setImageDrawable(packageManager.getApplicationIcon(player.getPath()));
                    } catch (PackageManager.NameNotFoundException e) {
                        holder.icon.setImageDrawable(robotIcon);
                    }
                    break;
                default:
                    holder.icon.setImageDrawable(robotIcon);
                    break;
            }

            // When no default is stored, the row id is compared with -1.
            boolean isDefault = (id == Repository.getInstance().getPreferenceLong("repository_default_player_id", -1));
            holder.tick.setVisibility(isDefault ? View.VISIBLE : View.GONE);
        }

        private class ViewHolder {
            TextView title;
            TextView summary;
            ImageView icon;
            ImageView tick;
            ImageView settingsButton;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // loadInBackground runs off the main thread and delegates to query, which reads the
        // include-local flag, false when there are no arguments, and asks the Repository for a
        // summary cursor.
        return new CursorAdapterBase(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                return query();
            }

            @Override
            public Cursor query() {
                Bundle arguments = getArguments();
                boolean includeLocal = false;
                if (arguments != null) {
                    includeLocal = arguments.getBoolean("args_include_local_players", false);
                }
                return Repository.getInstance().getPlayerSummaries(includeLocal);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor gives the adapter the new cursor and, unlike changeCursor, does not close the
        // old one.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the cursor stops the adapter from reading a cursor the loader is releasing.
        adapter.swapCursor(null);
    }

    public void reloadPlayers() {
        // Uses the same id 1 as initLoader, so it replaces that loader rather than adding a second
        // one.
        getLoaderManager().restartLoader(1, null, this);
    }

    public ListView getListView() {
        // Gives callers direct access to the list, which was set up in onCreateView and
        // onActivityCreated.
        return listView;
    }
}
