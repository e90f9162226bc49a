/*
 * Shows app dialogs chosen by numeric code and passes the user's answers back through
 * IDialogListener. Each public show method maps the code to a category with getDialogCategory. If
 * the category is the wrong one, it shows nothing and returns null. Otherwise showDialog writes
 * the category and code into the fragment arguments and shows a LocalDialog under the caller's
 * tag. The static dialogShowing flag lets only one such dialog show at a time; clicks, cancel,
 * dismiss and dismissDialog all clear it. Static fields keep the last input field and progress
 * widgets, so getInputText, clearInputText and updateProgress can reach them from outside the
 * dialog.
 */
package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.arch.lifecycle.LiveData$2;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.ms.fsafe.R;
import com.telteno.ms.settings.ApplicationSettings;

import app.core.ActivityHost;
import app.core.BaseDialogFragment;
import app.core.Product;
import app.core.PrefStore;
import app.core.TaskExecutors;

public class AppDialog {
    /**
     * Set only when a progress-bar dialog (category 6) is built. They keep pointing at that
     * dialog's views, so updateProgress writes into the most recently built one.
     */
    private static ProgressBar progressBar;
    private static TextView progressText;

    /**
     * Returns the tag when the dialog was shown. Returns null when the code is not a message code,
     * when another dialog is flagged as showing, or when showing throws. For example, 104 maps to
     * category 2 and is shown, while 200 maps to category 3 and returns null without showing
     * anything.
     */
    public static String showMessageDialog(final int dialogCode, final Bundle bundle, final String tag,
                                           final ActivityHost host,
                                           final IDialogListener listener) {
        String result = null;
        final int dialogCategory = AppDialog.getDialogCategory(dialogCode);
        if (dialogCategory == 2) {
            if (AppDialog.showDialog(dialogCategory, dialogCode, bundle, tag, host, listener, null) == true) {
                result = tag;
            }
        }
        return result;
    }

    /**
     * Passes no bundle, so showDialog builds a fresh one holding only the category and code.
     */
    public static String showProgressDialog(final int dialogCode, final String tag, final ActivityHost host,
                                            final IDialogListener listener) {
        String result = null;
        final int dialogCategory = AppDialog.getDialogCategory(dialogCode);
        if (dialogCategory == 1) {
            if (AppDialog.showDialog(dialogCategory, dialogCode, null, tag, host, listener, null) == true) {
                result = tag;
            }
        }
        return result;
    }

    /**
     * Callers may put positive_button_res_id, negative_button_res_id, param1 and param2 into
     * params; the category 3 build reads them.
     */
    public static String showConfirmDialog(final int dialogCode, final Bundle params, final String tag,
                                           final ActivityHost host,
                                           final IDialogListener listener) {
        String result = null;
        final int dialogCategory = AppDialog.getDialogCategory(dialogCode);
        if (dialogCategory == 3) {
            if (AppDialog.showDialog(dialogCategory, dialogCode, params, tag, host, listener, null) == true) {
                result = tag;
            }
        }
        return result;
    }

    /**
     * List picks from these dialogs come back through onItemSelected rather than onResult.
     */
    public static String showChoiceDialog(final int dialogCode, final String tag, final ActivityHost host,
                                          final IDialogListener listener) {
        String result = null;
        final int dialogCategory = AppDialog.getDialogCategory(dialogCode);
        if (dialogCategory == 4) {
            if (AppDialog.showDialog(dialogCategory, dialogCode, null, tag, host, listener, null) == true) {
                result = tag;
            }
        }
        return result;
    }

    public static String showInputDialog(final String tag, final ActivityHost host, final IDialogListener listener) {
        String result = null;
        // Code 400 is the only code mapped to category 5, so this check passes with the current
        // mapping.
        final int dialogCategory = AppDialog.getDialogCategory(400);
        if (dialogCategory == 5) {
            if (AppDialog.showDialog(dialogCategory, 400, null, tag, host, listener, null) == true) {
                result = tag;
            }
        }
        return result;
    }

    /**
     * params must carry param1, which the category 6 build uses as the bar maximum and as the
     * total in the counter text.
     */
    public static String showProgressBarDialog(final Bundle params, final String tag, final ActivityHost host,
                                               final IDialogListener listener) {
        String result = null;
        final int dialogCategory = AppDialog.getDialogCategory(500);
        if (dialogCategory == 6) {
            if (AppDialog.showDialog(dialogCategory, 500, params, tag, host, listener, null) == true) {
                result = tag;
            }
        }
        return result;
    }

    public static String showIconDialog(final int dialogCode, final String tag, final ActivityHost host,
                                        final IDialogListener listener) {
        String result = null;
        final int dialogCategory = AppDialog.getDialogCategory(dialogCode);
        if (dialogCategory == 7) {
            if (AppDialog.showDialog(dialogCategory, dialogCode, null, tag, host, listener, null) == true) {
                result = tag;
            }
        }
        return result;
    }

    /**
     * params supply param1 and param2, passed as the hour and minute of the TimePickerDialog;
     * timeListener receives the chosen time.
     */
    public static String showTimePickerDialog(final Bundle params, final String tag, final ActivityHost host,
                                              final IDialogListener listener,
                                              final TimePickerDialog.OnTimeSetListener timeListener) {
        String result = null;
        final int dialogCategory = AppDialog.getDialogCategory(800);
        if (dialogCategory == 9) {
            if (AppDialog.showDialog(dialogCategory, 800, params, tag, host, listener, timeListener) == true) {
                result = tag;
            }
        }
        return result;
    }

    /**
     * Returns true only when a fragment with the tag was found and dismissed; a missing fragment
     * ends in the caught NullPointerException and returns false.
     */
    public static boolean dismissDialog(final String tag, final ActivityHost host) {
        boolean result = false;
        try {
            // The flag is cleared before the lookup, so new dialogs can be shown even when no
            // fragment with this tag is found.
            LocalDialog.dialogShowing = false;
            final Product q = host.fragmentController.fragmentHost.fragmentManager;
            q.executePending();
            final BaseDialogFragment d = (BaseDialogFragment) q.findFragmentByTag(tag);
            d.dismissDialog(false);
            result = true;
        } catch (final NullPointerException e) {
        } catch (final IllegalStateException e) {
        }
        return result;
    }

    /**
     * Drops the dialog's listener, so its later click, cancel or dismiss reports nothing. When no
     * fragment has the tag, the caught NullPointerException makes this a no-op.
     */
    public static void clearListener(final String tag, final ActivityHost host) {
        try {
            final Product q = host.fragmentController.fragmentHost.fragmentManager;
            final LocalDialog d = (LocalDialog) q.findFragmentByTag(tag);
            d.listener = null;
        } catch (final NullPointerException e) {
        } catch (final IllegalStateException e) {
        }
    }

    /**
     * Codes that are not listed give -1, which no show method accepts; for example, 107 and 206
     * are refused. No code maps to category 8.
     */
    private static int getDialogCategory(final int dialogCode) {
        int result = -1;

        switch (dialogCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                result = 1;
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
            case 109:
            case 110:
            case 111:
            case 113:
            case 114:
                result = 2;
                break;
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 208:
            case 209:
            case 211:
            case 212:
                result = 3;
                break;
            case 302:
            case 304:
            case 305:
            case 307:
                result = 4;
                break;
            case 400:
                result = 5;
                break;
            case 500:
                result = 6;
                break;
            case 604:
            case 605:
                result = 7;
                break;
            case 800:
                result = 9;
                break;
            default:
        }
        return result;
    }

    /**
     * Returns false without showing while dialogShowing is set. The caller's Bundle is used
     * directly, not copied, so the dialogtype and dialogcode entries are written into the caller's
     * object.
     */
    private static boolean showDialog(final int dialogCategory, final int dialogCode, final Bundle params,
                                      final String tag, final ActivityHost host,
                                      final IDialogListener listener,
                                      final TimePickerDialog.OnTimeSetListener timeListener) {
        boolean result = false;

        if (LocalDialog.dialogShowing == false) {
            // Create bundle with all arguments
            Bundle tempBundle = params;
            if (tempBundle == null) {
                tempBundle = new Bundle();
            }
            tempBundle.putInt("dialogtype", dialogCategory);
            tempBundle.putInt("dialogcode", dialogCode);

            // Create dialog
            final LocalDialog d = LocalDialog.newInstance(listener);
            if (timeListener != null) {
                d.timeListener = timeListener;
            }
            // Show dialog
            try {
                d.setArguments(tempBundle);
                d.setStyle(0, 0);
                // If show throws either caught exception, the method returns false and the flag is
                // left unset, so a later request can still show.
                d.show(host.fragmentController.fragmentHost.fragmentManager, tag);
            } catch (final NullPointerException e) {
                return false;
            } catch (final IllegalStateException e) {

                return false;
            }

            // Set only after show returns normally; it stays set until a click, cancel, dismiss or
            // dismissDialog clears it.
            LocalDialog.dialogShowing = true;

            result = true;
        }
        return result;
    }

    /**
     * resultType is 1 for cancel, 2 for the positive button, 3 for negative, 4 for neutral and 5
     * for dismiss; content is the text typed into an input dialog, otherwise the dialog's tag.
     */
    public interface IDialogListener {
        void onResult(final int resultType, final String content);

        void onItemSelected(final int selectedItem, final String content);
    }

    public static class LocalDialog extends BaseDialogFragment
            implements
            DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener,
            DialogInterface.OnDismissListener {

        /**
         * Static, so it is shared by every LocalDialog and allows one dialog at a time across the
         * whole class.
         */
        static boolean dialogShowing = false;
        IDialogListener listener;
        TimePickerDialog.OnTimeSetListener timeListener;

        /**
         * The listener lives only in this field, not in the arguments. A fragment that the
         * framework recreates has none, and its results are dropped by the null checks.
         */
        public static LocalDialog newInstance(final IDialogListener listener) {
            final LocalDialog fragment = new LocalDialog();
            fragment.listener = listener;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // An existing LocalDialog.this.dialog is reused, so the switch runs only when no dialog has
            // been built yet.
            Dialog dialog = this.dialog;
            if (dialog == null) {
                // The category that showDialog stored; it picks which kind of platform dialog is
                // built.
                final int dialogType = this.getArguments().getInt("dialogtype");
                switch (dialogType) {
                    case 1:
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        dialog = progressDialog;
                        final int dialogName = this.getArguments().getInt("dialogcode");
                        switch (dialogName) {
                            case 1:
                                progressDialog.setMessage(getString(2131689492));
                                // Every progress code sets cancelable to false; when a dialog
                                // object already exists, it is also updated directly.
                                cancelable = false;
                                if (LocalDialog.this.dialog != null) {
                                    LocalDialog.this.dialog.setCancelable(cancelable);
                                }
                                break;
                            case 2:
                                progressDialog.setMessage(getString(2131689953));
                                cancelable = false;
                                if (LocalDialog.this.dialog != null) {
                                    LocalDialog.this.dialog.setCancelable(cancelable);
                                }
                                break;
                            case 3:
                                progressDialog.setMessage(getString(2131690270));
                                cancelable = false;
                                if (LocalDialog.this.dialog != null) {
                                    LocalDialog.this.dialog.setCancelable(cancelable);
                                }
                                break;
                            case 4:
                            // Codes 4 and 8 share the same message.
                            case 8:
                                progressDialog.setMessage(getString(2131690072));
                                cancelable = false;
                                if (LocalDialog.this.dialog != null) {
                                    LocalDialog.this.dialog.setCancelable(cancelable);
                                }
                                break;
                            case 5:
                                progressDialog.setMessage(getString(2131689930));
                                cancelable = false;
                                if (LocalDialog.this.dialog != null) {
                                    LocalDialog.this.dialog.setCancelable(cancelable);
                                }
                                break;
                            case 6:
                                progressDialog.setMessage(getString(2131689903));
                                cancelable = false;
                                if (LocalDialog.this.dialog != null) {
                                    LocalDialog.this.dialog.setCancelable(cancelable);
                                }
                                // The back key is routed to onCancel, so the listener still gets
                                // result 1 although the dialog is not cancelable; other keys are
                                // left to the default handling.
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    public boolean onKey(final DialogInterface keyDialog, final int keyCode, final KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            onCancel(keyDialog);
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    }
                                });
                                break;
                            case 7:
                                progressDialog.setMessage(getString(2131689902));
                                cancelable = false;
                                if (LocalDialog.this.dialog != null) {
                                    LocalDialog.this.dialog.setCancelable(cancelable);
                                }
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    public boolean onKey(final DialogInterface keyDialog, final int keyCode, final KeyEvent event) {
                                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                                            onCancel(keyDialog);
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    }
                                });
                                break;
                            // An unknown progress code gives a progress dialog with no message.
                            default:
                                break;
                        }
                        break;
                    case 7:
                        final Resources iconRes = getResources();
                        String str2 = null;
                        String str = null;
                        final int dialogType2 = this.getArguments().getInt("dialogcode");
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                        // Code 604 sets only a message and icon. Code 605 also sets a title, and
                        // any other code leaves title and message null.
                        switch (dialogType2) {
                            case 604:
                                str = getString(2131689535);
                                builder.setIcon(2131165476);
                                break;
                            case 605:
                                str = iconRes.getString(2131689912);
                                str2 = "F-Safe";
                                builder.setIcon(2131165457);
                                break;
                            default:
                                break;
                        }
                        // The button label comes from positive_button_res_id when the arguments
                        // hold it, otherwise from the default resource; this fragment handles the
                        // click.
                        builder.setPositiveButton(this.getArguments().containsKey("positive_button_res_id")
                                        ? this.getArguments().getInt("positive_button_res_id") : 2131690027, this)
                                .setTitle(str2)
                                .setMessage(str);
                        dialog = builder.create();
                        break;
                    case 2:
                        String message = null;
                        int stringId = -1;

                        final Resources res = getResources();
                        // Default title
                        String title = res.getString(2131689817);
                        // Choose message ID based on dialogName

                        final int dialogName2 = this.getArguments().getInt("dialogcode");
                        final AlertDialog.Builder builder2 = new AlertDialog.Builder(this.getActivity());
                        // Each code sets either a resource id or a ready string. Code 106 also
                        // replaces the default title with the title and message passed in the
                        // arguments.
                        switch (dialogName2) {
                            case 100:
                                stringId = 2131689821;
                                break;
                            case 101:
                                message = res.getString(2131689934, "F-Safe");
                                break;
                            case 102:
                            case 103:
                                message = res.getString(2131690257, "F-Safe");
                                break;
                            case 104:
                                message = res.getString(2131689820,
                                        getArguments().getCharSequence("param1"));
                                break;
                            case 105:
                                stringId = 2131689932;
                                break;
                            case 106:
                                title = getArguments().getString("title");
                                message = getArguments().getString("message");
                                break;
                            case 108:
                                stringId = 2131689911;
                                break;
                            case 109:
                                message = res.getString(2131689913, res.getString(2131689668));
                                break;
                            case 110:
                                stringId = 2131689901;
                                break;
                            case 111:
                                stringId = 2131689909;
                                break;
                            case 113:
                                stringId = 2131689819;
                                break;
                            case 114:
                                stringId = 2131689818;
                                break;
                            default:
                                break;
                        }

                        builder2.setPositiveButton(2131690027, this).setTitle(title).setIcon(2131165462);
                        // The resource id wins whenever it was set. Otherwise the string is used,
                        // which stays null for an unknown code.
                        if (stringId != -1) {
                            builder2.setMessage(stringId);
                        } else {
                            builder2.setMessage(message);
                        }
                        dialog = builder2.create();
                        break;
                    case 4:
                        final PrefStore prefs = ApplicationSettings.getInstance();
                        final AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
                        final int dialogName3 = this.getArguments().getInt("dialogcode");
                        switch (dialogName3) {
                            case 302:
                                // Items come from the param1 string list in the arguments, and the
                                // first item starts checked.
                                builder3.setSingleChoiceItems(new ArrayAdapter<String>(getActivity(),
                                                android.R.layout.select_dialog_item,
                                                this.getArguments().getStringArrayList("param1")), 0, this)
                                        .setTitle(2131689542);
                                break;
                            case 304:
                                // The stored setting is 1-based and the list index 0-based. For
                                // example, a stored 2 checks the second item (index 1), and a
                                // stored 0 gives -1, which checks nothing.
                                int checkedSF = prefs.getInt(ApplicationSettings.Key.SCAN_FREQUENCY) - 1;
                                Resources resources = getActivity().getResources();
                                String[] values = new String[]{
                                        resources.getString(2131689730),
                                        resources.getString(2131690294),
                                        resources.getString(2131689976)
                                };
                                builder3.setTitle(2131690153)
                                        .setSingleChoiceItems(values, checkedSF, this)
                                        .setNegativeButton(2131689687, this);
                                break;
                            case 305:
                                // Same 1-based to 0-based shift as the frequency list, applied to
                                // the week-day names.
                                int checkedSD = prefs.getInt(ApplicationSettings.Key.SCAN_DAY) - 1;
                                String[] dayNames = LiveData$2.getWeekDayNames();
                                builder3.setTitle(2131690155)
                                        .setSingleChoiceItems(dayNames, checkedSD, this)
                                        .setNegativeButton(2131689687, this);
                                break;
                            case 307:
                                CharSequence[] optionLabels = UiHelper.getOptionLabels(getResources());
                                // A plain list without radio buttons; a tap reaches onClick with
                                // the item index.
                                builder3.setTitle(2131690083)
                                        .setItems(optionLabels, this)
                                        .setNegativeButton(2131689687, this);
                                break;
                            default:
                                break;
                        }

                        dialog = builder3.create();
                        break;
                    case 3:
                        final AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                        final StringBuffer msg = new StringBuffer();
                        final Resources res2 = getResources();
                        // The default labels apply when the caller's bundle lacks these keys.
                        final int positiveButtonTextId = getArguments().getInt("positive_button_res_id", 2131690298);
                        final int negativeButtonTextId = getArguments().getInt("negative_button_res_id", 2131690002);
                        final int dialogName4 = this.getArguments().getInt("dialogcode");
                        switch (dialogName4) {
                            case 200:
                                // param1 here is a string resource id whose text is put into the
                                // message, not the text itself.
                                msg.append(res2.getString(2131689714, res2.getString(getArguments().getInt("param1"))));
                                break;
                            case 201:
                                msg.append(res2.getString(2131689917));
                                // Code 201 is the only confirm dialog made non-cancelable.
                                cancelable = false;
                                if (LocalDialog.this.dialog != null) {
                                    LocalDialog.this.dialog.setCancelable(cancelable);
                                }
                                break;
                            case 202:
                                msg.append(res2.getString(2131689998, getArguments().getString("param1"),
                                        getArguments().getInt("param2")));
                                msg.append("\n\n");
                                msg.append(res2.getString(2131690000));
                                break;
                            case 203:
                                msg.append(res2.getString(2131689999, ""));
                                break;
                            case 204:
                                msg.append(res2.getString(2131690081));
                                break;
                            case 208:
                                msg.append(res2.getString(2131689522));
                                break;
                            case 209:
                                msg.append(res2.getString(2131690225));
                                break;
                            case 211:
                                String confirmTitle = res2.getString(2131690259);
                                msg.append(res2.getString(2131689820, getArguments().getCharSequence("param1")));
                                // Code 211 is the only confirm dialog given a title and icon.
                                dlg.setTitle(confirmTitle)
                                        .setIcon(R.drawable.ultralight_notification_scanning_icon);
                                break;
                            case 212:
                                msg.append(String.format(res2.getString(2131690138),
                                        res2.getString(2131689702), res2.getString(2131689964)));
                                break;
                            default:
                        }
                        dialog = dlg.setPositiveButton(positiveButtonTextId, this)
                                .setNegativeButton(negativeButtonTextId, this)
                                .setMessage(msg.toString())
                                .create();
                        break;
                    case 5:
                        // Only code 400 builds a dialog in this branch.
                        dialog = null;
                        AlertDialog.Builder builder4 = new AlertDialog.Builder(getActivity());
                        // Set stored dialog content if available,
                        // else the current input text.
                        String temp = getArguments().getString("dialogcontent");
                        if (temp == null) {
                            temp = AppDialog.getInputText();
                        }
                        final int dialogName5 = getArguments().getInt("dialogcode");
                        switch (dialogName5) {
                            case 400: {
                                // Both values read the same dimension. The field is padded evenly
                                // by it, while the title gets twice that on the left and right,
                                // the same on top and none at the bottom.
                                int p = (int) getResources().getDimension(2131099657);
                                int q = (int) getResources().getDimension(2131099657);
                                TextView tv = new TextView(getActivity());
                                tv.setText(2131689816);
                                if (UiHelper.isSmallScreen(getActivity())) {
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(2131099690));
                                } else {
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(2131099692));
                                }
                                tv.setPadding(q << 1, q, q << 1, 0);
                                builder4.setCustomTitle(tv);
                                // Kept in a static field so getInputText and readInput can read
                                // the text, including after the dialog closes; each newly built
                                // input dialog replaces it.
                                AppDialog.inputField = new EditText(getActivity());
                                AppDialog.inputField.setInputType(InputType.TYPE_CLASS_TEXT |
                                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                AppDialog.inputField.setFilters(UiHelper.activationCodeFilters);
                                AppDialog.inputField.addTextChangedListener(new TextWatcher() {

                                    public void afterTextChanged(Editable s) {
                                    }

                                    public void beforeTextChanged(CharSequence s, int start,
                                                                  int count, int after) {
                                    }

                                    public void onTextChanged(CharSequence s, int start, int before,
                                                              int count) {
                                        // The positive button is enabled only while the whole text
                                        // matches the activation pattern; the instanceof check
                                        // skips the update while no AlertDialog is stored yet.
                                        if (LocalDialog.this.dialog instanceof AlertDialog) {
                                            boolean valid = isValidInput(AppDialog.inputField.getText().toString());
                                            ((AlertDialog) LocalDialog.this.dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
                                        }
                                    }
                                });
                                // Setting the stored or current text here fires the watcher before
                                // the dialog exists. The show listener below repeats the check, so
                                // the button starts enabled only for valid prefilled text.
                                AppDialog.inputField.setText(temp);
                                // Puts the cursor after any prefilled text.
                                AppDialog.inputField.setSelection(AppDialog.inputField.getText().length());
                                AppDialog.inputField.setPadding(p, p, p, p);
                                builder4.setView(AppDialog.inputField);
                                builder4.setPositiveButton(getText(2131690027), this);
                                builder4.setNegativeButton(getText(2131689687), this);
                                dialog = builder4.create();
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                    public void onShow(DialogInterface shownDialog) {
                                        boolean valid = isValidInput(AppDialog.inputField.getText().toString());
                                        ((AlertDialog) shownDialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
                                    }
                                });
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 6:
                        dialog = new Dialog(getActivity());
                        dialog.setContentView(2131361911);
                        dialog.setTitle(getString(2131689811));
                        progressBar = (ProgressBar) dialog.findViewById(R.id.app_progress_bar);
                        progressText = (TextView) dialog.findViewById(R.id.app_progress_title);
                        // The counter starts at zero out of the param1 total; for example, param1
                        // of 12 shows "0 / 12".
                        progressText.setText(String.format("%d / %d", 0, this.getArguments().getInt("param1")));
                        progressBar.setMax(this.getArguments().getInt("param1"));
                        // This dialog cannot be closed by back or outside taps; it ends only
                        // through dismissDialog.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        cancelable = false;
                        if (LocalDialog.this.dialog != null) {
                            LocalDialog.this.dialog.setCancelable(cancelable);
                        }
                        break;
                    case 9:
                        final int dialogName6 = this.getArguments().getInt("dialogcode");
                        // Only code 800 yields a time picker, using a 24-hour clock when the
                        // device setting asks for one.
                        dialog = dialogName6 == 800
                                ? new TimePickerDialog(getActivity(),
                                timeListener,
                                getArguments().getInt("param1"),
                                getArguments().getInt("param2"),
                                DateFormat.is24HourFormat(getActivity()))
                                : null;
                        break;
                    default:
                        // Unlisted categories fall back to the base class dialog.
                        dialog = super.onCreateDialog(savedInstanceState);
                        break;
                }
            }
            // Applied to every dialog, whether newly built or reused, so outside taps never close
            // it.
            dialog.setCanceledOnTouchOutside(false);
            updateState(true);
            return dialog;
        }

        /**
         * The whole string must match the pattern, not just part of it.
         */
        static boolean isValidInput(String input) {
            return UiHelper.activationCodePattern.matcher(input).matches();
        }

        /**
         * Button constants map to result types: neutral 4, negative 3, positive 2. Any other value
         * is a list index. It is reported through onItemSelected only for choice dialogs (category
         * 4), and there the listener is kept. Other dialog types ignore such taps and leave the
         * flag as it is.
         */
        public void onClick(final DialogInterface dialog, final int selectedOption) {
            int reason;
            String text = null;
            switch (selectedOption) {
                case AlertDialog.BUTTON_NEUTRAL: // -3
                    reason = 4;
                    break;
                case AlertDialog.BUTTON_NEGATIVE: // -2
                    reason = 3;
                    break;
                case AlertDialog.BUTTON_POSITIVE: // -1
                    reason = 2;
                    break;
                default:
                    // List item picked in a choice dialog
                    if (this.getArguments().getInt("dialogtype") == 4) {
                        dialogShowing = false;
                        text = readInput();
                        if (listener != null) {
                            listener.onItemSelected(selectedOption, text);
                        }
                    }
                    return;
            }
            dialogShowing = false;
            text = readInput();
            if (listener != null) {
                listener.onResult(reason, text);
                // Clearing the listener after the first result stops the cancel or dismiss that
                // follows from reporting again. For example, a positive click followed by
                // dismissal gives only onResult(2, ...).
                listener = null;
            }
        }

        /**
         * Reports result 1 once, then lets the base class finish cancelling.
         */
        public void onCancel(final DialogInterface dialog) {
            dialogShowing = false;
            String text = this.readInput();
            if (listener != null) {
                listener.onResult(1, text);
                listener = null;
            }
            super.onCancel(dialog);
        }

        /**
         * Reports result 5 only when no earlier click or cancel has already cleared the listener.
         */
        public void onDismiss(final DialogInterface dialog) {
            String text = this.readInput();
            dialogShowing = false;
            text = readInput();
            if (listener != null) {
                listener.onResult(5, text);
                listener = null;
            }
            super.onDismiss(dialog);
        }

        /**
         * What the listener gets with a result: the text typed into the input dialog, otherwise
         * the dialog's tag, which the listeners compare.
         */
        String readInput() {
            return getArguments().getInt("dialogtype") == 5 ? AppDialog.getInputText() : getTag();
        }

        @Override
        public void onDestroyView() {
            // Detaching the dismiss listener while the view is torn down keeps that dismissal from
            // reaching onDismiss, so no result 5 is sent and the listener and flag are left as
            // they are.
            if (LocalDialog.this.dialog != null && this.getShowsDialog()) {
                LocalDialog.this.dialog.setOnDismissListener(null);
            }
            super.onDestroyView();
        }
    }

    /**
     * Shared by every input dialog; it stays null until the first one is built.
     */
    static EditText inputField = null;

    /**
     * Returns an empty string until an input dialog has been built.
     */
    public static String getInputText() {
        String result = "";
        if (inputField != null) {
            result = inputField.getText().toString();
        }
        return result;
    }

    /**
     * Clearing the text also fires the field's watcher, which disables the positive button when
     * the empty string fails the pattern.
     */
    public static void clearInputText() {
        if (inputField != null) {
            inputField.setText("");
        }
    }

    /**
     * Does nothing until a progress-bar dialog has been built. Both values are divided by 1024
     * with truncation. For example, maxSize 5120 and keepAliveSeconds 10240 give bar max 10,
     * progress 5 and "5 / 10", while any value under 1024 shows as 0.
     */
    public static void updateProgress(TaskExecutors progress) {
        if ((progressBar != null) && (progressText != null)) {
            int c = progress.maxSize / 1024;
            int m = progress.keepAliveSeconds / 1024;
            progressBar.setMax(m);
            progressBar.setProgress(c);
            progressText.setText(String.format("%d / %d", c, m));
        }
    }
}
