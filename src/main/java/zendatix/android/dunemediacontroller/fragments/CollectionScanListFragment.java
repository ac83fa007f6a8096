/*
 * Shows the media sources found by a folder scan as a single-choice list sorted by name, and posts
 * the one the user taps as a sticky ItemArgsEvent. Work is driven by EventBus. A sticky ResetEvent
 * leads to a ToggleEvent, whose background handler starts a FolderScanner, and an ItemArrayEvent
 * brings the found items. The running scanner and the items are kept across configuration changes
 * in a retained RetainDataFragment, read back in onActivityCreated and written in onDestroy. The
 * fragment is subscribed only between onResume and onPause. It registers for sticky events, so the
 * latest sticky events are delivered on return.
 */
package zendatix.android.dunemediacontroller.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.Fragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.connection.DuneFolder;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ArtworkEvent;
import zendatix.android.dunemediacontroller.events.DisconnectEvent;
import zendatix.android.dunemediacontroller.events.FlagEvent;
import zendatix.android.dunemediacontroller.events.ItemArgsEvent;
import zendatix.android.dunemediacontroller.events.ItemArrayEvent;
import zendatix.android.dunemediacontroller.events.ResetEvent;
import zendatix.android.dunemediacontroller.events.SourceRequest;
import zendatix.android.dunemediacontroller.events.ToggleEvent;
import zendatix.android.dunemediacontroller.helper.ColorHelper;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.image.ImageRequest;
import zendatix.android.dunemediacontroller.image.ImageThreadLoader;
import zendatix.android.dunemediacontroller.scan.FolderScanner;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.util.Arrays;
import java.util.Comparator;

public class CollectionScanListFragment extends ListFragment {
    /**
     * Sorts case-insensitively, so "alpha" comes before "Beta".
     */
    private static final Comparator<MediaSource> ITEM_COMPARATOR = new Comparator<MediaSource>() {
        @Override
        public int compare(MediaSource lhs, MediaSource rhs) {
            return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
        }
    };

    private FolderScanner scanTask;
    /**
     * Null until the first ItemArrayEvent arrives or retained items are restored. While it is
     * null, updateList does nothing and the progress bar may show.
     */
    private MediaSource[] items;
    private CollectionAdapter adapter;
    private RetainDataFragment retainFragment;
    private CircleProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_configuration, container, false);

        this.progressBar = (CircleProgressBar) view.findViewById(android.R.id.progress);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with an empty array. The real items are set later through setItems in updateList.
        this.adapter = new CollectionAdapter(getActivity(), new MediaSource[0]);
        this.setListAdapter(this.adapter);

        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setVerticalScrollBarEnabled(false);

        // The retained fragment is found by tag. If it already exists, this is a recreation, and
        // the previous scanner and items are taken from it.
        this.retainFragment = (RetainDataFragment) this.getFragmentManager().findFragmentByTag("retain_data_fragment_id");
        if (this.retainFragment == null) {
            this.retainFragment = new RetainDataFragment();
            this.getFragmentManager().beginTransaction().add(this.retainFragment, "retain_data_fragment_id").commit();
        } else {
            this.scanTask = this.retainFragment.getScanTask();
            this.items = this.retainFragment.getItems();
        }

        // Posts a ResetEvent only if no scan result has ever been posted. The ResetEvent is
        // delivered when onResume registers, and that starts the first scan.
        if (de.greenrobot.event.EventBus.getDefault().getStickyEvent(ItemArrayEvent.class) == null) {
            de.greenrobot.event.EventBus.getDefault().postSticky(new ResetEvent());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sticky registration replays the latest sticky events, such as a pending ResetEvent or
        // ToggleEvent, or an ItemArrayEvent posted while paused.
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);

        this.updateList();
    }

    @Override
    public void onPause() {
        // The guard is needed because onSaveInstanceState may already have unregistered, so
        // onPause can run when the fragment is no longer registered.
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A running scan is handed over across a configuration change and stopped otherwise.
        if (this.scanTask != null && !getActivity().isChangingConfigurations()) {
            this.scanTask.stop();
        }

        // Runs on every destroy. After a configuration change the new instance picks up the
        // scanner and items from here.
        this.retainFragment.setItems(this.items);
        this.retainFragment.setScanTask(this.scanTask);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Haptic feedback is off unless the preference is set. FLAG_IGNORE_GLOBAL_SETTING makes
        // the vibration happen even when the system setting disables it.
        if (Repository.getInstance().getPreferenceBoolean("repository_haptic_feedback", false)) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

        // Posted as sticky, so a screen that subscribes later still receives the selected source.
        de.greenrobot.event.EventBus.getDefault().postSticky(new ItemArgsEvent(this.items[position]));
    }

    public void updateList() {
        if (items != null) {
            // Sorts in place, which reorders the array received in the ItemArrayEvent as well.
            Arrays.sort(this.items, ITEM_COMPARATOR);

            this.adapter.setItems(this.items);
            this.adapter.notifyDataSetChanged();

            this.progressBar.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(DisconnectEvent event) {
        this.updateList();
    }

    public void onEventMainThread(ItemArrayEvent event) {
        this.items = event.getItems();

        this.updateList();
    }

    public void onEventAsync(ToggleEvent event) {
        // Removes the sticky ToggleEvent so that registering again does not start a second scan.
        // Runs on a background thread.
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(event);
        // The busy flag is true while the previous scanner is stopped and the new one is started,
        // and becomes false once start returns.
        de.greenrobot.event.EventBus.getDefault().postSticky(new FlagEvent(true));
        if (this.scanTask != null) {
            this.scanTask.stop();
        }

        this.scanTask = new FolderScanner(event.getFlag());
        this.scanTask.start();

        de.greenrobot.event.EventBus.getDefault().postSticky(new FlagEvent(false));
    }

    public void onEvent(ResetEvent event) {
        // Removing the sticky ResetEvent makes it act once, even though the fragment registers
        // again on each resume.
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(event);

        // When canScanLocalStorage returns false, no ToggleEvent is made and no scan is started.
        if (ColorHelper.canScanLocalStorage(this.getActivity())) {
            de.greenrobot.event.EventBus.getDefault().postSticky(new ToggleEvent(true));
        }
    }

    public void onEventMainThread(SourceRequest event) {
        AppDialogFragment.showCredentialsDialog(this.getFragmentManager(), event.getSource(), event.getCredentials());
    }

    public void onEventMainThread(ArtworkEvent event) {
        ImageRequest request = event.getSource();
        // The ImageRequest holds its view weakly, so the view may already be gone.
        if (request != null) {
            View view = request.getView();
            if (view != null) {
                String key = request.getKey();
                Object viewKey = view.getTag();
                // The view's tag is set to the icon path in getView. A recycled row carries a
                // different path, so a late bitmap for its previous item is ignored. A null bitmap
                // from a failed load clears the image.
                if (key.equals(viewKey)) {
                    ImageView image = (ImageView) view;
                    image.setImageBitmap(event.getBitmap());
                }
            }
        }
    }

    public void onEventMainThread(FlagEvent event) {
        boolean show = false;
        // The spinner shows only while busy and before any items exist, so a rescan over an
        // existing list keeps it hidden.
        if (this.items == null && event.getEnabled()) {
            show = true;
        }
        this.progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps its own items array and overrides getCount, because the list held by ArrayAdapter
     * stays the initial empty array. Replacing the data therefore needs setItems followed by
     * notifyDataSetChanged.
     */
    private static class CollectionAdapter extends ArrayAdapter<MediaSource> {
        private MediaSource[] items;

        private final LayoutInflater inflater;

        public CollectionAdapter(Context context, MediaSource[] objects) {
            super(context, R.layout.list_item_configuration, objects);

            this.items = objects;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // New rows get a ViewHolder in their tag, so recycled rows skip the findViewById
            // lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_configuration, parent, false);

                ViewHolder holder = new ViewHolder();

                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.titleView = (TextView) view.findViewById(android.R.id.text1);
                holder.subtitleView = (TextView) view.findViewById(android.R.id.text2);

                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            MediaSource item = items[position];

            holder.titleView.setText(item.getDisplayName());

            switch (item.getSourceType()) {
                case LOCAL:
                    holder.subtitleView.setText(R.string.collection_type_local);
                    break;
                case NETWORK:
                    // A network source shows its type label and host, separated by " - ".
                    String subtitle = String.format("%1$s - %2$s",
                            getContext().getString(R.string.collection_type_network),
                            item.getHost());
                    holder.subtitleView.setText(subtitle);
                    break;
                default:
                    holder.subtitleView.setText(null);
                    break;
            }

            // The icon and its tag are cleared first, so a recycled row does not show or accept
            // the previous item's icon while a new one loads.
            holder.iconView.setImageDrawable(null);
            holder.iconView.setTag(null);
            String iconPath = item.getIconPath();
            if (Utils.isEmpty(iconPath) == false) {
                String url = item.getUrl();
                // Only a non-null resolved path is loaded. It becomes both the view tag and the
                // request key that the ArtworkEvent handler compares.
                String path = DuneFolder.resolvePath(url, url, iconPath);
                if (path != null) {
                    holder.iconView.setTag(path);
                    ImageRequest request = new ImageRequest(path, holder.iconView);
                    ImageThreadLoader loader = ImageThreadLoader.getInstance();
                    // Queued with the lower of the two priorities used by loadNow (1) and
                    // loadLater (0).
                    loader.loadLater(loader.new LoadOptions(request));
                }
            }

            return view;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        public void setItems(MediaSource[] items) {
            this.items = items;
        }

        private class ViewHolder {
            TextView titleView;
            TextView subtitleView;
            ImageView iconView;
        }
    }

    /**
     * Has no view and is retained across configuration changes, so its fields outlive the list
     * fragment that is destroyed and recreated.
     */
    public static class RetainDataFragment extends Fragment {
        private FolderScanner scanTask;
        private MediaSource[] items;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setRetainInstance(true);
        }

        public FolderScanner getScanTask() {
            return scanTask;
        }

        public void setScanTask(FolderScanner scanTask) {
            this.scanTask = scanTask;
        }

        public MediaSource[] getItems() {
            return items;
        }

        public void setItems(MediaSource[] items) {
            this.items = items;
        }
    }
}
