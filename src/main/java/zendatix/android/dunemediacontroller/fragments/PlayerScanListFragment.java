/*
 * Shows the media players found by a PlayerScanner as a list sorted by name, and reports a tapped
 * entry by posting a sticky TrackOptionsEvent. The work is driven by EventBus: a sticky ResetEvent
 * starts a scan on a background thread, FlagEvents toggle the progress spinner, and a
 * TrackArrayEvent delivers the results. The fragment registers for sticky events only while
 * resumed, so the latest sticky event of each type reaches it on every resume. A retained
 * RetainDataFragment carries the scanner and the last results across activity recreation.
 */
package zendatix.android.dunemediacontroller.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.DisconnectEvent;
import zendatix.android.dunemediacontroller.events.FlagEvent;
import zendatix.android.dunemediacontroller.events.ResetEvent;
import zendatix.android.dunemediacontroller.events.TrackArrayEvent;
import zendatix.android.dunemediacontroller.events.TrackOptionsEvent;
import zendatix.android.dunemediacontroller.scan.PlayerScanner;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import java.util.Arrays;
import java.util.Comparator;

public class PlayerScanListFragment extends ListFragment {

	/**
	 * Case-insensitive, so "alpha" sorts before "Beta", which a plain compareTo would reverse.
	 */
	private static final Comparator<MediaLocation> nameComparator = new Comparator<MediaLocation>() {

		@Override
		public int compare(MediaLocation lhs, MediaLocation rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}

	};

	private ScanListAdapter adapter;

	private RetainDataFragment retainFragment;

	private MediaLocation[] items;

	private PlayerScanner scanTask;

	private CircleProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_configuration, container, false);
		progressBar = (CircleProgressBar) v.findViewById(android.R.id.progress);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts with an empty array so the list has an adapter before any results arrive.
		adapter = new ScanListAdapter(getActivity(), new MediaLocation[0]);

		setListAdapter(adapter);
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setVerticalScrollBarEnabled(false);

		FragmentManager fm = getFragmentManager();
		// On first creation a new retained holder is added under this tag; on recreation the
		// scanner and items saved in onDestroy are restored from it.
		retainFragment = (RetainDataFragment) fm.findFragmentByTag("retain_data_fragment_id");
		if (retainFragment == null) {
			retainFragment = new RetainDataFragment();
			fm.beginTransaction().add(retainFragment, "retain_data_fragment_id").commit();
		} else {
			scanTask = retainFragment.getScanTask();
			items = retainFragment.getItems();
		}

		// Start a new scan unless results are already available
		if (EventBus.getDefault().getStickyEvent(TrackArrayEvent.class) == null) {
			// The ResetEvent is sticky, so it is delivered once this fragment registers in
			// onResume; onEventAsync then removes it so later registrations do not rescan.
			EventBus.getDefault().postSticky(new ResetEvent());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// registerSticky delivers the latest sticky events, such as results or a pending
		// ResetEvent, right away.
		EventBus.getDefault().registerSticky(this);
		refreshList();
	}

	@Override
	public void onPause() {
		// Both onPause and onSaveInstanceState unregister, and the isRegistered check makes
		// whichever runs second do nothing.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A running scan is handed over across a configuration change and stopped otherwise.
		if (scanTask != null && !getActivity().isChangingConfigurations()) {
			scanTask.stop();
		}

		// A recreated fragment gets back the scanner and the last results. The next ResetEvent
		// stops it before replacing it.
		retainFragment.setItems(items);
		retainFragment.setScanTask(scanTask);
	}

	// Keeps the scanner and its results across configuration changes
	public static class RetainDataFragment extends Fragment {

		private PlayerScanner scanTask;

		private MediaLocation[] items;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The retained instance outlives activity recreation, which is what lets items and
			// scanTask survive this fragment.
			setRetainInstance(true);
		}

		public PlayerScanner getScanTask() {
			return scanTask;
		}

		public void setScanTask(PlayerScanner scanTask) {
			this.scanTask = scanTask;
		}

		public MediaLocation[] getItems() {
			return items;
		}

		public void setItems(MediaLocation[] items) {
			this.items = items;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when system haptic feedback
		// is off, so the app preference alone decides.
		if (Repository.getInstance().getPreferenceBoolean("repository_haptic_feedback", false)) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
		// position indexes items directly, which matches the list because the adapter holds the
		// same array that refreshList sorted in place.
		EventBus.getDefault().postSticky(new TrackOptionsEvent(items[position]));
	}

	public void refreshList() {
		if (items != null) {
			// The sort happens in place on the array the adapter also holds. With items null,
			// nothing changes and the spinner keeps its state.
			Arrays.sort(items, nameComparator);
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
			progressBar.setVisibility(android.view.View.GONE);
		}
	}

	public void onEventMainThread(DisconnectEvent event) {
		refreshList();
	}

	public void onEventMainThread(TrackArrayEvent event) {
		items = event.getTracks();
		refreshList();
	}

	/**
	 * Runs on a background thread. Removing the sticky ResetEvent first keeps it from being
	 * redelivered on the next registerSticky. FlagEvent(true) goes out before the old scanner is
	 * stopped, and FlagEvent(false) after the new one's start returns; both are sticky, so a
	 * fragment registering later sees the last state.
	 */
	public void onEventAsync(ResetEvent event) {
		EventBus.getDefault().removeStickyEvent(event);

		EventBus.getDefault().postSticky(new FlagEvent(true));
		if (scanTask != null) {
			scanTask.stop();
		}
		scanTask = new PlayerScanner();
		scanTask.start();
		EventBus.getDefault().postSticky(new FlagEvent(false));
	}

	public void onEventMainThread(FlagEvent event) {
		// The spinner shows only while no results exist: with items null and the flag true it
		// becomes visible, while any result array hides it regardless of the flag.
		boolean shouldShow = items == null && event.getEnabled();
		progressBar.setVisibility(shouldShow ? android.view.View.VISIBLE : android.view.View.GONE);
	}

	private static class ScanListAdapter extends ArrayAdapter<MediaLocation> {

		private final LayoutInflater inflater;

		private final Drawable logoIcon;

		private final Drawable robotIcon;

		/**
		 * getCount and getView read this field rather than the superclass's list, which is built
		 * from the constructor's array and is not changed by setItems.
		 */
		private MediaLocation[] items;

		public ScanListAdapter(Context context, MediaLocation[] items) {
			super(context, R.layout.list_item_configuration, items);
			this.items = items;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.logoIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_dune_logo_48dp, context.getTheme());
			this.robotIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_android_robot_48dp, context.getTheme());
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A row is inflated only when no recycled view is given; the ViewHolder kept in the
			// tag saves the findViewById lookups on reuse.
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_configuration, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.title = (TextView) view.findViewById(android.R.id.text1);
				holder.subtitle = (TextView) view.findViewById(android.R.id.text2);
				view.setTag(holder);
			}

			final ViewHolder holder = (ViewHolder) view.getTag();

			final MediaLocation item = items[position];

			holder.title.setText(item.getName());
			holder.subtitle.setText(item.getPath());

			switch (item.getType()) {
				case DUNE:
					holder.icon.setImageDrawable(logoIcon);
					break;
				// For LOCAL entries the path is used as a package name and that app's icon is
				// shown, falling back to the robot icon when no such package is installed.
				case LOCAL:
					try {
						PackageManager pm = DMCApplication.getInstance().getPackageManager();
						holder.icon.setImageDrawable(pm.getApplicationIcon(item.getPath()));
					}
					catch (PackageManager.NameNotFoundException e) {
						holder.icon.setImageDrawable(robotIcon);
					}
					break;
				default:
					holder.icon.setImageDrawable(robotIcon);
					break;
			}

			return view;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		public void setItems(MediaLocation[] items) {
			this.items = items;
		}

		private class ViewHolder {

			TextView title;

			TextView subtitle;

			ImageView icon;
		}
	}

}
