/*
 * Shows the app's preferences as widgets, filling them from the Repository in onResume and writing
 * them back in onPause, so each visit is a load, edit and save round trip with no separate save
 * action. onCreateView only wires the widgets: adapters for the three enum spinners, the seek
 * bar's range, numeric input for two text fields, live range checking of the indicator duration,
 * and a row that opens ReportActivity. saveSettings turns widget state into stored values, skips
 * numeric fields that do not parse, and also applies the cache limit and the logging mode at once.
 * Spinner positions and stored enums are tied by ordinal in both directions.
 */
package zendatix.android.dunemediacontroller.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.activities.ReportActivity;
import zendatix.android.dunemediacontroller.cache.ImageCache;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;

public class SettingsFragment extends Fragment {

    private CheckBox indicatorOn;
    private EditText indicatorDuration;
    private CheckBox titleScroll;
    private CheckBox vibrateOn;
    private Spinner remoteControlImage;
    private Spinner remoteOrientation;
    private Spinner slideDirection;
    private CheckBox touchpadOn;
    private CheckBox wakeLock;
    private CheckBox checkPlayback;
    private CheckBox generatePlaylist;
    private SeekBar touchpadSeekBar;
    private EditText cacheLimit;
    private CheckBox extendedLogging;
    /**
     * A tappable row whose click opens ReportActivity.
     */
    private LinearLayout contactDeveloper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root  = inflater.inflate(R.layout.settings, container, false);

        indicatorOn = (CheckBox) root.findViewById(R.id.settings_indicator_on);
        indicatorDuration = (EditText) root.findViewById(R.id.settings_indicator_duration);
        titleScroll = (CheckBox) root.findViewById(R.id.settings_title_scroll);
        vibrateOn = (CheckBox) root.findViewById(R.id.settings_vibrate_on);
        remoteControlImage = (Spinner) root.findViewById(R.id.settings_remote_control_image);
        remoteOrientation = (Spinner) root.findViewById(R.id.settings_remote_control_orientation);
        slideDirection = (Spinner) root.findViewById(R.id.settings_remote_control_slide_direction);
        touchpadOn = (CheckBox) root.findViewById(R.id.settings_touchpad_on);
        wakeLock = (CheckBox) root.findViewById(R.id.settings_remote_control_wake_lock);
        checkPlayback = (CheckBox) root.findViewById(R.id.settings_remote_control_check_playback);
        generatePlaylist = (CheckBox) root.findViewById(R.id.settings_remote_control_generate_playlist);
        touchpadSeekBar = (SeekBar) root.findViewById(R.id.settings_touchpad_seekBar);
        cacheLimit = (EditText) root.findViewById(R.id.settings_cache_limit);
        extendedLogging = (CheckBox) root.findViewById(R.id.settings_extended_logging_on);
        contactDeveloper = (LinearLayout)root.findViewById(R.id.settings_contact_developer);

        indicatorDuration.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Starts with no error, so a valid value clears any earlier message when
                // setError(null) runs below.
                String error = null;
                try {
                    int value = Integer.parseInt(s.toString());
                    // Accepts 0 to 3000 inclusive; for example, 3000 passes while 3001 and -1 get
                    // the error.
                    if (value < 0 || value > 3000) {
                        error = getString(R.string.error_page_indicator_duration);
                    }
                } catch (NumberFormatException e) {
                    // An empty field, or digits too long for an int, land here and are marked as
                    // errors too.
                    error = getString(R.string.error_page_indicator_duration);
                }
                indicatorDuration.setError(error);
            }
        });
        indicatorDuration.setSingleLine();
        // Plain number class without the signed or decimal flags, so the keyboard offers digits
        // only.
        indicatorDuration.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Positions in controller_image_values are read as IconLayout ordinals when saving and are
        // set from those ordinals when loading, so the array must follow the enum's order.
        ArrayAdapter<CharSequence> controller_images = ArrayAdapter.createFromResource(getActivity(), R.array.controller_image_values, android.R.layout.simple_spinner_item);
        controller_images.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        remoteControlImage.setAdapter(controller_images);

        // Same ordinal pairing as above, with OrientationMode.
        ArrayAdapter<CharSequence> orientation_values = ArrayAdapter.createFromResource(getActivity(), R.array.orientation_values, android.R.layout.simple_spinner_item);
        orientation_values.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        remoteOrientation.setAdapter(orientation_values);

        // Same ordinal pairing as above, with SlideAxis.
        ArrayAdapter<CharSequence> slide_direction_values = ArrayAdapter.createFromResource(getActivity(), R.array.slide_direction_values, android.R.layout.simple_spinner_item);
        slide_direction_values.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        slideDirection.setAdapter(slide_direction_values);

        // Progress runs from 0 to 50, which saveSettings maps to sensitivities from 90 down to 40.
        touchpadSeekBar.setMax(50);

        cacheLimit.setSingleLine();
        // Same single-line numeric input as the duration field, but with no live check;
        // saveSettings clamps the value instead.
        cacheLimit.setInputType(InputType.TYPE_CLASS_NUMBER);

        contactDeveloper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ReportActivity.class));
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on each resume replaces widget state with the stored values; setting the
        // duration text also runs its watcher, so the error mark matches the stored value.
        loadSettings();
    }

    @Override
    public void onPause() {
        // Saving before super.onPause writes the user's changes whenever the fragment leaves the
        // foreground.
        saveSettings();
        super.onPause();
    }

    private void saveSettings()
    {
        Repository settings = Repository.getInstance();
        settings.setPreferenceBoolean("repository_page_indicator", indicatorOn.isChecked());
        try {
            // For example, 5000 parses but carries the watcher's error, so nothing is written.
            int duration = Integer.parseInt(indicatorDuration.getText().toString());
            // Only what the field's check accepts is stored.
            if (indicatorDuration.getError() == null) {
                settings.setPreferenceInt("repository_page_indicator_duration", duration);
            }
        } catch (NumberFormatException e) {
            // an empty or non-numeric field keeps the stored duration
        }
        settings.setPreferenceBoolean("repository_title_scroll", titleScroll.isChecked());
        settings.setPreferenceBoolean("repository_haptic_feedback", vibrateOn.isChecked());
        // values()[position] turns each spinner position back into its enum; position 2 becomes
        // the third constant.
        settings.setPreferenceEnum("repository_remote_control_image", Repository.IconLayout.values()[remoteControlImage.getSelectedItemPosition()]);
        settings.setPreferenceEnum("repository_remote_control_orientation", Repository.OrientationMode.values()[remoteOrientation.getSelectedItemPosition()]);
        settings.setPreferenceEnum("repository_remote_control_slide_direction", Repository.SlideAxis.values()[slideDirection.getSelectedItemPosition()]);
        settings.setPreferenceBoolean("repository_gesture_navigation", touchpadOn.isChecked());
        settings.setPreferenceBoolean("repository_remote_control_wake_lock", wakeLock.isChecked());
        settings.setPreferenceBoolean("repository_remote_control_check_playback", checkPlayback.isChecked());
        settings.setPreferenceBoolean("repository_remote_control_generate_playlist", generatePlaylist.isChecked());
        // the seek bar runs opposite to the stored sensitivity, in steps of 5
        int sensitivity = 90 - (Utils.ceilDiv(touchpadSeekBar.getProgress(), 5) * 5);
        settings.setPreferenceInt("repository_gesture_sensitivity", sensitivity);
        try {
            long limit = Long.parseLong(cacheLimit.getText().toString());
            // A negative number is raised to 0 before it is stored or applied.
            limit = Math.max(limit, 0);
            // The limit is taken as megabytes: 50 is stored as 50 and given to the image cache as
            // 50 * 1024 * 1024 = 52,428,800 bytes.
            settings.setPreferenceLong("repository_cache_limit", limit);
            // The same limit goes to the image cache at once, in bytes, not only into preferences.
            ImageCache.getInstance().setDiskCacheSize(limit * 1024 * 1024);
        } catch (NumberFormatException e) {
            // an empty or non-numeric field keeps the stored cache limit
        }
        boolean logging = extendedLogging.isChecked();
        settings.setPreferenceBoolean("repository_extended_logging", logging);
        // The Logger switches mode at once as well as the setting being stored.
        Logger.setExtendedLogging(logging);
    }

    private void loadSettings()
    {
        Repository settings = Repository.getInstance();
        // Each getter's second argument is shown when nothing is stored; on first run, for
        // example, the indicator is on with a duration of 3000.
        indicatorOn.setChecked(settings.getPreferenceBoolean("repository_page_indicator", true));
        indicatorDuration.setText(String.valueOf(settings.getPreferenceInt("repository_page_indicator_duration", 3000)));
        titleScroll.setChecked(settings.getPreferenceBoolean("repository_title_scroll", true));
        vibrateOn.setChecked(settings.getPreferenceBoolean("repository_haptic_feedback", false));
        Repository.IconLayout iconLayout = settings.getPreferenceEnum("repository_remote_control_image", Repository.IconLayout.class, Repository.defaultIconLayout);
        // A stored enum's ordinal becomes the spinner position, the reverse of the
        // values()[position] lookup in saveSettings.
        remoteControlImage.setSelection(iconLayout.ordinal());
        Repository.OrientationMode orientationMode = settings.getPreferenceEnum("repository_remote_control_orientation", Repository.OrientationMode.class, Repository.defaultOrientationMode);
        remoteOrientation.setSelection(orientationMode.ordinal());
        Repository.SlideAxis slideAxis = settings.getPreferenceEnum("repository_remote_control_slide_direction", Repository.SlideAxis.class, Repository.defaultSlideAxis);
        slideDirection.setSelection(slideAxis.ordinal());
        touchpadOn.setChecked(settings.getPreferenceBoolean("repository_gesture_navigation", false));
        wakeLock.setChecked(settings.getPreferenceBoolean("repository_remote_control_wake_lock", true));
        checkPlayback.setChecked(settings.getPreferenceBoolean("repository_remote_control_check_playback", true));
        generatePlaylist.setChecked(settings.getPreferenceBoolean("repository_remote_control_generate_playlist", true));
        int sensitivity = settings.getPreferenceInt("repository_gesture_sensitivity", 65);
        // Inverse of the save formula: the default 65 gives progress 25, which saves back as 65;
        // SeekBar clamps any result to 0..50.
        touchpadSeekBar.setProgress(90 - sensitivity);
        // Shows 0 when no cache limit is stored.
        cacheLimit.setText(String.valueOf(settings.getPreferenceLong("repository_cache_limit", 0)));
        extendedLogging.setChecked(settings.getPreferenceBoolean("repository_extended_logging", false));
    }
}
