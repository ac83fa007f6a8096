/*
 * Binds an editing form to a MediaSource held in the collection field, which is taken from the
 * sticky ItemDetailEvent. onCreateView looks up every control and attaches one listener to each.
 * Each listener writes an edited value back into collection and posts a PauseEvent, and text
 * fields with a numeric range show an error instead of storing out-of-range input. onResume
 * registers for sticky events, so onEventMainThread receives the latest ItemDetailEvent, replaces
 * collection and pushes each model value into the controls. Spinner positions are turned into enum
 * values with values()[position] and set back with ordinal(), so each spinner's array resource
 * must list its entries in enum declaration order. onPause and onSaveInstanceState both unregister
 * the fragment.
 */
package zendatix.android.dunemediacontroller.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.greenrobot.event.EventBus;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.events.ItemDetailEvent;
import zendatix.android.dunemediacontroller.events.PauseEvent;

/**
 * Provides the ui for configuring a collection of media.
 */
public class CollectionConfigurationFragment extends Fragment {

    //region Fields

    private MediaSource collection;

    /**
     * These view references are assigned in onCreateView and then read by the listeners and by
     * onEventMainThread, so they are non-null only after the layout has been inflated.
     */
    private EditText nameEdit;
    private Spinner typeSpinner;
    /**
     * Shows one child panel per source type; its displayed index is kept equal to the type
     * spinner's position.
     */
    private ViewSwitcher viewSwitcher;
    /**
     * folderEdit and directoryEdit both edit the same path property of collection, so whichever
     * one was edited last decides the stored path.
     */
    private EditText folderEdit;
    private EditText directoryEdit;
    private EditText domainEdit;
    private TextView domainLabel;
    private EditText shareEdit;
    private EditText serverEdit;
    private EditText usernameEdit;
    private TextView usernameLabel;
    private EditText passwordEdit;
    private TextView passwordLabel;
    /**
     * Checking this box disables the domain, username and password fields together with their
     * labels.
     */
    private CheckBox anonymousCheck;

    /**
     * Controls for the second group of settings, linked after the source settings and filled in
     * the same way by onEventMainThread.
     */
    private Spinner orientationSpinner;
    private Spinner iconLayoutSpinner;
    private TextView iconLayoutLabel;
    private Spinner backgroundLayoutSpinner;
    private Spinner slideDirectionSpinner;
    private EditText magnificationEdit;
    private EditText zoomEdit;

    //endregion

    //region Interface

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout.
        View v = inflater.inflate(R.layout.collection_configuration, container, false);

        // initialize from the sticky event, if any
        ItemDetailEvent itemDetailEvent = EventBus.getDefault().getStickyEvent(ItemDetailEvent.class);
        // With no sticky event, collection keeps its current value, which is null on a new
        // instance, until onEventMainThread assigns it.
        if (itemDetailEvent != null) {
            collection = itemDetailEvent.getDetail();
        }

        // and grab UI elements
        nameEdit = (EditText)v.findViewById(R.id.collection_configuration_name);
        // Spinner position n stands for SourceType.values()[n], and the same n is the ViewSwitcher
        // child to show.
        typeSpinner = (Spinner)v.findViewById(R.id.collection_configuration_type);
        viewSwitcher = (ViewSwitcher)v.findViewById(R.id.collection_configuration_view_switcher);
        folderEdit = (EditText)v.findViewById(R.id.collection_configuration_folder);
        directoryEdit = (EditText)v.findViewById(R.id.collection_configuration_directory);
        domainEdit = (EditText)v.findViewById(R.id.collection_configuration_domain);
        domainLabel = (TextView)v.findViewById(R.id.collection_configuration_domain_label);
        shareEdit = (EditText)v.findViewById(R.id.collection_configuration_share);
        serverEdit = (EditText)v.findViewById(R.id.collection_configuration_server);
        usernameEdit = (EditText)v.findViewById(R.id.collection_configuration_username);
        usernameLabel = (TextView)v.findViewById(R.id.collection_configuration_username_label);
        passwordEdit = (EditText)v.findViewById(R.id.collection_configuration_password);
        passwordLabel = (TextView)v.findViewById(R.id.collection_configuration_password_label);
        anonymousCheck= (CheckBox)v.findViewById(R.id.collection_configuration_anonymous);

        // and initialize dependents
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // toString() on an Editable never gives null. If the model's display name is null,
                // equals returns false, so even an empty field is stored as an empty string and a
                // PauseEvent is posted.
                String value = editable.toString();
                if (!value.equals(collection.getDisplayName())) {
                    collection.setDisplayName(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }
        });
        // Like the listeners after it, this one writes to collection and hands a PauseEvent to
        // post only when the value differs, so filling the views from equal model values raises
        // nothing.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Relies on the adapter entries lining up with the enum declaration order. For
                // example, position 1 becomes the second SourceType constant, and a position past
                // the last constant would throw ArrayIndexOutOfBoundsException.
                MediaSource.SourceType value = MediaSource.SourceType.values()[position];
                // Runs before the equality check, so the visible panel follows the spinner even
                // when the model already holds this type.
                viewSwitcher.setDisplayedChild(position);
                if (collection.getSourceType() != value) {
                    collection.setSourceType(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        folderEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                // The folder and directory fields share the path property, so text typed here
                // replaces any path entered through directoryEdit.
                if (!value.equals(collection.getPath())) {
                    collection.setPath(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }
        });
        directoryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                // onEventMainThread writes the same path into both fields, so by the time this
                // watcher runs the second time the text already equals the model and nothing is
                // posted.
                if (!value.equals(collection.getPath())) {
                    collection.setPath(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }
        });
        domainEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                // The domain is stored whatever the anonymous box says; only the enabled state of
                // the field changes with it.
                if (!value.equals(collection.getDomain())) {
                    collection.setDomain(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }
        });
        shareEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                if (!value.equals(collection.getShare())) {
                    collection.setShare(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }
        });
        serverEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                // The server field is stored as the model's host.
                if (!value.equals(collection.getHost())) {
                    collection.setHost(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }
        });
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                if (!value.equals(collection.getUsername())) {
                    collection.setUsername(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                // The password is copied as typed into the model; it is not validated here.
                if (!value.equals(collection.getPassword())) {
                    collection.setPassword(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }
        });
        anonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The enabled states are set before the model comparison, so the fields follow the
                // checkbox even when guest is already equal to checked. For example, checked =
                // true disables all six username, password and domain views.
                usernameEdit.setEnabled(!checked);
                passwordEdit.setEnabled(!checked);
                domainEdit.setEnabled(!checked);
                usernameLabel.setEnabled(!checked);
                passwordLabel.setEnabled(!checked);
                domainLabel.setEnabled(!checked);
                // The checkbox state is stored as the guest flag, and a PauseEvent is posted only
                // when that flag actually changes.
                if (collection.getGuest() != checked) {
                    collection.setGuest(checked);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }
        });

        // add adapters to source type spinner
        ArrayAdapter<CharSequence> types = ArrayAdapter.createFromResource(getActivity(),
                R.array.settings_collection_type_values, android.R.layout.simple_spinner_item);
        // The closed spinner uses simple_spinner_item and the open list uses single-line drop-down
        // rows.
        types.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // The order of the entries in settings_collection_type_values sets the positions that
        // onItemSelected maps to SourceType constants.
        typeSpinner.setAdapter(types);

        // link page elements
        orientationSpinner = (Spinner)v.findViewById(R.id.collection_configuration_orientation);
        iconLayoutSpinner = (Spinner)v.findViewById(R.id.collection_configuration_icon_layout);
        iconLayoutLabel = (TextView)v.findViewById(R.id.collection_configuration_icon_layout_label);
        backgroundLayoutSpinner = (Spinner)v.findViewById(R.id.collection_configuration_background_layout);
        slideDirectionSpinner = (Spinner)v.findViewById(R.id.collection_configuration_slide_direction);
        magnificationEdit = (EditText)v.findViewById(R.id.collection_configuration_magnification);
        zoomEdit = (EditText)v.findViewById(R.id.collection_configuration_zoom);

        // initialize dependents
        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                MediaSource.ScreenOrientation value = MediaSource.ScreenOrientation.values()[position];
                // Only LANDSCAPE disables the icon layout spinner and its label; every other
                // orientation enables them. This happens whether or not the model changes.
                boolean enabled = value != MediaSource.ScreenOrientation.LANDSCAPE;
                iconLayoutSpinner.setEnabled(enabled);
                iconLayoutLabel.setEnabled(enabled);
                if (collection.getOrientation() != value) {
                    collection.setOrientation(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        iconLayoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes SizingMode.values(), so the icon layout array must follow that
                // enum's order.
                MediaSource.SizingMode value = MediaSource.SizingMode.values()[position];
                if (collection.getSizing() != value) {
                    collection.setSizing(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        backgroundLayoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes ScaleMode.values(), matching the order of the background layout
                // array.
                MediaSource.ScaleMode value = MediaSource.ScaleMode.values()[position];
                if (collection.getScaleMode() != value) {
                    collection.setScaleMode(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        slideDirectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes ViewDirection.values(), matching the order of the slide
                // direction array.
                MediaSource.ViewDirection value = MediaSource.ViewDirection.values()[position];
                if (collection.getDirection() != value) {
                    collection.setDirection(value);
                    EventBus.getDefault().post(new PauseEvent());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        magnificationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // error stays null for an accepted value, and setError(null) then clears any
                // earlier message.
                String error = null;
                try {
                    // Empty text or text that is not a number, such as "." while typing, throws
                    // NumberFormatException and shows the magnification error.
                    float value = Float.parseFloat(s.toString());
                    // The accepted range is 1.0 to 3.0 inclusive. For example, "2.5" is stored,
                    // while "0.5" or "3.1" only shows the error and the model keeps its previous
                    // scale.
                    if (value < 1.0f || value > 3.0f) {
                        error = getString(R.string.error_magnification);
                    } else if (collection.getScale() != value) {
                        collection.setScale(value);
                        EventBus.getDefault().post(new PauseEvent());
                    }
                }
                catch (NumberFormatException nfe) {
                    error = getString(R.string.error_magnification);
                }

                // Runs on every edit, so the error appears or disappears as the text moves in or
                // out of the valid range.
                magnificationEdit.setError(error);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        magnificationEdit.setSingleLine();
        // The keyboard accepts digits and a decimal point but no sign, which matches the positive
        // range checked above.
        magnificationEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        zoomEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String error = null;
                try {
                    // Only whole numbers parse. "50.5" or empty text throws NumberFormatException
                    // and sets the zoom error.
                    int value = Integer.parseInt(s.toString());
                    // The accepted range is 0 to 100 inclusive, and the value is stored through
                    // setZoom. For example, 100 is kept and 101 only shows the error.
                    if (value < 0 || value > 100) {
                        error = getString(R.string.error_zoom);
                    } else if (collection.getZoom() != value) {
                        collection.setZoom(value);
                        EventBus.getDefault().post(new PauseEvent());
                    }
                }
                catch (NumberFormatException nfe) {
                    error = getString(R.string.error_zoom);
                }
                // A null error clears the message once the text parses and lies in range.
                zoomEdit.setError(error);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        zoomEdit.setSingleLine();
        // Integer-only input, with no decimal or sign flag, to suit Integer.parseInt.
        zoomEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        // set spinner source
        ArrayAdapter<CharSequence> orientations = ArrayAdapter.createFromResource(getActivity(), R.array.orientation_values, android.R.layout.simple_spinner_item);
        // Each of the next spinner adapters is built from an array resource whose order must match
        // the enum its listener indexes.
        orientations.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        orientationSpinner.setAdapter(orientations);
        ArrayAdapter<CharSequence> sizingModes = ArrayAdapter.createFromResource(getActivity(), R.array.collection_icon_layout_values, android.R.layout.simple_spinner_item);
        sizingModes.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        iconLayoutSpinner.setAdapter(sizingModes);
        ArrayAdapter<CharSequence> scaleModes = ArrayAdapter.createFromResource(getActivity(), R.array.collection_background_layout_values, android.R.layout.simple_spinner_item);
        scaleModes.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        backgroundLayoutSpinner.setAdapter(scaleModes);
        ArrayAdapter<CharSequence> viewDirections = ArrayAdapter.createFromResource(getActivity(), R.array.slide_direction_values, android.R.layout.simple_spinner_item);
        viewDirections.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        slideDirectionSpinner.setAdapter(viewDirections);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sticky registration delivers the most recent ItemDetailEvent straight away, so each
        // resume fills the form again from that event.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        // unregister runs only when isRegistered(this) returns true. The same guard is repeated in
        // onSaveInstanceState, so either callback may run first.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // After unregistering, no ItemDetailEvent reaches this fragment until onResume registers
        // it again.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * EventBus calls this on the main thread, based on its method name and parameter type.
     * collection is replaced first, so the listeners triggered by the setText, setSelection and
     * setChecked calls below compare against the new model and post nothing for values that
     * already match.
     */
    public void onEventMainThread(ItemDetailEvent event) {
        collection = event.getDetail();
        nameEdit.setText(collection.getDisplayName());
        // ordinal() is the reverse of values()[position] in the type listener, so the spinner and
        // the ViewSwitcher both move to this type's index.
        typeSpinner.setSelection(collection.getSourceType().ordinal());
        folderEdit.setText(collection.getPath());
        // Both path fields receive the same value, so whichever panel is shown displays the
        // current path.
        directoryEdit.setText(collection.getPath());
        domainEdit.setText(collection.getDomain());
        shareEdit.setText(collection.getShare());
        serverEdit.setText(collection.getHost());
        usernameEdit.setText(collection.getUsername());
        passwordEdit.setText(collection.getPassword());
        // setChecked calls the checkbox listener only when the state changes, and that listener
        // also updates the enabled state of the credential fields.
        anonymousCheck.setChecked(collection.getGuest());
        orientationSpinner.setSelection(collection.getOrientation().ordinal());
        iconLayoutSpinner.setSelection(collection.getSizing().ordinal());
        backgroundLayoutSpinner.setSelection(collection.getScaleMode().ordinal());
        slideDirectionSpinner.setSelection(collection.getDirection().ordinal());
        // String.valueOf turns a float such as 2.0f into "2.0". That text parses back to the same
        // value, so the watcher stores nothing and posts no PauseEvent.
        magnificationEdit.setText(String.valueOf(collection.getScale()));
        // A zoom such as 100 becomes "100", which passes the range check and equals the model, so
        // no event is posted.
        zoomEdit.setText(String.valueOf(collection.getZoom()));
    }

    //endregion

}
