/*
 * Builds a single-choice AlertDialog from the requirement set before showing. The labels are the
 * requirement's list values: formatted numbers for NUM_LIST, or the names unchanged for ENUM. The
 * checked row is the one whose entry matches the requirement's current decimal or string value.
 * The listener receives the tapped row's index, which is also the index into the requirement's own
 * list, because the labels are added in list order.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import formatting.NumberFormats;

/**
 * Lets the user pick the value of a list requirement: one of its numbers (NUM_LIST) or one of its
 * named values (ENUM). The current value is checked. A pick is reported with its position in the
 * requirement's list and closes the dialog.
 */
public class AttributeListDialog extends DialogFragment {

    public interface AttributeListListener {
        void onValueSelected(Requirement requirement, int position);
    }

    /**
     * Both are plain fields, not fragment arguments, so they must be set before the dialog is
     * shown.
     */
    private Requirement requirement;
    private AttributeListListener listener;

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    public void setListener(AttributeListListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        List<String> items = new ArrayList<>();
        // -1 checks no row. It stays -1 when no entry equals the current value, and for a value of
        // any other type, which also leaves the list empty.
        int checked = -1;
        Requirement.Value value = requirement != null ? requirement.getValue() : null;
        if (value != null) {
            if (value.getValueType() == Requirement.ValueType.NUM_LIST && value.getTypeNumListValues() != null) {
                DecimalFormat format = NumberFormats.decimalFormat();
                List<Double> numbers = value.getTypeNumListValues();
                for (int i = 0; i < numbers.size(); i++) {
                    items.add(format.format(numbers.get(i)));
                    if (numbers.get(i) != null && numbers.get(i) == value.getDecimalValue()) {
                        // When several entries are equal, the last match is checked, since the
                        // loop keeps overwriting this index.
                        checked = i;
                    }
                }
            } else if (value.getValueType() == Requirement.ValueType.ENUM && value.getTypeStrListValues() != null) {
                List<String> names = value.getTypeStrListValues();
                for (int i = 0; i < names.size(); i++) {
                    items.add(names.get(i));
                    if (names.get(i) != null && names.get(i).equals(value.getStringValue())) {
                        checked = i;
                    }
                }
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(requirement != null ? requirement.getName() : null)
                .setSingleChoiceItems(items.toArray(new String[0]), checked, (dialog, which) -> {
                    // A null listener still closes the dialog; the pick is just not reported.
                    if (listener != null) {
                        listener.onValueSelected(requirement, which);
                    }
                    dismiss();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
