/*
 * Lists a past order's fiscal operations as numbered rows and passes the chosen entry's string to
 * a listener. The two-argument constructor copies the item's operations into this dialog's own
 * list. onCreateDialog then builds one title per entry, and a tap at row which sends
 * operations.get(which) to the listener. With the no-argument constructor the list stays empty and
 * the listener null, so the dialog shows no rows.
 */
package app.orderhistory;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.util.ArrayList;
import java.util.List;

import fragments.BaseDialogFragment;

/**
 * The receipts of a past order, one row each; a tap hands the receipt's link to the listener.
 */
public class FiscalOperationsDialog extends BaseDialogFragment {

    public interface Listener {
        void onOperationSelected(String url);
    }

    private Listener listener;
    /**
     * Starts empty, so an item without operations still gives a dialog with zero rows instead of a
     * null list.
     */
    private List<String> operations = new ArrayList<>();

    public FiscalOperationsDialog() {
    }

    public FiscalOperationsDialog(Listener listener, OrdersHistoryItem item) {
        this.listener = listener;
        if (item.getFiscalOperations() != null) {
            // A copy, so row indexes keep matching the entries shown even if the item's list
            // changes later.
            operations = new ArrayList<>(item.getFiscalOperations());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String[] titles = new String[operations.size()];
        for (int i = 0; i < titles.length; i++) {
            // Row i is numbered i + 1: of three operations, the first is titled with 1 and the
            // last with 3.
            titles[i] = getString(R.string.order_history_fiscal_operation, i + 1);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.order_history_detail_dialog_fiscal_option)
                .setItems(titles, (dialog, which) -> {
                    // Null after the no-argument constructor; the tap then reports nothing.
                    if (listener != null) {
                        listener.onOperationSelected(operations.get(which));
                    }
                })
                .create();
    }
}
