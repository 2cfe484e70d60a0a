/*
 * Shows a dialog with one on/off switch and one text field, seeded from status and osdString, and
 * reports user actions through OnOSDListener instead of changing its own state. setOSDInfo must
 * run before the dialog is created, because onCreateDialog reads those fields only once. After
 * that, setSwitch updates the status and the switch image. Tapping the switch asks the listener
 * for the opposite state, and confirming non-empty text passes it to onOSDSetString.
 */
package com.dormenix.ui.wedget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.rt_ufo_together.R;

public class OSDDialog extends DialogFragment implements View.OnClickListener {


    OnOSDListener onOSDListener;
    /**
     * A value of 1 means on; any other value is treated as off.
     */
    int status = 0;
    String osdString = "";
    ImageView osdSwitch;
    EditText editOsd;


    public interface OnOSDListener {
        public void onOSDStateChange(int isOn);
        public void onOSDSetString(String osdText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.rt_layout_dialog_set_osd, null);

        osdSwitch = (ImageView) view.findViewById(R.id.osd_switch);
        editOsd = (EditText) view.findViewById(R.id.edit_osd);
        // The fragment itself handles switch taps, in onClick below.
        osdSwitch.setOnClickListener(this);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        builder.setView(view);

        if (status == 1) {
            osdSwitch.setImageResource(R.mipmap.on);
        } else {
            osdSwitch.setImageResource(R.mipmap.off);
        }

        osdSwitch.setTag(status);
        editOsd.setText(osdString);

        // Add action buttons
        builder.setPositiveButton(R.string.Confirm_the_text_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Empty text shows a toast and returns before the listener, so onOSDSetString
                // never receives an empty string.
                if (editOsd.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.osd_text_is_null),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (onOSDListener != null)
                    onOSDListener.onOSDSetString(editOsd.getText().toString());
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }


    public void setOSDInfo(int status, String string) {
        this.status = status;
        this.osdString = string;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Must be called only after onCreateDialog, because osdSwitch is assigned only there.
     */
    public void setSwitch(int status) {
        this.status = status;
        if (status == 1) {
            osdSwitch.setImageResource(R.mipmap.on);
        } else {
            osdSwitch.setImageResource(R.mipmap.off);
        }
    }



    public void setOnOSDListener(OnOSDListener onOSDListener) {
        this.onOSDListener = onOSDListener;
    }

    @Override
    public void onClick(View v) {
        if (onOSDListener != null) {
            // Requests the inverse of the current status (1 becomes 0, and any other value becomes
            // 1) without changing status; the shown image changes only when setSwitch is called.
            onOSDListener.onOSDStateChange((status == 1 ? 0 : 1));
        }
    }
}
