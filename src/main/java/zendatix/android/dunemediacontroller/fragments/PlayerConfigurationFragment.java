/*
 * Binds an edit form to one MediaLocation taken from the AddTrackEvent on the EventBus. The
 * location is read once as a sticky event when the view is built, and again each time such an
 * event is delivered while the fragment is resumed. The spinner and the two text fields write
 * straight into that object. onEventMainThread copies a newly delivered location into the widgets,
 * and the location is swapped in before the widgets are refilled, so the listeners that fire
 * during the refill find nothing changed.
 */
package zendatix.android.dunemediacontroller.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.events.AddTrackEvent;
import zendatix.android.dunemediacontroller.events.PauseEvent;

/**
 * Edits the name, type and host of one MediaLocation. Each edit that differs from the stored value
 * updates the player and passes a new PauseEvent to EventBus.getDefault().post(...).
 */
public class PlayerConfigurationFragment extends Fragment {

    /**
     * Set from the AddTrackEvent in onCreateView and in onEventMainThread; all three listeners
     * read and write through this one reference.
     */
    private MediaLocation player;

    private EditText nameInput;
    private Spinner typeSpinner;
    private EditText hostNameInput;
    private TextView hostNameLabel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_configuration, container, false);
        // Reads the sticky event without registering, so the form already has a location before
        // onResume registers; if no such event has been posted, player keeps its previous value.
        AddTrackEvent event = de.greenrobot.event.EventBus.getDefault().getStickyEvent(AddTrackEvent.class);
        if (event != null) {
            player = event.getTrack();
        }
        nameInput = (EditText) view.findViewById(R.id.player_configuration_name);
        typeSpinner = (Spinner) view.findViewById(R.id.player_configuration_type);
        hostNameInput = (EditText) view.findViewById(R.id.player_configuration_host_name);
        hostNameLabel = (TextView) view.findViewById(R.id.player_configuration_host_name_label);

        // Positions in this array are used directly as SourceType ordinals, here and in
        // onEventMainThread, so the array's order must follow the enum's declaration order.
        ArrayAdapter<CharSequence> player_types = ArrayAdapter.createFromResource(getActivity(), R.array.settings_player_type_values, android.R.layout.simple_spinner_item);
        player_types.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        typeSpinner.setAdapter(player_types);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to the first SourceType constant, position 1 to the second, and
                // so on.
                MediaLocation.SourceType type = MediaLocation.SourceType.values()[position];
                boolean dune = (type == MediaLocation.SourceType.DUNE);
                // The host field and its label are usable only for DUNE; every other type disables
                // both.
                hostNameInput.setEnabled(dune);
                hostNameLabel.setEnabled(dune);

                if (type == MediaLocation.SourceType.TEST) {
                    // Clearing the text fires the host watcher below with an empty string, which
                    // stores an empty path whenever the previous path was not empty.
                    hostNameInput.setText(null);
                }
                // Comparing first keeps a setSelection that restores the current type, as
                // onEventMainThread does, from posting a PauseEvent.
                if (player.getType() != type) {
                    player.setType(type);
                    de.greenrobot.event.EventBus.getDefault().post(new PauseEvent());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String new_name = s.toString();
                // Same guard as for the type: text set by onEventMainThread already equals the new
                // player's name, so nothing is written or posted.
                if (!new_name.equals(player.getName())) {
                    player.setName(new_name);
                    de.greenrobot.event.EventBus.getDefault().post(new PauseEvent());
                }
            }
        });

        hostNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String new_host = s.toString();
                // The host text is stored as the location's path; an unchanged value is ignored,
                // so a refill does not post.
                if (!new_host.equals(player.getPath())) {
                    player.setPath(new_host);
                    de.greenrobot.event.EventBus.getDefault().post(new PauseEvent());
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerSticky also delivers the most recent sticky AddTrackEvent to onEventMainThread
        // right away, so the widgets are refilled each time the fragment resumes.
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        // Unregisters only when registered, which keeps unregister from being called for an object
        // the bus does not hold.
        if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    /**
     * Assigning player before touching the widgets matters: each setText and setSelection below
     * triggers a listener, and those listeners compare against this new object, see equal values
     * and post nothing.
     */
    public void onEventMainThread(AddTrackEvent event) {
        player = event.getTrack();
        nameInput.setText(player.getName());
        // The type's ordinal becomes the spinner position, the reverse of the mapping in
        // onItemSelected.
        typeSpinner.setSelection(player.getType().ordinal());
        hostNameInput.setText(player.getPath());
    }
}
