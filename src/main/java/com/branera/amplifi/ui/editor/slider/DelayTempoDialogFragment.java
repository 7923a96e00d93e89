/*
 * Builds a dialog with one numeric field, prefilled from the buffer's tempo. On OK, it parses the
 * text and passes the number to whichever fragment fills the editor container at that moment.
 * Cancel only closes the dialog, and the buffer is read for the prefill but never written here.
 */
package com.branera.amplifi.ui.editor.slider;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.EditText;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.device.EditorBuffer;

import java.util.Locale;

import roboguice.fragment.RoboDialogFragment;

/**
 * Lets the user type the tempo in beats per minute. It is shown from the sliders screen without
 * a target, so on OK it looks up the fragment in the editor container (the sliders) and hands it
 * the tempo through DelayActionListener.
 */
public class DelayTempoDialogFragment extends RoboDialogFragment {

    @Inject
    private EditorBuffer editorBuffer;

    private EditText tempoEditText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        tempoEditText = new EditText(getActivity());
        // Accepts digits with an optional decimal point, with no sign flag.
        tempoEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        tempoEditText.setHint(R.string.editor_tempo_dialog_hint);
        // Locale.US forces a dot as the decimal separator, which Float.parseFloat expects; e.g.
        // 120 becomes 120.0 whatever the device language.
        tempoEditText.setText(String.format(Locale.US, "%.1f", editorBuffer.getTempo()));

        return new AlertDialog.Builder(getActivity(), R.style.alertDialog)
                .setTitle(R.string.editor_tempo)
                .setView(tempoEditText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onTempoEntered(tempoEditText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Text that is not a number is ignored.
     */
    void onTempoEntered(String text) {
        float tempo;
        try {
            // Blank text or a lone dot throws and is ignored. A number is passed on as typed, with
            // no range applied here.
            tempo = Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return;
        }
        // Looks up the container when OK is pressed, so the tempo goes to whichever screen is
        // there; if that screen is not a DelayActionListener, the value is dropped.
        Fragment shown = getFragmentManager().findFragmentById(R.id.fl_editor_container);
        if (shown instanceof DelayActionListener) {
            ((DelayActionListener) shown).onDelaySet(tempo);
        }
    }

    /**
     * Implemented by a screen that wants to receive the typed tempo.
     */
    public interface DelayActionListener {
        void onDelaySet(float delayValue);
    }
}
