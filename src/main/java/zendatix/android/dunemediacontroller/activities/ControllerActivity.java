/*
 * A remote-control screen for a networked media player. It turns button clicks, a gesture touch
 * pad, hardware volume and menu keys, and a pop-up keyboard into commands on a Player object,
 * which a retained fragment keeps alive across configuration changes. Player replies come back as
 * EventBus events: onEvent(ViewEvent) reads each command result and turns it into dialogs,
 * playback starts or text updates, and onEventMainThread(PlaybackModeEvent) fills the status
 * drawer and the music layout. The activity connects in onPostResume after registering on the bus
 * and disconnects in onPause. Connection and playback start are gated by two AtomicBoolean flags
 * kept in the saved instance state.
 */
package zendatix.android.dunemediacontroller.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.cache.ImageCache;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ArtworkEvent;
import zendatix.android.dunemediacontroller.events.DialogEvent;
import zendatix.android.dunemediacontroller.events.IdBundleEvent;
import zendatix.android.dunemediacontroller.events.PlaceholderEvent;
import zendatix.android.dunemediacontroller.events.PlaybackModeEvent;
import zendatix.android.dunemediacontroller.events.ProgressEvent;
import zendatix.android.dunemediacontroller.events.SnackbarMessage;
import zendatix.android.dunemediacontroller.events.StartEvent;
import zendatix.android.dunemediacontroller.events.StopEvent;
import zendatix.android.dunemediacontroller.events.TextEvent;
import zendatix.android.dunemediacontroller.events.ViewEvent;
import zendatix.android.dunemediacontroller.fragments.AppDialogFragment;
import zendatix.android.dunemediacontroller.helper.ColorHelper;
import zendatix.android.dunemediacontroller.helper.EditTextBackEvent;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.image.ImageRequest;
import zendatix.android.dunemediacontroller.image.ImageThreadLoader;
import zendatix.android.dunemediacontroller.player.PlaybackState;
import zendatix.android.dunemediacontroller.player.Player;
import zendatix.android.dunemediacontroller.player.PlayerFactory;
import zendatix.android.dunemediacontroller.player.RemoteCommand;
import zendatix.android.dunemediacontroller.viewpager.ViewPager;
import zendatix.android.dunemediacontroller.viewpager.ViewPagerAdapter;
import zendatix.android.dunemediacontroller.viewpager.ViewPagerIndicator;
import zendatix.android.dunemediacontroller.viewpager.ZoomFadePageTransformer;
import zendatix.android.dunemediacontroller.views.ScrollingTextView;
import zendatix.android.dunemediacontroller.views.TouchPadView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds one of two layouts, a paged remote or a music player, inside a drawer layout with a
 * navigation drawer and a status drawer. Polling of player status runs only while that status is
 * on screen. It is both the click listener for remote buttons and the listener for the touch pad
 * and the view pager.
 */
public class ControllerActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, TouchPadView.TouchPadListener {
    /**
     * Holds the Player between activity instances. onDestroy stores the current controller here,
     * and onCreate reads it back when the fragment is found by its tag.
     */
    public static class RetainFragment extends Fragment {
        private Player controller = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A retained fragment is not destroyed on rotation, so the Player it points to and
            // that player's connection state outlive the activity that created it.
            setRetainInstance(true);
        }

        public void setController(Player controller) {
            this.controller = controller;
        }

        public Player getController() {
            return controller;
        }
    }

    /**
     * Dialog with one text field whose text is sent to the player through
     * ControllerActivity.sendText. The activity fills the field through setInputText when the
     * player reports its current text.
     */
    public static class KeyboardFragment extends android.support.v4.app.DialogFragment implements TextView.OnEditorActionListener, EditTextBackEvent.OnImeBackListener {
        private EditTextBackEvent input;

        public static KeyboardFragment newInstance() {
            return new KeyboardFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Dialog without title
            setStyle(STYLE_NO_TITLE, android.R.style.Theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.keyboard, container);
            input = (EditTextBackEvent)rootView.findViewById(R.id.keyboard_text);
            input.setOnEditorActionListener(this);
            input.setOnImeBackListener(this);
            // Forces the soft keyboard up whenever the field gains focus, including the
            // requestFocus calls below and in onResume.
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setKeyboardVisible(true);
                    }
                }
            });

            // ADJUST_RESIZE shrinks the dialog window so the input field stays above the soft
            // keyboard.
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            input.requestFocus();

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Focus is requested again on resume so the focus listener shows the keyboard after
            // the dialog comes back from the background.
            input.requestFocus();
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // IME_NULL is the action id reported when a hardware enter key is pressed, so both the
            // keyboard's done action and enter send the text.
            if (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_NULL) {
                // Return input text to activity
                if (getActivity() != null) {
                    ((ControllerActivity) getActivity()).sendText(v.getText().toString());
                }
                // The keyboard is hidden before dismiss because hideSoftInputFromWindow needs the
                // field's window token, which belongs to the dialog window that is still attached
                // at this point.
                setKeyboardVisible(false);

                dismiss();
                handled = true;
            }
            return handled;
        }

        @Override
        public void onImeBack(EditTextBackEvent ctrl, String text) {
            // Back on the soft keyboard closes the dialog without sending anything to the player.
            dismiss();
        }

        /**
         * Called from the TextEvent handler once the player answers requestText. It assumes
         * onCreateView has already run, since input is null before that.
         */
        public void setInputText(String text) {
            input.setText(text);
        }

        /**
         * Showing combines a forced toggle with showSoftInputFromInputMethod. Hiding uses the
         * field's window token, so it has no effect once the view is detached.
         */
        private void setKeyboardVisible(boolean visible) {
            InputMethodManager inputMethodManager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (visible) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                inputMethodManager.showSoftInputFromInputMethod(input.getWindowToken(), InputMethodManager.SHOW_FORCED);
            } else {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }
    }

    /**
     * Pager adapter over a fixed array of pre-inflated views. Each view object is its own page
     * key, which is why isViewFromObject compares identity. It saves and restores no state.
     */
    private class PageAdapter extends ViewPagerAdapter {
        // Views returned when instantiate item is called
        View[] views;

        @Override
        public int getPageCount() {
            // A null array, before setViews is called, counts as zero pages.
            return (views != null) ? views.length : 0;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the view itself, so destroying a page only detaches it. The same
            // view is attached again on the next instantiateItem.
            container.removeView((View) object);
        }
        @Override
        public void finishUpdate(ViewGroup container) {}

        // Create view, order them by index and return page
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inserts the page view into the container so that children stay sorted by their
            // Integer tag in descending order, then returns the view as the page key.
            boolean result = false;
            // Add view with tag. A tag has a position.

            View view = views[position];
            // A view can have only one parent. After notifyDataSetChanged the old attachment may
            // still exist, and adding the view again without detaching it would throw.
            ViewGroup parent = (ViewGroup)view.getParent();
            if (parent != null) {
                // Disconnect from parent
                parent.removeView(view);
            }

            // The tag is this page's position and is what the ordering loop below compares
            // against.
            view.setTag(position);

            // Iterate through views
            int childCount = container.getChildCount();
            // Example: children tagged [2, 0], inserting position 1. Child 0 has tag 2, and 1 > 2
            // is false. Child 1 has tag 0, and 1 > 0 is true, so the view goes in at index 1,
            // giving [2, 1, 0]. Children whose tag is not an Integer are passed over.
            for (int childViewIndex = 0; childViewIndex < childCount; childViewIndex++) {
                View child = container.getChildAt(childViewIndex);

                try {
                    int currentPosition = (Integer) child.getTag();

                    // If the position of the view being listed is smaller than the current position
                    if (position > currentPosition) {
                        container.addView(view, childViewIndex );
                        result = true;
                        break;
                    }
                } catch (ClassCastException e) {}
            }

            // No child had a smaller tag, so this page has the lowest position present and belongs
            // last.
            if (!result) {  // Adds the view to the end
                container.addView(view);
            }

            return view;
        }

        /**
         * POSITION_NONE makes the pager drop and re-instantiate every page after each
         * notifyDataSetChanged. That is how a new views array from setViews replaces the old
         * pages.
         */
        @Override
        public int getItemPosition(Object object) {
            // Position none, forces pages to be recreated
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {}

        /**
         * Replacing the array and notifying at once keeps getPageCount and instantiateItem
         * consistent with the pager's view of the data.
         */
        public void setViews(View[] views) {
            this.views = views;
            notifyDataSetChanged();
        }
    }

    private Repository settings;
    private boolean gestureNavigation;
    private boolean musicLayout;
    private boolean hapticFeedback;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private LinearLayout statusDrawer;
    private RetainFragment retainFragment;
    /**
     * The current remote controller, or null when no configuration was given or none was created
     * yet. Every command helper checks it for null before use.
     */
    private Player playerController;

    /**
     * Identifies which player to create and connect to. It comes from the launching intent and is
     * not written to the saved state.
     */
    private MediaLocation playerConfiguration;
    /**
     * Artwork path shown in the music layout. It is cleared by StartEvent id 10, and loadImage
     * then only blanks the image.
     */
    private String imagePath;
    /**
     * Media addresses to start playing, with mediaUrlIndex selecting the one expected to be
     * playing. Null means the screen was opened as a plain remote.
     */
    private ArrayList<String> mediaUrls;
    private int mediaUrlIndex;

    /**
     * True while a requested playback start is still pending. syncPlayerState reads it after
     * connect, and the PLAYBACK_STATE reply or startPlayback clears it so the start happens at
     * most once.
     */
    private final AtomicBoolean startingPlayback = new AtomicBoolean(false);
    /**
     * Set while a connect attempt is in flight so repeated connectToPlayer calls do nothing. It is
     * cleared when the player is already connected, on a CONNECT reply, or by StopEvent id 9 when
     * no reconnect is made.
     */
    private final AtomicBoolean connectingToPlayer = new AtomicBoolean(false);

    private ViewGroup rootView;
    private AdView adView;
    private FrameLayout adLayout;

    // View with contents and controller buttons
    private ViewPager viewPager;
    // Page indicator
    private ViewPagerIndicator pageIndicator;

    private TouchPadView touchPad;

    // Music player
    private ImageView backgroundImage;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView playbackStateLabel;

    private TextView durationLabel;
    private TextView positionLabel;
    private ScrollingTextView titleLabel;

    private SeekBar seekBar;
    /**
     * True while the user drags the seek bar. Status updates then leave the position labels and
     * seek bar alone so they do not jump under the finger.
     */
    private boolean seeking = false;

    // Status drawer
    private TextView playbackUrlText;
    private TextView stateText;
    private TextView durationText;
    private TextView positionText;
    private TextView volumeText;
    private TextView muteText;
    private Spinner audioTrackSpinner;
    /**
     * Last audio track index set either by the player's status or by the user. The spinner
     * listener compares against it to tell user picks from programmatic selection.
     */
    private int audioTrackIndex = 0;
    private Spinner subtitleSpinner;
    /**
     * Spinner positions are one more than the player's subtitle track numbers, because entry 0 is
     * the OFF item.
     */
    private int subtitleIndex = 0; // 0 = OFF

    /**
     * Order matters here: the configuration and state flags are read first, the retained
     * controller is recovered, and only then is the layout built, because setupView reads
     * musicLayout and gestureNavigation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playerConfiguration = getIntent().getParcelableExtra("args_player_configuration");
        settings = Repository.getInstance();

        // Restore states
        if (savedInstanceState != null) {
            // A restored instance keeps its pending-start and connecting flags, so a rotation in
            // the middle of a start does not start playback a second time.
            startingPlayback.set(savedInstanceState.getBoolean("state_starting_playback"));
            connectingToPlayer.set(savedInstanceState.getBoolean("state_connecting_to_player"));
            imagePath = savedInstanceState.getString("state_image_path");
            mediaUrls = savedInstanceState.getStringArrayList("state_media_urls");
            mediaUrlIndex = savedInstanceState.getInt("state_media_url_index", 0);
        } else {
            Intent intent = getIntent();
            imagePath = intent.getStringExtra("args_image_path");
            mediaUrls = intent.getStringArrayListExtra("args_media_urls");
            mediaUrlIndex = intent.getIntExtra("args_media_url_index", 0);
            // On a fresh launch a playback start is pending only when the intent carried a media
            // list.
            startingPlayback.set(mediaUrls != null);
        }

        gestureNavigation = settings.getPreferenceBoolean("repository_gesture_navigation", false);
        musicLayout = settings.getPreferenceBoolean("repository_music_layout", false);

        // Retrieve existing instance
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the retained fragment still holds the connected Player, so
        // it is reused instead of being created and connected again.
        retainFragment = (RetainFragment) fragmentManager.findFragmentByTag("RetainDataFragment");
        if (retainFragment != null) {
            playerController = retainFragment.getController();
        } else {
            // Add the fragment
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, "RetainDataFragment").commit();
            // On a fresh start playerController is still null here. The real controller is stored
            // later in onDestroy.
            retainFragment.setController(playerController);
        }


        // Set wake lock flag
        if (settings.getPreferenceBoolean("repository_remote_control_wake_lock", true)) {
            // The flag is set or cleared explicitly because the window may keep flags from an
            // earlier instance of the screen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        hapticFeedback = settings.getPreferenceBoolean("repository_haptic_feedback", false);

        // Setup some views
        setupView();
    }

    /**
     * Maps the stored orientation preference onto an ActivityInfo constant. Any mode not listed
     * falls back to UNSPECIFIED, leaving the choice to the system.
     */
    private void applyOrientation(Repository.OrientationMode mode) {
        int orientation;

        switch (mode) {
            case PORTRAIT:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;

            case LANDSCAPE:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;

            case SENSOR:
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;

            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }

        setRequestedOrientation(orientation);
    }

    /**
     * Builds, or rebuilds, the whole content view. It runs from onCreate, after returning from
     * settings, and on a layout toggle. Old listeners and view references are dropped first so
     * nothing keeps pointing at views from the replaced layout.
     */
    private void setupView() {
        // Apply orientation
        applyOrientation(settings.getPreferenceEnum("repository_remote_control_orientation", Repository.OrientationMode.class, Repository.defaultOrientationMode));

        // Unhook listeners
        if (seekBar != null) {
            // The old seek bar's listener captures this activity. Removing it stops callbacks from
            // a view that is about to be replaced.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar = null;
        }
        backgroundImage = null;

        if (touchPad != null) {
            touchPad.setOnTouchPadListener(null);
        }
        touchPad = null;
        adLayout = null;

        // Load main layout
        viewPager = null;
        pageIndicator = null;
        // setContentView replaces every view, so all references found in setupDrawer and below are
        // looked up again from the new tree.
        setContentView(R.layout.controller);

        rootView = (ViewGroup) findViewById(R.id.drawer_layout);

        // Set background
        applyBackground();

        // Load music or page layout
        final ViewStub stub = (ViewStub) rootView.findViewById(R.id.stub);
        // The music layout has no pager, page indicator or touch pad. Those fields stay null, and
        // savePage, restorePage and onResume check for that.
        if (musicLayout) {
            stub.setLayoutResource(R.layout.controller_music);
            stub.inflate();


            backgroundImage = (ImageView)rootView.findViewById(R.id.controller_image);

            pauseButton = (ImageButton) rootView.findViewById(R.id.button_pause);
            playButton = (ImageButton) rootView.findViewById(R.id.button_play);

            playbackStateLabel = (TextView) rootView.findViewById(R.id.label_playback_state);

            durationLabel = (TextView) rootView.findViewById(R.id.seekbar_duration);
            positionLabel = (TextView) rootView.findViewById(R.id.seekbar_position);

            titleLabel = (ScrollingTextView) rootView.findViewById(R.id.label_playing);
            titleLabel.setTextScroll(settings.getPreferenceBoolean("repository_title_scroll", true));

            seekBar = (SeekBar) rootView.findViewById(R.id.seekbar_playback_position);
            // Dragging updates the position text live. The seek command is sent once, on release,
            // rather than for every progress change.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress and max are in the same unit as the player's position and duration,
                    // because setMax receives getDuration in the status handler.
                    updateProgress(progress, seekBar.getMax());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;

                    if (playerController != null) {
                        // The value sent is the bar's progress, which is in the player's position
                        // unit.
                        playerController.seek(seekBar.getProgress());
                    }
                }
            });
        } else { // Load view pager layout
            stub.setLayoutResource(R.layout.controller_pages);
            stub.inflate();

            viewPager = (ViewPager)rootView.findViewById(R.id.view_pager);

            // Set orientation: 0 = horizontal, 1 = vertical
            boolean horizontalSlide = settings.getPreferenceEnum("repository_remote_control_slide_direction", Repository.SlideAxis.class, Repository.defaultSlideAxis) == Repository.SlideAxis.HORIZONTAL;
            // The pager takes 0 for horizontal and 1 for vertical, and the page transformer
            // receives the same axis so its zoom and fade follow the slide direction.
            viewPager.setOrientation(horizontalSlide ? 0 : 1);
            viewPager.setPageTransformer(false, new ZoomFadePageTransformer(horizontalSlide ? 0 : 1));

            pageIndicator = (ViewPagerIndicator)rootView.findViewById(R.id.view_pagertitle);

            // Must run before setupAds, because it is where adLayout is found inside the inflated
            // pages.
            setupTouchPadPages();

            pageIndicator.setVisible(settings.getPreferenceBoolean("repository_page_indicator", true));
            pageIndicator.setDuration(settings.getPreferenceInt("repository_page_indicator_duration", 3000));

            viewPager.setOnPageChangeListener(this);

            // goToPage runs after the listener is attached so the page indicator is told which
            // page is current.
            goToPage(settings.getPreferenceInt("repository_last_page", 0));
        }
        // The drawers are wired after the stub is inflated so the status views and navigation menu
        // belong to the final layout. Ads come last because they may be placed inside a page found
        // above.
        setupDrawer();
        setupAds();
    }

    /**
     * Inflates every page layout named in a resource array, keeping the first touch pad and the
     * first ad container found, and hands the views to a new PageAdapter. It is called again from
     * onResume when the gesture setting changes, swapping between the two page sets.
     */
    private void setupTouchPadPages() {
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Remove old reference to the listener
        if (touchPad != null) {
            // Remove self
            touchPad.setOnTouchPadListener(null);
        }
        touchPad = null;

        // Load pages containing the layouts
        final TypedArray pages = getResources().obtainTypedArray(gestureNavigation ? R.array.controller_with_touchpad_pages : R.array.controller_pages);

        // Layouts inflated
        final View[] inflated = new View[pages.length()];

        // Pages are inflated with the pager as parent for layout parameters but not attached. The
        // adapter attaches them on demand.
        for (int index = 0; index < inflated.length; index++) {
            // Inflate layout
            View page = inflater.inflate(pages.getResourceId(index, 0), viewPager, false);
            // The resource id lookup falls back to 0 when an entry is not a resource, and
            // inflating id 0 would fail. The arrays are expected to hold only layout references.
            inflated[index] = page;

            // Try to get reference to pad
            if (touchPad == null) {
                // Only the first page holding a touch pad is used. It is reset to null above so a
                // rebuild without gestures leaves no touch pad.
                touchPad = (TouchPadView) page.findViewById(R.id.view_touchpad);
            }

            // Try to get reference to ad layout
            if (adLayout == null) {
                // adLayout is not reset in this method, so a rebuild from onResume keeps the
                // container found by the earlier inflation.
                adLayout = (FrameLayout) page.findViewById(R.id.layout_ad);
            }
        }

        // Provide inflated views to adapter
        final PageAdapter adapter = new PageAdapter();
        // setViews also calls notifyDataSetChanged, which is harmless before the adapter is
        // attached to the pager.
        adapter.setViews(inflated);

        // Recycle pages array
        pages.recycle();

        // Apply page adapter
        viewPager.setAdapter(adapter);

        // Set page indicator pages
        pageIndicator.setPages(adapter.getPageCount());
        // The indicator needs the page count before it is told the current page, so it can draw
        // the right number of marks.
        pageIndicator.onPageSelected(viewPager.getCurrentItem());

        // Apply touch pad listener
        if (touchPad != null) {
            // Sensitivity defaults to 65 when the preference has never been set, the same default
            // used in onResume.
            touchPad.setSensitivity(settings.getPreferenceInt("repository_gesture_sensitivity", 65));
            touchPad.setOnTouchPadListener(this);
        }
    }

    /**
     * Image loading is resumed only on Wi-Fi. On other networks the loader stays as it was, and
     * artwork requests wait or are not served.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Activates image loader
        if (DMCApplication.isWifiConnected()) {
            ImageThreadLoader.getInstance().resume();
        }
    }

    /**
     * The settings screen can change the gesture preference while this activity is paused, so
     * onResume compares it with the cached value and rebuilds the pages only on a change.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restore last page
        restorePage();

        // Reconfigure touch panel
        if (!musicLayout) {
            // Only the pages layout has a touch pad, so the music layout skips the gesture
            // setting.
            boolean newNavigationGesture = settings.getPreferenceBoolean("repository_gesture_navigation", false);
            if (gestureNavigation != newNavigationGesture) {
                gestureNavigation = newNavigationGesture;
                setupTouchPadPages();
            }

            if (gestureNavigation && touchPad != null) {
                touchPad.setSensitivity(settings.getPreferenceInt("repository_gesture_sensitivity", 65));
            }
        }

        // Resume ad
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Runs after the activity is fully resumed. Registering with registerSticky also delivers any
     * sticky event posted while the activity was not registered, such as a command result that
     * arrived during a rotation.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();

        // Registered first: a TEST player reports CONNECT at once, inside connect.
        EventBus.getDefault().registerSticky(this);

        // Connect to player
        connectToPlayer();

        // The delay lets the layout settle before the first-run drawer hints open. The event goes
        // through the bus so it is handled in onEventMainThread.
        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new DrawerShownEvent());
            }
        }, 1000);
    }

    /**
     * The controller is handed to the retained fragment on every destroy, so the next instance
     * after a configuration change picks up the same Player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroy ad view
        if (adView != null) {
            adView.destroy();
        }

        // Retain player controller
        retainFragment.setController(playerController);
    }

    /**
     * Unregistering here as well as in onPause means no bus events reach an activity whose state
     * has already been saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Unregister listener
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Save current page
        if (viewPager != null) {
            // The current page is stored in preferences, not in the bundle, so it also survives
            // leaving the screen completely.
            settings.setPreferenceInt("repository_last_page", viewPager.getCurrentItem());
        }

        outState.putString("state_image_path", imagePath);
        outState.putStringArrayList("state_media_urls", mediaUrls);
        outState.putInt("state_media_url_index", mediaUrlIndex);
        // Saving the flags lets a recreated activity know whether a start or a connect was pending
        // before the restart.
        outState.putBoolean("state_starting_playback", startingPlayback.get());
        outState.putBoolean("state_connecting_to_player", connectingToPlayer.get());

        super.onSaveInstanceState(outState);
    }

    /**
     * Disconnects on every pause, so each onPostResume has to connect again through
     * connectToPlayer.
     */
    @Override
    public void onPause() {
        if (playerController != null) {
            // Disconnect from player
            playerController.disconnect();
        }

        // Pause ad
        if (adView != null) {
            adView.pause();
        }

        // Unregister listener
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // The same last-page preference is restored in onResume through restorePage.
        savePage();

        super.onPause();
    }

    /**
     * Pairs with onStart. The loader is paused unconditionally even when it was not resumed.
     */
    @Override
    public void onStop() {
        // Deactivates image loader
        ImageThreadLoader.getInstance().pause();

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back closes any drawer isDrawerOpen reports on before leaving the activity.
        if (drawerLayout.isDrawerOpen(navigationView) || drawerLayout.isDrawerOpen(statusDrawer)) {
            // Close drawer
            drawerLayout.closeDrawers();
        } else {
            // Do normal back
            super.onBackPressed();
        }
    }

    /**
     * Request code 1 is the settings screen, started from the navigation drawer. The other codes
     * are the two background image pickers started from the ProgressEvent handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1: // Settings
                // Refresh for new settings, change touch layout
                hapticFeedback = settings.getPreferenceBoolean("repository_haptic_feedback", false);
                // Rebuilding the view picks up layout, orientation, slide direction and ad
                // preferences. updateDrawerState then restarts or stops polling for the new
                // layout.
                setupView();
                updateDrawerState();
                break;

            default:
                // A cancelled picker returns no data, so the picked image is loaded only for
                // RESULT_OK.
                if (resultCode == RESULT_OK) {
                    switch (requestCode) {
                        case BACKGROUND_IMAGE_PORTRAIT:
                            // Set custom background
                            loadBackground(data.getData(), "background_custom_portrait");
                            break;

                        case BACKGROUND_IMAGE_LANDSCAPE:
                            // Set custom background
                            loadBackground(data.getData(), "background_custom_landscape");
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Volume and mute keys are consumed here and sent to the remote player instead of changing the
     * phone's own volume. Every other key except menu goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Tracking the menu key is what lets the system report a long press to onKeyLongPress
            // and lets onKeyUp check isTracking.
            event.startTracking();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // This always asks for mute on. The key does not toggle mute.
            mute();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUp();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDown();
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * A long press on menu opens the text input dialog instead of the options menu.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showKeyboard(true);
        } else {
            return super.onKeyLongPress(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu opens on release only for a tracked press that was not canceled, so a long
        // press already handled above does not also open the menu.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isTracking() && !event.isCanceled()) {
            openOptionsMenu();

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Blanks the artwork view and, when a path and an open memory cache are available, queues a
     * fresh load. It does nothing in the pages layout, where backgroundImage is null.
     */
    private void loadImage() {
        // Loads image path
        if (backgroundImage != null) {
            // Clear image
            backgroundImage.post(new Runnable() {
                @Override
                public void run() {
                    backgroundImage.setImageBitmap(null);
                }
            });

            // Show thumbnail
            if (ImageCache.getInstance().isMemoryCacheOpen() && !Utils.isEmpty(imagePath)) {
                // Artwork is loaded only when the memory cache is open and a path exists.
                // Otherwise the view simply stays blank after the clear above.
                final ImageRequest request = new ImageRequest(imagePath, backgroundImage);
                // The tag records which path this view now expects. The ArtworkEvent handler
                // compares it with the request key before showing a bitmap.
                backgroundImage.setTag(imagePath);

                // Load on a new pool
                ImageThreadLoader loader = ImageThreadLoader.getInstance();
                // LoadOptions is an inner class of the loader, so it is created through the loader
                // instance.
                loader.loadInNewPool(loader.new LoadOptions(request));
            }
        }
    }

    /**
     * Requires a non-null playerController. Every caller reaches it only after a connect reply, a
     * playback state reply or StopEvent id 10, so it relies on the controller already existing.
     */
    private void startPlayback() {
        // Prevent attempts
        startingPlayback.set(false);

        // Start to play back
        playerController.play(mediaUrls, mediaUrlIndex);

        // Load artwork
        loadImage();
    }

    /**
     * At most one keyboard dialog exists, found by its tag. Opening it also asks the player for
     * its current text, which returns through a GET_TEXT ViewEvent and a TextEvent to fill the
     * field.
     */
    private void showKeyboard(boolean show) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment keyboardFragment = fragmentManager.findFragmentByTag("KeyboardFragment");

        if (show) {
            // A second request while the dialog is showing is ignored and no second text request
            // is sent.
            if (keyboardFragment == null) {
                KeyboardFragment fragment = KeyboardFragment.newInstance();
                fragment.show(getSupportFragmentManager(), "KeyboardFragment");

                if (playerController != null) {
                    playerController.requestText();
                }
            }
        } else {
            // commitAllowingStateLoss lets the removal go through even when it happens after the
            // activity state has been saved.
            if (keyboardFragment != null) {
                // Kill fragment
                fragmentManager.beginTransaction().remove(keyboardFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Called by KeyboardFragment when the user confirms input. With no controller the text is
     * dropped.
     */
    public void sendText(String text) {
        if (playerController != null) {
            playerController.setText(text);
        }
    }

    /**
     * The pager callbacks are only forwarded to the indicator. pageIndicator is non-null whenever
     * the pager exists, because both belong to the pages layout.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        pageIndicator.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        pageIndicator.onPageSelected(position);
    }

    /**
     * Makes sure a Player matching playerConfiguration exists and is connected. A connect started
     * here finishes asynchronously, and the CONNECT reply in onEvent(ViewEvent) clears
     * connectingToPlayer and continues with syncPlayerState.
     */
    private void connectToPlayer() {
        if (connectingToPlayer.get()) {
            // Skip when connecting
            return;
        }
        connectingToPlayer.set(true);

        // Create a new playerController if not same
        if (playerController == null || !PlayerFactory.matches(playerConfiguration, playerController)) {
            // An existing controller for a different configuration is disconnected before it is
            // replaced, so the old connection is not left open.
            if (playerController != null && playerController.isConnected()) {
                playerController.disconnect();
            }

            if (playerConfiguration != null) {
                // With no configuration, a mismatching old controller is kept as it is. The code
                // below then connects that controller.
                playerController = PlayerFactory.create(playerConfiguration.getType(), playerConfiguration.getPath());
            }
        }

        if (playerController != null) {
            if (!playerController.isConnected()) {
                // The boolean passed is the same condition updateDrawerState uses to start
                // polling: music layout shown or status drawer open.
                playerController.connect(musicLayout || drawerLayout.isDrawerOpen(statusDrawer));
            } else {
                // Already connected, for example after a rotation with the retained controller, so
                // only polling is adjusted and no CONNECT reply will come to clear the flag.
                updateDrawerState();

                connectingToPlayer.set(false);
            }
        } else {
            // No controller could be made, so the flag is released here or later attempts would be
            // skipped forever.
            connectingToPlayer.set(false);
        }
    }

    private void volumeUp() {
        if (playerController != null) {
            playerController.volumeUp();
        }
    }

    private void volumeDown() {
        if (playerController != null) {
            playerController.volumeDown();
        }
    }

    private void mute() {
        if (playerController != null) {
            playerController.setMute(true);
        }
    }

    private void selectAudioTrack(int position) {
        if (playerController != null) {
            playerController.setAudioTrack(position);
        }
    }

    /**
     * Spinner position 0 is the OFF entry. Example: position 0 sends -1 for off, and position 3
     * sends track 2.
     */
    private void selectSubtitleTrack(int position) {
        if (playerController != null) {
            playerController.setSubtitleTrack(position - 1); // OFF = -1
        }
    }

    /**
     * Copying the picked image into the cache happens on a plain background thread. The result
     * comes back through the bus, so applyBackground and the snackbar run on the main thread.
     */
    private void loadBackground(final Uri selectedImageUri, final String fileName) {
        new Thread() {
            public void run() {
                if (Repository.getInstance().cacheCustomBackground(selectedImageUri, fileName)) {
                    EventBus.getDefault().post(new PlaceholderEvent()); // Update background event
                } else {
                    // Notify that load failed
                    EventBus.getDefault().post(new SnackbarMessage(R.string.message_background_load_failed));
                }
            }
        }.start();
    }

    /**
     * Maps the clicked button's id to a remote key. An id not in the table leaves key null, and
     * the click gives neither haptic feedback nor a command.
     */
    @Override
    public void onClick(View v) {
        // Get player command key
        Player.RemoteKey key = null;
        switch (v.getId()) {
            case R.id.button_next:
                key = Player.RemoteKey.NEXT;
                break;

            case R.id.button_prev:
                key = Player.RemoteKey.PREV;
                break;

            case R.id.button_forward:
                key = Player.RemoteKey.FORWARD;
                break;

            case R.id.button_rewind:
                key = Player.RemoteKey.REWIND;
                break;

            case R.id.button_play:
                key = Player.RemoteKey.PLAY;
                break;

            case R.id.button_pause:
                key = Player.RemoteKey.PAUSE;
                break;

            case R.id.button_stop:
                key = Player.RemoteKey.STOP;
                break;

            case R.id.button_slow:
                key = Player.RemoteKey.SLOW;
                break;

            case R.id.button_url:
                key = Player.RemoteKey.URL;
                break;

            case R.id.button_vplus:
                key = Player.RemoteKey.VPLUS;
                break;

            case R.id.button_vminus:
                key = Player.RemoteKey.VMINUS;
                break;

            case R.id.button_pplus:
                key = Player.RemoteKey.PPLUS;
                break;

            case R.id.button_pminus:
                key = Player.RemoteKey.PMINUS;
                break;

            case R.id.button_mode:
                key = Player.RemoteKey.MODE;
                break;

            case R.id.button_power:
                key = Player.RemoteKey.POWER;
                break;

            case R.id.button_repeat:
                key = Player.RemoteKey.REPEAT;
                break;

            case R.id.button_shuffle:
                key = Player.RemoteKey.SHUFFLE;
                break;

            case R.id.button_subtitle:
                key = Player.RemoteKey.SUBTITLE;
                break;

            case R.id.button_audio:
                key = Player.RemoteKey.AUDIO;
                break;

            case R.id.button_mute:
                key = Player.RemoteKey.MUTE;
                break;

            case R.id.button_angle:
                key = Player.RemoteKey.ANGLE;
                break;

            case R.id.button_zoom:
                key = Player.RemoteKey.ZOOM;
                break;

            case R.id.button_1:
                key = Player.RemoteKey.KEY1;
                break;

            case R.id.button_2:
                key = Player.RemoteKey.KEY2;
                break;

            case R.id.button_3:
                key = Player.RemoteKey.KEY3;
                break;

            case R.id.button_4:
                key = Player.RemoteKey.KEY4;
                break;

            case R.id.button_5:
                key = Player.RemoteKey.KEY5;
                break;

            case R.id.button_6:
                key = Player.RemoteKey.KEY6;
                break;

            case R.id.button_7:
                key = Player.RemoteKey.KEY7;
                break;

            case R.id.button_8:
                key = Player.RemoteKey.KEY8;
                break;

            case R.id.button_9:
                key = Player.RemoteKey.KEY9;
                break;

            case R.id.button_0:
                key = Player.RemoteKey.KEY0;
                break;

            case R.id.button_a:
                key = Player.RemoteKey.A;
                break;

            case R.id.button_b:
                key = Player.RemoteKey.B;
                break;

            case R.id.button_c:
                key = Player.RemoteKey.C;
                break;

            case R.id.button_d:
                key = Player.RemoteKey.D;
                break;

            case R.id.button_record:
                key = Player.RemoteKey.RECORD;
                break;

            case R.id.button_search:
                key = Player.RemoteKey.SEARCH;
                break;

            case R.id.button_clear:
                key = Player.RemoteKey.CLEAR;
                break;

            case R.id.button_setup:
                key = Player.RemoteKey.SETUP;
                break;

            case R.id.button_topmenu:
                key = Player.RemoteKey.TOPMENU;
                break;

            case R.id.button_popupmenu:
                key = Player.RemoteKey.POPUPMENU;
                break;

            case R.id.button_eject:
                key = Player.RemoteKey.EJECT;
                break;

            case R.id.button_return:
                key = Player.RemoteKey.RETURN;
                break;

            case R.id.button_info:
                key = Player.RemoteKey.INFO;
                break;

            case R.id.button_up:
                key = Player.RemoteKey.UP;
                break;

            case R.id.button_down:
                key = Player.RemoteKey.DOWN;
                break;

            case R.id.button_left:
                key = Player.RemoteKey.LEFT;
                break;

            case R.id.button_right:
                key = Player.RemoteKey.RIGHT;
                break;

            case R.id.button_select:
                key = Player.RemoteKey.SELECT;
                break;

            case R.id.button_enter:
                key = Player.RemoteKey.ENTER;
                break;
        }

        // Feedback is given before the command is sent, so the user feels the press even when no
        // controller is connected.
        if (key != null) {
            performHaptic(v);
            sendKey(key);
        }
    }

    /**
     * Posted after a custom background is cached or reset. It reloads the background for the
     * current orientation.
     */
    public void onEventMainThread(PlaceholderEvent event) {
        applyBackground(); // Update background
    }

    /**
     * Handles StopEvent ids 9 and 10. Id 9 retries the connection if the controller exists and is
     * disconnected, and otherwise ends the connect attempt. Id 10 starts the pending playback.
     */
    public void onEventMainThread(StopEvent event) {
        switch (event.getId()) {
            case 9:
                if (playerController != null) {
                    // While reconnecting, connectingToPlayer stays true because the break skips
                    // the reset below. The next CONNECT reply clears it.
                    if (!playerController.isConnected()) {
                        playerController.connect(musicLayout); // Connect again
                        break;
                    }
                }

                // Reached with no controller or one that is already connected, so nothing is in
                // flight and new connect attempts must be allowed.
                connectingToPlayer.set(false);
                break;

            // Id 10 starts playback even though the player reported something else playing. The
            // mismatch check in onEvent(ViewEvent) posts dialog 10.
            case 10:
                startPlayback();
                break;
        }
    }
    /**
     * Ids 9 and 11 both close the screen. These are the same ids as the connect-retry dialog and
     * the missing-functionality dialog posted from this class. Id 10 drops the artwork path.
     */
    public void onEventMainThread(StartEvent event) {
        switch (event.getId()) {
            case 9:
                finish();
                break;

            // With imagePath null, loadImage only clears the shown artwork and starts no new load.
            case 10:
                imagePath = null;
                loadImage(); // reloads image
                break;

            case 11:
                finish();
                break;
        }
    }

    /**
     * Runs on the posting thread. Id 12 carries a choice for the background: 0 picks a portrait
     * image, 1 picks a landscape image, 2 removes both custom images.
     */
    public void onEvent(ProgressEvent event) {
        switch (event.getId()) {
            case 12:
                // Cases 0 and 1 differ only in request code, and onActivityResult uses that code
                // to choose which cache file receives the picked image.
                switch (event.getProgress()) {
                    case 0: // Pick a portrait image
                        // Pick background image
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");

                        startActivityForResult(intent, BACKGROUND_IMAGE_PORTRAIT);
                        break;

                    case 1: // Pick a landscape image
                        // Pick background image
                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");

                        startActivityForResult(intent, BACKGROUND_IMAGE_LANDSCAPE);
                        break;

                    // Both orientations are reset together, so applyBackground falls back to the
                    // default images for either orientation.
                    case 2: // Reset background
                        settings.removeCachedFile("background_custom_landscape");
                        settings.removeCachedFile("background_custom_portrait");

                        // The update goes through the bus so applyBackground runs on the main
                        // thread.
                        EventBus.getDefault().post(new PlaceholderEvent()); // Update background event
                        break;
                }
                break;
        }
    }

    /**
     * Shows the dialog for the event's numeric id. This is where the retry dialog (9), title
     * mismatch dialog (10), unsupported player dialog (11) and background dialog (12) posted in
     * this class are displayed.
     */
    public void onEventMainThread(IdBundleEvent event) {
        AppDialogFragment.showDialog(getSupportFragmentManager(), event.getId(), event.getExtras());
    }

    public void onEventMainThread(DialogEvent event) {
        AppDialogFragment.showMessageDialog(getSupportFragmentManager(), event.getTitle(), event.getMessage(), event.getExtras());
    }

    /**
     * The duration enum maps to Snackbar lengths: SHORT to LENGTH_SHORT, anything else to
     * LENGTH_LONG.
     */
    public void onEventMainThread(SnackbarMessage event) {
        Snackbar.make(findViewById(android.R.id.content), event.getText(), (event.getDuration() == SnackbarMessage.Duration.SHORT) ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG)
                .setAction(event.getActionText(), event.getListener())
                .show();
    }

    /**
     * Hints for first-time users. The navigation drawer opens until it has once been closed. After
     * that the status drawer opens, if a controller exists, until it has once been closed. Closing
     * a drawer posts this event again, so the hints chain one after the other.
     */
    public void onEventMainThread(ControllerActivity.DrawerShownEvent event) {
        if (!settings.getPreferenceBoolean("repository_controller_navigation_drawer_shown", false)) {
            drawerLayout.openDrawer(navigationView);
        } else {
            // Show status drawer
            if (playerController != null && !settings.getPreferenceBoolean("repository_controller_status_drawer_shown", false)) {
                // Opening the status drawer fires onDrawerOpened, which starts polling in the
                // pages layout.
                drawerLayout.openDrawer(statusDrawer);
            }
        }
    }

    /**
     * Receives every command result from the player. It runs on the posting thread, and most
     * outcomes are passed on as further bus events whose handlers run on the main thread.
     */
    public void onEvent(ViewEvent event) {
        // The result was delivered as a sticky event. Removing it stops the same result from being
        // replayed on the next registerSticky in onPostResume.
        EventBus.getDefault().removeStickyEvent(event);

        // Get remote control result
        RemoteCommand command = event.getCommand();
        RemoteCommand.Status status = command.getStatus();
        // Extended logging prints action, status and, when present, state and text, for example
        // "OnCommandExecuted: CONNECT -> OK".
        if (Logger.isExtendedLogging()) {
            StringBuilder builder = new StringBuilder();

            builder.append("OnCommandExecuted: ").append(command.getAction()).append(" -> ").append(status);
            if (command.getState() != null) {
                builder.append(", ").append(command.getState());
            }
            if (command.getText() != null) {
                builder.append(", ").append(command.getText());
            }
            Log.d("ControllerAct", builder.toString());
        }

        RemoteCommand.Action action = command.getAction();

        // Timeout and failure are handled the same way, and for such results none of the action
        // branches below run.
        final boolean networkErrorOccurred = status == RemoteCommand.Status.TIMEOUT || status == RemoteCommand.Status.FAILED;
        // Handle network error
        if (networkErrorOccurred) {
            // A failed connect offers a retry dialog with the error text. A failed later command
            // only shows an error message.
            if (action == RemoteCommand.Action.CONNECT) {
                // Show retry dialog
                Bundle data = new Bundle();
                data.putCharSequence("args_data", command.getText());
                EventBus.getDefault().post(new IdBundleEvent(9, data));
            } else {
                // Show error dialog
                EventBus.getDefault().post(new DialogEvent(getString(R.string.dialog_title_error), command.getText(), null));
            }
        } else if (action == RemoteCommand.Action.PLAYBACK_STATE) {
            // Do not attempt
            startingPlayback.set(false);

            // Check status
            if (status == RemoteCommand.Status.PLAYING) {
                // Get media url index
                if (mediaUrls != null && mediaUrls.size() > 0) {
                    // Example: mediaUrls ["a", "b"] with mediaUrlIndex 1 expects "b". If the
                    // player's title is "a", dialog 10 is shown. The index is assumed to be inside
                    // the list.
                    PlaybackState state = playerController.getState();

                    String expectedUrl = mediaUrls.get(mediaUrlIndex);
                    String playingUrl = state.getTitle();

                    // Check if expected title does not match
                    if (!expectedUrl.equals(playingUrl)) {
                        // Something other than the requested media is playing, so the user is
                        // asked instead of playback being replaced at once.
                        EventBus.getDefault().post(new IdBundleEvent(10, null));
                    }
                }
            } else if (status == RemoteCommand.Status.OK) {
                // Continue playing if not playing currently
                startPlayback();
            }
        } else if (action == RemoteCommand.Action.GET_TEXT) {
            // Add event for text
            EventBus.getDefault().post(new TextEvent(command.getResultText().toString()));
        } else if (action == RemoteCommand.Action.CONNECT) {
            // Dismiss dialog
            AppDialogFragment.dismissDialog(getSupportFragmentManager(), 9);
            // The connect attempt is finished, so the flag is released before syncPlayerState
            // decides what to do next.
            connectingToPlayer.set(false);

            // Check player capabilities and playback
            syncPlayerState();
        }
    }

    /**
     * The dialog may already be closed when the text arrives. In that case the text is dropped.
     */
    public void onEventMainThread(TextEvent event) {
        KeyboardFragment keyboardFragment = (KeyboardFragment)getSupportFragmentManager().findFragmentByTag("KeyboardFragment");

        if (keyboardFragment != null) {
            // Set text
            keyboardFragment.setInputText(event.getText());
        }
    }

    /**
     * Renders one status snapshot: filename, state, duration, position, volume, mute and track
     * lists in the status drawer, and in the music layout also the seek bar, play and pause
     * buttons and labels. A duration, position or volume of -1 means unknown and is shown as
     * empty.
     */
    public void onEventMainThread(PlaybackModeEvent event) {
        PlaybackState state = event.getState();

        // Controller status info

        // Set playback title
        String playbackUrl = state.getTitle();

        // Keeps only the part after the last slash. Example: "/media/film.mkv" gives "film.mkv". A
        // title without a slash is used whole, because lastIndexOf returns -1 and the substring
        // starts at 0.
        String playbackUrlFileName = playbackUrl.substring(playbackUrl.lastIndexOf("/") + 1);
        playbackUrlText.setText(playbackUrlFileName);

        // Set state
        PlaybackState.PlayState playState = state.getPlayState();
        int progress = state.getPosition();

        StringBuilder builder = new StringBuilder(state.getStatusText());
        // The play state is appended in lower case unless it is NO_STATE. Example: status text
        // "ok" with PLAYING gives "ok [playing]".
        if (playState != PlaybackState.PlayState.NO_STATE) {
            builder.append(" [").append(String.valueOf(playState).toLowerCase(Locale.US)).append(']');
        }
        stateText.setText(builder.toString());

        // Set duration
        String durationLabelText = "";
        int duration = state.getDuration();
        // The duration label is also reused for the music layout's duration text further down.
        if (duration != -1) {
            durationLabelText = formatTime(duration);
        }
        durationText.setText(durationLabelText);

        // Set position
        if (!seeking) {
            // Fills the drawer's position text unless the user is dragging the seek bar.
            updateProgress(progress, duration);
        }

        // Set volume
        volumeText.setText(state.getVolume() != -1 ? String.valueOf(state.getVolume()) : "");

        // Set mute
        muteText.setText(state.isMuted() ? R.string.controller_status_mute_on : R.string.controller_status_mute_off);

        // Set audio track
        ArrayAdapter<String> audioAdapter = new ArrayAdapter<>(ControllerActivity.this, android.R.layout.simple_spinner_item);
        audioAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        String[] audioTracks = state.getAudioTracks();
        // Each track label is its index plus the name in brackets when the name is not empty, for
        // example "0 [eng]" or just "1".
        for (int i = 0; i < audioTracks.length; i++) {
            StringBuilder label = new StringBuilder();
            label.append(i);

            String track = audioTracks[i];
            if (track.length() > 0) {
                label.append(" [").append(track).append(']');
            }
            audioAdapter.add(label.toString());
        }
        audioTrackSpinner.setAdapter(audioAdapter);

        // Set selection
        audioTrackIndex = state.getAudioTrack();
        // audioTrackIndex is set before setSelection, so the selection callback sees an unchanged
        // position and does not send the track back to the player.
        audioTrackSpinner.setSelection(audioTrackIndex);

        // Set subtitle track
        ArrayAdapter<String> subtitleAdapter = new ArrayAdapter<>(ControllerActivity.this, android.R.layout.simple_spinner_item);
        subtitleAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        String[] subtitles = state.getSubtitles();
        // The OFF entry comes first, so every subtitle's spinner position is its track number plus
        // one.
        subtitleAdapter.add(getString(R.string.controller_status_subtitle_off)); // Add OFF
        for (int i = 0; i < subtitles.length; i++) {
            StringBuilder label = new StringBuilder();
            label.append(i);

            String track = subtitles[i];
            if (track.length() > 0) {
                label.append(" [").append(track).append(']');
            }
            subtitleAdapter.add(label.toString());
        }
        subtitleSpinner.setAdapter(subtitleAdapter);

        // Set selection
        subtitleIndex = state.getSubtitleTrack() + 1; // Add 1 to skip OFF
        // Example: the player reports track -1 (off), so entry 0 is selected. Track 2 selects
        // entry 3. The index is stored first for the same reason as the audio index.
        subtitleSpinner.setSelection(subtitleIndex);

        // Music controller status info
        if (musicLayout) {
            // Max duration
            seekBar.setMax(state.getDuration());

            // An unknown position of -1 leaves the bar where it was instead of setting it to -1.
            if (!seeking && progress != -1) {
                // Update playback progress
                seekBar.setProgress(progress);
            }

            // Check whether to show pause
            if (playState != PlaybackState.PlayState.BUFFERING
                    && playState != PlaybackState.PlayState.DEINITIALIZING
                    && playState != PlaybackState.PlayState.SEEKING
                    ) {
                // Show depending on playing
                playButton.setVisibility(playState == PlaybackState.PlayState.PLAYING ? View.INVISIBLE : View.VISIBLE);
                // In buffering, deinitializing and seeking the buttons keep their last visibility.
                // Otherwise exactly one of play and pause is visible: pause while playing, play in
                // any other state.
                pauseButton.setVisibility(playButton.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }

            // Update title if necessary
            if (!playbackUrlFileName.equals(titleLabel.getText())) {
                // The title is set only when it differs, so an unchanged title is not reset on
                // every status update.
                titleLabel.setText(playbackUrlFileName);
            }

            // Render other text
            playbackStateLabel.setText(String.valueOf(playState).toLowerCase(Locale.US));
            durationLabel.setText(durationLabelText);
            // The music position label shows plain hh:mm:ss without the percentage used in the
            // drawer.
            positionLabel.setText(progress != -1 ? formatTime(progress) : "");
        }
    }

    /**
     * Shows a loaded bitmap only if the target view's tag still equals the request's key. Example:
     * a load for path A finishing after the tag became path B is discarded, so a late result never
     * replaces newer artwork.
     */
    public void onEventMainThread(ArtworkEvent event) {
        ImageRequest source = event.getSource();

        if (source != null) {
            final View view = source.getView();

            // Verify that the request has not been cleared
            if (view != null && source.getKey().equals(view.getTag())) {
                ((ImageView) view).setImageBitmap(event.getBitmap());
            }
        }
    }

    /**
     * Runs after a successful connect. A player that lacks any of the three required views is
     * disconnected and dialog 11 is posted. Otherwise a pending start is either checked or started
     * at once, and without a pending start only the artwork is loaded.
     */
    private void syncPlayerState() {
        // Check functionality availability
        boolean notAllFunctionalityAvailable = false;
        // All three views must be supported. The loop stops at the first one that is missing.
        Player.ViewType[] requiredViews = {Player.ViewType.STATUS_OVERVIEW, Player.ViewType.MEDIA_PLAYBACK, Player.ViewType.TEXT};
        for (Player.ViewType viewType : requiredViews) {
            if (!playerController.supportsView(viewType)) {
                notAllFunctionalityAvailable = true;
                break;
            }
        }

        // Cannot be used as a remote
        if (notAllFunctionalityAvailable) {
            // Disconnect
            playerController.disconnect();

            // Because full player functionality required
            Bundle data = new Bundle();
            // The dialog receives the configured player's name to show which device cannot be
            // used.
            data.putCharSequence("args_data", playerConfiguration.getName());
            EventBus.getDefault().post(new IdBundleEvent(11, data));
        } else {
            // With the check enabled, refreshState asks the player for its state. The
            // PLAYBACK_STATE reply in onEvent then either starts playback or compares what is
            // already playing.
            if (startingPlayback.get()) {
                // Check playback status
                if (settings.getPreferenceBoolean("repository_remote_control_check_playback", true)) {
                    // Request playback state
                    playerController.refreshState();
                } else {
                    // Start playing back
                    startPlayback();
                }
            } else {
                // Load artwork
                loadImage();
            }
        }
    }

    /**
     * Treats time as whole seconds and formats it as hh:mm:ss, with hours wrapping at 24. Example:
     * 3725 gives "01:02:05". 90061 gives "01:01:01", because 25 hours wrap to 1.
     */
    private String formatTime(int time) {
        int hours = (time / (60 * 60)) % 24;
        int mins = (time / 60) % 60;
        int secs = time % 60;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, mins, secs);
    }

    /**
     * Writes the position into the status drawer text. A progress of -1 clears the text. In the
     * pages layout the text also gets the share of the duration as a whole percentage.
     */
    private void updateProgress(int progress, int duration) {
        if (progress != -1) {
            int percentage = 0;

            if (duration != 0) {
                // Integer division rounds down. Example: progress 45 of duration 180 gives 4500 /
                // 180 = 25, shown as "00:00:45 (25%)". A zero duration leaves 0 percent instead of
                // dividing by zero.
                percentage = (progress * 100) / duration;
            }

            // Render position
            StringBuilder builder = new StringBuilder(formatTime(progress));
            if (!musicLayout) {
                // The music layout shows its own seek bar, so the percentage is only added in the
                // pages layout.
                builder.append(String.format(" (%d%%)", percentage));
            }

            positionText.setText(builder);
        } else {
            positionText.setText("");
        }
    }

    // Page navigation
    private void goToPage(int page) {
        // When the page is already current, setCurrentItem reports no change. onPageSelected is
        // then called directly so the page indicator still shows and updates.
        final boolean same = viewPager.getCurrentItem() == page;
        viewPager.setCurrentItem(page, false);

        if (same) {
            // Force update page
            onPageSelected(viewPager.getCurrentItem());
        }
    }

    private void performHaptic(View v) {
        if (hapticFeedback) {
            // FLAG_IGNORE_GLOBAL_SETTING makes the vibration follow only this app's preference,
            // even when system touch feedback is off.
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Does nothing in the music layout, where there is no pager. The saved page number stays as it
     * was.
     */
    private void savePage() {
        // Save last page
        if (viewPager != null) {
            settings.setPreferenceInt("repository_last_page", viewPager.getCurrentItem());
        }
    }

    /**
     * Restores the page saved by savePage or onSaveInstanceState. It does nothing in the music
     * layout.
     */
    private void restorePage() {
        // Restore last page
        if (viewPager != null) {
            goToPage(settings.getPreferenceInt("repository_last_page", 0));
        }
    }

    // Touch pad
    @Override
    public void onTap() {
        // Each touch pad gesture maps onto one navigation key: tap to ENTER, and the four swipe
        // directions to UP, DOWN, LEFT and RIGHT.
        performHaptic(touchPad);
        sendKey(Player.RemoteKey.ENTER);
    }

    @Override
    public void onScrollUp() {
        performHaptic(touchPad);
        sendKey(Player.RemoteKey.UP);
    }

    @Override
    public void onScrollDown() {
        performHaptic(touchPad);
        sendKey(Player.RemoteKey.DOWN);
    }

    @Override
    public void onScrollLeft() {
        performHaptic(touchPad);
        sendKey(Player.RemoteKey.LEFT);
    }

    @Override
    public void onScrollRight() {
        performHaptic(touchPad);
        sendKey(Player.RemoteKey.RIGHT);
    }

    /**
     * Single path for every key press. It ignores presses when no controller exists or when no key
     * was mapped.
     */
    private void sendKey(Player.RemoteKey key) {
        if (playerController != null && key != null) {
            playerController.pressButton(key);
        }
    }

    /**
     * Flips between the music and pages layouts and saves the choice. Because setupView rebuilds
     * the whole content view, the artwork and polling state are restored afterwards.
     */
    private void toggleMusicLayout() {
        musicLayout = !musicLayout;
        settings.setPreferenceBoolean("repository_music_layout", musicLayout);

        // Refresh view
        setupView();
        // Only the music layout has an artwork view, so this reloads the image into the newly
        // inflated view or does nothing.
        loadImage();

        // Update drawer layout status
        updateDrawerState();
    }

    /**
     * Polling runs only while status is visible: always in the music layout, and in the pages
     * layout only while the status drawer is open.
     */
    private void updateDrawerState() {
        if (playerController == null) {
            return;
        }

        // Check whether polling status is necessary
        if (musicLayout || drawerLayout.isDrawerOpen(statusDrawer)) {
            playerController.startPolling();
        } else {
            playerController.stopPolling();
        }
    }

    /**
     * Picks the custom background for the current orientation, falls back to the default image,
     * and sets it as the root view's background.
     */
    private void applyBackground() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        Repository settings = Repository.getInstance();

        // Load custom background if available
        Bitmap background = settings.loadCachedBitmap(landscape ? "background_custom_landscape" : "background_custom_portrait");

        // Load default background if none
        if (background == null) {
            // If the default image cannot be loaded either, background stays null and a
            // BitmapDrawable with no bitmap is applied.
            background = settings.loadCachedBitmap(landscape ? "background_scratch_board_landscape" : "background_scratch_board_portrait");
        }

        // Apply background
        ColorHelper.setBackground(rootView, new BitmapDrawable(getResources(), background));
    }

    /**
     * Ads show only when enabled and the last premium check did not report premium. The view is
     * created fresh on every setupView, because the container it lived in has just been replaced.
     */
    private void setupAds() {
        boolean showAds = Utils.areAdsEnabled() && !settings.getPreferenceBoolean("repository_last_premium_check", false);

        // The ad of a replaced layout is not used again.
        if (adView != null) {
            adView.destroy();
        }

        if (showAds) {
            if (adLayout != null) {
                // A page ad layout is used when one was found. Otherwise the ad goes into the
                // drawer content with a different AdSize constant.
                adView = Utils.createAdView(adLayout, this, AdSize.BANNER, Utils.AdPosition.Top);
            } else { // Fallback to drawer
                // In the music layout adLayout is always null, because setupView clears it and
                // only the pages layout looks it up, so the ad goes into the drawer content.
                adView = Utils.createAdView((ViewGroup)findViewById(R.id.drawer_content), this, AdSize.SMART_BANNER, Utils.AdPosition.Top);
            }
        } else {
            adView = null;
        }
    }

    /**
     * Wires both drawers. The drawer listener ties status polling to the status drawer and records
     * first-time hints. The navigation menu handles keyboard, background, settings and layout
     * switching. The status drawer's spinners send track choices to the player.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Start/stop refresh of player status in drawer
                if (playerController != null && drawerView == statusDrawer && !musicLayout) {
                    // In the music layout polling is left running all the time, so opening or
                    // closing the drawer does not change it there.
                    playerController.startPolling();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Start/stop refresh of player status in drawer
                if (playerController != null && drawerView == statusDrawer && !musicLayout) {
                    playerController.stopPolling();
                }

                // The first close of each drawer stores its flag. The posted DrawerShownEvent then
                // opens the next hint drawer, or nothing once both flags are set.
                if (drawerView == navigationView) {
                    // Remember opened
                    settings.setPreferenceBoolean("repository_controller_navigation_drawer_shown", true);

                    EventBus.getDefault().post(new DrawerShownEvent());
                } else if (drawerView == statusDrawer) {
                    // Remember opened
                    settings.setPreferenceBoolean("repository_controller_status_drawer_shown", true);

                    EventBus.getDefault().post(new DrawerShownEvent());
                }
            }
        });

        navigationView = (NavigationView) drawerLayout.findViewById(R.id.left_drawer);
        // The switch item's title names the layout the user would switch to, based on the layout
        // now shown.
        navigationView.getMenu().findItem(R.id.navigation_item_switch).setTitle(musicLayout ? R.string.menu_switch_to_full : R.string.menu_switch_to_music);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes before the action runs, so dialogs and new screens are not
                // covered by it.
                drawerLayout.closeDrawer(navigationView);

                switch (menuItem.getItemId()) {
                    case R.id.navigation_item_keyboard:
                        showKeyboard(true);
                        break;

                    case R.id.navigation_item_set_background:
                        EventBus.getDefault().post(new IdBundleEvent(12, null));
                        break;

                    case R.id.navigation_item_settings:
                        // Request code 1 brings the result back to the settings branch of
                        // onActivityResult, which rebuilds the view.
                        startActivityForResult(new Intent(ControllerActivity.this, SettingsActivity.class), 1);
                        break;

                    case R.id.navigation_item_switch:
                        toggleMusicLayout();
                        break;
                }

                // Returning false means the tapped item is not shown as selected, since every
                // entry is an action rather than a place.
                return false;
            }
        });

        statusDrawer = (LinearLayout) drawerLayout.findViewById(R.id.right_drawer);

        playbackUrlText = (TextView) statusDrawer.findViewById(R.id.controller_status_playback_url);
        stateText = (TextView) statusDrawer.findViewById(R.id.controller_status_state);
        durationText = (TextView) statusDrawer.findViewById(R.id.controller_status_playback_duration);
        positionText = (TextView) statusDrawer.findViewById(R.id.controller_status_playback_position);
        volumeText = (TextView) statusDrawer.findViewById(R.id.controller_status_playback_volume);
        muteText = (TextView) statusDrawer.findViewById(R.id.controller_status_playback_mute);
        audioTrackSpinner = (Spinner) statusDrawer.findViewById(R.id.controller_status_audio_track);
        audioTrackSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Programmatic selections from the status handler match the stored index and are
                // ignored. Only a user pick that differs is sent.
                if (position != audioTrackIndex) {
                    // With a single entry there is no other track to switch to, so nothing is
                    // sent, but the index is still recorded.
                    if (parent.getAdapter().getCount() > 1) { // No audio track active
                        selectAudioTrack(position);
                    }
                    audioTrackIndex = position;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        subtitleSpinner = (Spinner) statusDrawer.findViewById(R.id.controller_status_subtitle_track);
        subtitleSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != subtitleIndex) {
                    // A count above 1 means at least one subtitle exists besides the OFF entry.
                    // The spinner position is shifted down by one in selectSubtitleTrack.
                    if (parent.getAdapter().getCount() > 1) { // No subtitle active
                        selectSubtitleTrack(position);
                    }
                    subtitleIndex = position;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Empty marker posted on the bus to run the first-time drawer hints on the main thread.
     */
    private class DrawerShownEvent {
        public DrawerShownEvent() {
        }
    }

    /**
     * Request codes for the portrait and landscape image pickers. They must differ from 1, which
     * onActivityResult reserves for the settings screen.
     */
    private static final int BACKGROUND_IMAGE_PORTRAIT = 7;
    private static final int BACKGROUND_IMAGE_LANDSCAPE = 8;
}
