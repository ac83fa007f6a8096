/*
 * Shows the repository's collections in a ListView, filled by a loader through a cursor adapter.
 * onActivityCreated creates the adapter and starts loader 1, and onResume restarts that loader so
 * the list is queried again on each resume, then registers for events. Tapping a row posts an
 * ItemArgsEvent with the collection and this fragment's arguments, and tapping a row's settings
 * icon posts an ItemAddedEvent. bindView queues icon loads and tags each icon view with the
 * requested path. onEventMainThread applies an ArtworkEvent bitmap only while that view's tag
 * still equals the request's key, so a recycled row does not show an older image.
 */
package zendatix.android.dunemediacontroller.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.connection.DuneFolder;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ArtworkEvent;
import zendatix.android.dunemediacontroller.events.ItemAddedEvent;
import zendatix.android.dunemediacontroller.events.ItemArgsEvent;
import zendatix.android.dunemediacontroller.helper.CursorAdapterBase;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.image.ImageRequest;
import zendatix.android.dunemediacontroller.image.ImageThreadLoader;

/**
 * Provides the ui for listing collections of media.
 */
public class CollectionListFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    //region Fields

    private ListView listView;
    /**
     * Created in onActivityCreated, then given new cursors by onLoadFinished and emptied by
     * onLoaderReset.
     */
    CollectionCursorAdapter adapter;

    //endregion

    //region Interface

    /**
     * Creates a new instance whose arguments are a copy of the given bundle.
     */
    public static CollectionListFragment newInstance(Bundle args) {
        // Because a bundle is always set, getArguments() in the row click handler returns a bundle
        // even when null was passed in.
        CollectionListFragment fragment = new CollectionListFragment();

        // copy the given arguments, if any
        Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putAll(args);
        }
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout.
        View v = inflater.inflate(R.layout.list_configuration, container, false);

        // and grab UI elements
        listView = (ListView)v.findViewById(android.R.id.list);

        // footer
        View footer = inflater.inflate(R.layout.list_footer, listView, false);
        // Adding the footer as not selectable keeps it from producing item clicks.
        listView.addFooterView(footer, null, false);

        // and initialize dependents
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Haptic feedback happens only when the repository preference is true, with false
                // as the default. FLAG_IGNORE_GLOBAL_SETTING makes it vibrate even if the system
                // setting is off.
                if (Repository.getInstance().getPreferenceBoolean("repository_haptic_feedback", false)) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                }
                // For a CursorAdapter, id is the row's _id column, which is used here to look up
                // the full collection.
                EventBus.getDefault().post(new ItemArgsEvent(Repository.getInstance().getCollection(id), getArguments()));
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new CollectionCursorAdapter(getActivity(), null, 0);
        listView.setAdapter(adapter);
        // Loader id 1 is the same id that reloadCursor restarts.
        getLoaderManager().initLoader(1, null, this);

        // set features
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The scroll bar is hidden.
        listView.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void onResume() {
        // onResume also runs after the first onActivityCreated, so the list is queried again right
        // after the initial load.
        super.onResume();

        // reload cursor
        reloadCursor();

        // start eventbus endpoint
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        // stop eventbus endpoint
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CursorAdapterBase(getActivity()) {

            @Override
            public Cursor query() {
                return Repository.getInstance().getCollectionSummaries();
            }

            @Override
            public Object loadInBackground() {
                // The loader's result is the cursor from getCollectionSummaries, delivered to
                // onLoadFinished.
                return query();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The adapter now reads rows from the new cursor, which must provide the title, summary
        // and _id columns used by bindView.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // A null cursor empties the list while the loader is reset.
        adapter.swapCursor(null);
    }

    public void reloadCursor() {
        // restartLoader discards the current load for id 1 and runs the query again.
        getLoaderManager().restartLoader(1, null, this);
    }

    public ListView getListView() {
        return listView;
    }

    public void onEventMainThread(ArtworkEvent event) {
        ImageRequest source = event.getSource();
        if (source != null) {
            View view = source.getView();
            // The view's tag is compared with the request's key. bindView sets the icon's tag to
            // the path it requests, or to null when it requests nothing, so images for rows that
            // have since been rebound are dropped.
            if (view != null && source.getKey().equals(view.getTag())) {
                ((ImageView)view).setImageBitmap(event.getBitmap());
            }
        }
    }

    //endregion

    //region Helpers

    private static class CollectionCursorAdapter extends CursorAdapter {

        // fields
        private final LayoutInflater inflater;

        // constructor
        public CollectionCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            // The inflater is fetched once here and reused by every newView call.
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = inflater.inflate(R.layout.list_item_configuration, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)v.findViewById(R.id.icon);
            holder.title = (TextView)v.findViewById(android.R.id.text1);
            holder.summary = (TextView)v.findViewById(android.R.id.text2);
            holder.settings = (ImageView)v.findViewById(R.id.settings);
            // The settings icon is made visible in every row this adapter creates.
            holder.settings.setVisibility(View.VISIBLE);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
            holder.summary.setText(cursor.getString(cursor.getColumnIndex("summary")));
            // The collection id is kept on the settings view, so the click listener reads it back
            // as a Long rather than holding the cursor, which moves on to other rows.
            holder.settings.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
            holder.settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Repository.getInstance().getPreferenceBoolean("repository_haptic_feedback", false)) {
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    }
                    // Looks up the collection again at click time, using the id stored in the tag.
                    MediaSource source = Repository.getInstance().getCollection((Long)view.getTag());
                    EventBus.getDefault().post(new ItemAddedEvent(source));
                }
            });

            // set icon
            holder.icon.setImageDrawable(null);
            // Clearing the tag first means a late ArtworkEvent for this view's previous path no
            // longer matches.
            holder.icon.setTag(null);
            long collectionId = cursor.getLong(cursor.getColumnIndex("_id"));
            MediaSource collection = Repository.getInstance().getCollection(collectionId);
            if (collection != null) {
                String iconPath = collection.getIconPath();
                if (!Utils.isEmpty(iconPath)) {
                    String url = collection.getUrl();
                    // A null result leaves the icon empty with a null tag, and no load is queued.
                    String path = DuneFolder.resolvePath(url, url, iconPath);
                    if (path != null) {
                        holder.icon.setTag(path);
                        ImageRequest request = new ImageRequest(path, holder.icon);
                        ImageThreadLoader loader = ImageThreadLoader.getInstance();
                        // The bitmap comes back later as an ArtworkEvent handled by
                        // onEventMainThread.
                        loader.loadLater(loader.new LoadOptions(request));
                    }
                }
            }
        }

        // view holder
        private class ViewHolder {
            /**
             * Child views are looked up once in newView and reused by bindView through the row's
             * tag.
             */
            ImageView icon;
            TextView title;
            TextView summary;
            ImageView settings;
        }
    }

    //endregion

}
