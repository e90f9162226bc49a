package com.telteno.ms.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.R;

/**
 * Shows one infection of the list: its name, the infection found and where. "Delete" reports
 * BUTTON_POSITIVE (-1), which the list takes as the request to remove this one item.
 */
public class InfectionDetailsDialog extends BaseDialog implements DialogInterface.OnClickListener {

    /** The bundle carries "infectedFile" (InfectedFile) and "infectedFileName" (String). */
    public static InfectionDetailsDialog newInstance(Bundle args) {
        InfectionDetailsDialog dialog = new InfectionDetailsDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        InfectedFile file = getArguments().getParcelable("infectedFile");
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("infectedFileName"))
                .setMessage(file == null ? null : file.infectionName + "\n" + file.name)
                .setPositiveButton(R.string.antivirus_delete, this)
                .setNegativeButton(R.string.dlg_button_cancel, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultCode = which;
    }
}
