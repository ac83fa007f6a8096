/*
 * Builds and shows the app's alert dialogs, each chosen by an integer id stored under "args_id" in
 * the fragment arguments. The static show methods copy caller extras into a new arguments Bundle,
 * add the id, and show the fragment under a tag derived from that id. onCreateDialog later reads
 * the id back and builds the matching AlertDialog. Button listeners report the user's choice by
 * posting EventBus events that carry the dialog id and the same arguments Bundle, so receivers
 * tell dialogs apart by id and get the caller's extras back. Ids 4 and 5 are handed to
 * PlayerSelectionFragment instead.
 */
package zendatix.android.dunemediacontroller.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import jcifs.smb.NtlmPasswordAuthentication;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.events.ProgressEvent;
import zendatix.android.dunemediacontroller.events.SourceEvent;
import zendatix.android.dunemediacontroller.events.SourceInfoRequest;
import zendatix.android.dunemediacontroller.events.StartEvent;
import zendatix.android.dunemediacontroller.events.StopEvent;
import zendatix.android.dunemediacontroller.files.NetworkFile;
import zendatix.android.dunemediacontroller.helper.ColorHelper;
import zendatix.android.dunemediacontroller.helper.Utils;

import java.net.MalformedURLException;

public class AppDialogFragment extends DialogFragment {

    /**
     * These inputs are filled only when the credentials dialog (id 8) is built, and its OK
     * listener reads them when the button is pressed.
     */
    private EditText domainInput;
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * Parsed from "args_file" for id 8 and shared by both button listeners of that dialog, so each
     * event names the same file.
     */
    private NetworkFile remoteFile;

    /**
     * Any previous dialog under the same tag is removed before the new one is shown, so repeating
     * an id replaces the open dialog instead of stacking a second one. Caller extras are copied
     * first and "args_id" is written last, so an "args_id" inside args is overridden.
     */
    public static AppDialogFragment showDialog(FragmentManager fm, int id, Bundle args) {
        Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putAll(args);
        }

        arguments.putInt("args_id", id);

        AppDialogFragment fragment = new AppDialogFragment();
        fragment.setArguments(arguments);
        dismissDialog(fm, id);
        fragment.show(fm, dialogTag(id));

        return fragment;
    }

    /**
     * Always uses id 1, which onCreateDialog turns into a title-and-message dialog with a single
     * OK button; the message is a CharSequence so styled text can be passed.
     */
    public static AppDialogFragment showMessageDialog(FragmentManager fm, String title, CharSequence message, Bundle args) {
        Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putAll(args);
        }

        arguments.putString("args_title", title);
        arguments.putCharSequence("args_message", message);
        arguments.putInt("args_id", 1);

        AppDialogFragment fragment = new AppDialogFragment();
        fragment.setArguments(arguments);
        dismissDialog(fm, 1);
        fragment.show(fm, dialogTag(1));

        return fragment;
    }

    /**
     * Stores the file as its canonical path string, which onCreateDialog parses back into a
     * NetworkFile. Credentials are optional: when given, their three values pre-fill the inputs
     * and make the dialog show the incorrect-authentication text. Unlike showDialog, this neither
     * accepts extra arguments nor dismisses an earlier dialog with id 8.
     */
    public static AppDialogFragment showCredentialsDialog(FragmentManager fm, NetworkFile file, NtlmPasswordAuthentication credentials) {
        Bundle arguments = new Bundle();
        arguments.putInt("args_id", 8);
        arguments.putString("args_file", file.getCanonicalPath());
        if (credentials != null) {
            arguments.putString("args_domain", credentials.getDomain());
            arguments.putString("args_username", credentials.getUsername());
            arguments.putString("args_password", credentials.getPassword());
        }

        AppDialogFragment fragment = new AppDialogFragment();
        fragment.setArguments(arguments);
        fragment.show(fm, dialogTag(8));

        return fragment;
    }

    /**
     * Builds a PlayerSelectionFragment rather than an AppDialogFragment, with id 5 and true as the
     * first newInstance flag, which is what sets it apart from showAltOptionsDialog.
     */
    public static PlayerSelectionFragment showOptionsDialog(FragmentManager fm, Bundle args) {
        Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putAll(args);
        }

        arguments.putInt("args_id", 5);

        PlayerSelectionFragment fragment = PlayerSelectionFragment.newInstance(true, false, arguments);
        fragment.show(fm, dialogTag(4));

        return fragment;
    }

    /**
     * Same as showOptionsDialog but with id 4 and false as the first newInstance flag.
     */
    public static PlayerSelectionFragment showAltOptionsDialog(FragmentManager fm, Bundle args) {
        Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putAll(args);
        }

        arguments.putInt("args_id", 4);

        PlayerSelectionFragment fragment = PlayerSelectionFragment.newInstance(false, false, arguments);
        fragment.show(fm, dialogTag(4));

        return fragment;
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state, where a plain commit would throw; nothing happens when no fragment carries the tag.
     */
    public static void dismissDialog(final FragmentManager fm, int id) {
        Fragment dialog = fm.findFragmentByTag(dialogTag(id));
        if (dialog != null) {
            fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id always comes from "args_id". An id with no case, or a credentials file that fails
        // to parse, leaves dialog null, and that null is returned.
        Bundle args = getArguments();
        Dialog dialog = null;

        switch (args.getInt("args_id")) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(args.getString("args_title"));
                builder.setMessage(args.getCharSequence("args_message"));
                // A null listener means the button only closes the dialog and posts no event.
                builder.setNeutralButton(getString(R.string.dialog_button_ok), null);

                dialog = builder.create();
                break;
            case 2:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_error);
                builder.setMessage(R.string.dialog_message_wifi_disabled);

                // In cases 2, 3, 6, 9, 10, 13 and 14 the positive button posts a StopEvent with
                // the dialog id, and in 9, 10, 11, 13 and 14 the negative button posts a
                // StartEvent; here Cancel only closes.
                builder.setPositiveButton(R.string.dialog_button_wifi_settings, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StopEvent(2, getArguments()));
                    }
                });

                builder.setNegativeButton(R.string.dialog_button_cancel, null);

                dialog = builder.create();
                break;
            case 3:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_error);
                builder.setMessage(R.string.dialog_message_ipaddress_blank);

                builder.setPositiveButton(R.string.dialog_button_settings, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StopEvent(3, getArguments()));
                    }

                });

                builder.setNegativeButton(getString(R.string.dialog_button_cancel), null);

                dialog = builder.create();
                break;
            case 6:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_error);
                builder.setMessage(R.string.dialog_message_repository_not_accessible);

                builder.setPositiveButton(getString(R.string.dialog_button_ok), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StopEvent(6, getArguments()));
                    }
                });

                dialog = builder.create();
                // With the fragment not cancelable, back or an outside touch cannot close this
                // dialog, so the OK press and its StopEvent are the only way out.
                setCancelable(false);
                break;
            case 7:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_info);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                // A custom layout is used instead of setMessage so the dialog can hold the HTML
                // message and the extra button.
                View content = inflater.inflate(R.layout.view_info_dialog, null, false);

                TextView messageView = (TextView) content.findViewById(R.id.message);
                // Highlight color as RGB hex, alpha stripped
                String highlightHex = String.format("%X", ColorHelper.getColor(getResources(), R.color.highlighted_text)).substring(2);
                // Example: a color of 0xFF33B5E5 formats as "FF33B5E5", so highlightHex is "33B5E5". It is
                // the first format argument and the version name the second.
                messageView.setText(Html.fromHtml(String.format(getString(R.string.dialog_message_info), highlightHex, DMCApplication.getInstance().getVersionName())));

                Button gplus = (Button) content.findViewById(R.id.gplus);
                gplus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Opens the URL from R.string.google_plus_url with whatever app handles
                        // ACTION_VIEW for it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_plus_url)));
                        startActivity(intent);
                    }
                });

                builder.setView(content);
                dialog = builder.create();
                break;
            case 8:
                try {
                    // The constructor can throw MalformedURLException; the catch below then leaves
                    // dialog null.
                    remoteFile = new NetworkFile(args.getString("args_file"));

                    builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dialog_title_userinfo);

                    inflater = getActivity().getLayoutInflater();
                    content = inflater.inflate(R.layout.userinfo, null, false);

                    // A file with no share shows just the server. Example: server "nas" with share
                    // "media" gives "nas/media", and with no share just "nas".
                    String shareName = remoteFile.getShare() != null ? remoteFile.getServer() + "/" + remoteFile.getShare() : remoteFile.getServer();
                    TextView message = (TextView) content.findViewById(R.id.userinfo_message);
                    // The share name is inserted into the message in the highlight color.
                    message.setText(Utils.formatWithColors(getString(R.string.userinfo_message), ColorHelper.getColor(getResources(), R.color.highlighted_text), shareName));

                    domainInput = (EditText) content.findViewById(R.id.userinfo_domain);
                    usernameInput = (EditText) content.findViewById(R.id.userinfo_username);
                    passwordInput = (EditText) content.findViewById(R.id.userinfo_password);

                    // args_domain is present whenever credentials were passed to
                    // showCredentialsDialog, even with a null domain, so the earlier values are
                    // shown along with the incorrect-authentication text.
                    if (args.containsKey("args_domain")) {
                        domainInput.setText(args.getString("args_domain"));
                        usernameInput.setText(args.getString("args_username"));
                        passwordInput.setText(args.getString("args_password"));
                        TextView authenticationMessage = (TextView) content.findViewById(R.id.authentication_message);
                        authenticationMessage.setText(R.string.incorrect_authentication);
                    }

                    builder.setView(content);

                    builder.setPositiveButton(getString(R.string.dialog_button_ok), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The inputs are read at press time, so whatever the user typed, empty
                            // strings included, goes into the SourceInfoRequest along with the
                            // file.
                            String domain = domainInput.getText().toString();
                            String username = usernameInput.getText().toString();
                            String password = passwordInput.getText().toString();
                            EventBus.getDefault().post(new SourceInfoRequest(remoteFile, domain, username, password));
                        }
                    });

                    builder.setNegativeButton(getString(R.string.dialog_button_skip), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Skip sends the file on without any credentials.
                            EventBus.getDefault().post(new SourceEvent(remoteFile));
                        }
                    });

                    dialog = builder.create();
                    // Fragment-level cancelability decides here, since DialogFragment applies its
                    // own flag to the dialog it shows; false forces a choice between OK and Skip.
                    setCancelable(false);
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_failed_to_connect);
                // args_data is formatted into the message; when the caller left it out,
                // String.format prints "null" in its place.
                builder.setMessage(getString(R.string.dialog_message_failed_to_connect, args.getCharSequence("args_data")));

                // OK sits on the negative button and posts StartEvent, while Retry is the positive
                // button and posts StopEvent.
                builder.setNegativeButton(R.string.dialog_button_ok, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StartEvent(9, getArguments()));
                    }
                });

                builder.setPositiveButton(R.string.dialog_button_retry, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StopEvent(9, getArguments()));
                    }
                });

                dialog = builder.create();
                setCancelable(false);
                break;
            case 10:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_start_playback);
                builder.setMessage(R.string.dialog_message_start_playback);

                // Cancel posts StartEvent and Start posts StopEvent, the same button-to-event
                // mapping as id 9.
                builder.setNegativeButton(R.string.dialog_button_cancel, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StartEvent(10, getArguments()));
                    }
                });

                builder.setPositiveButton(R.string.dialog_button_start, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StopEvent(10, getArguments()));
                    }
                });

                dialog = builder.create();
                setCancelable(false);
                break;
            case 11:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_error);
                // args_data is formatted into the message the same way as for id 9.
                builder.setMessage(getString(R.string.player_message_missing_capabilities, args.getCharSequence("args_data")));
                builder.setCancelable(false);
                builder.setNegativeButton(getString(R.string.dialog_button_ok), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StartEvent(11, getArguments()));
                    }
                });

                dialog = builder.create();
                setCancelable(false);
                break;
            case 12:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_set_background);

                // Tapping an entry closes the dialog and posts a ProgressEvent whose which is the
                // tapped index in R.array.set_background_values, counting from 0.
                builder.setItems(R.array.set_background_values, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new ProgressEvent(12, which, getArguments()));
                    }
                });

                dialog = builder.create();

                break;
            case 13:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_crash_report);
                builder.setMessage(getString(R.string.dialog_message_crash_report));
                builder.setCancelable(false);
                // Proceed posts StopEvent and Cancel posts StartEvent, each with id 13; the report
                // dialog below mirrors this with id 14.
                builder.setPositiveButton(R.string.dialog_button_proceed, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StopEvent(13, getArguments()));
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_button_cancel), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StartEvent(13, getArguments()));
                    }
                });

                dialog = builder.create();
                setCancelable(false);
                break;
            case 14:
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_title_report);
                builder.setMessage(getString(R.string.dialog_message_report));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.dialog_button_proceed, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StopEvent(14, getArguments()));
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_button_cancel), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new StartEvent(14, getArguments()));
                    }
                });

                dialog = builder.create();
                setCancelable(false);
                break;
        }

        return dialog;
    }

    private static String dialogTag(int id) {
        // Example: id 8 gives "FRAGMENT_DIALOG_8_ID"; dismissDialog relies on this same format to
        // find a shown dialog.
        return "FRAGMENT_DIALOG_" + id + "_ID";
    }

}
