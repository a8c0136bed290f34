/*
 * Relays the order-update dialog's callbacks to the crew-selection screen. When an update is
 * confirmed, the crew type of the updated order becomes the requirements' crew type, and then the
 * screen's crew state and order view are refreshed. Validation clears the order's
 * custom-validation flag and republishes the order. A picked position is passed straight to the
 * activity.
 */
package com.zenrenix.taxophone.view.activities;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderValidator;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import app.dialog.OrderUpdateDialog;

import crewtypes.CrewTypeManager;

import requirements.RequirementsManager;

import app.order.OrderController;

class OrderConfirmListener implements OrderUpdateDialog.Listener {
    final SelectCrewActivity activity;
    final OrderController orderController;
    final OrderValidator validator;

    OrderConfirmListener(final SelectCrewActivity activity, OrderController orderController, OrderValidator validator) {
        this.activity = activity;
        this.orderController = orderController;
        this.validator = validator;
    }

    @Override
    public void onOrderUpdated() {
        final UpdatedOrder order = orderController.getUpdatedOrder();
        if (order != null) {
            // Only runs when the controller holds an updated order; with none, the requirements
            // keep their previous crew type and the screen is still refreshed below.
            CrewType crewTypeUsedInOrder = CrewTypeManager.getInstance().getCrewType(order.getUsedCrewType());
            RequirementsManager.getInstance().setCrewType(crewTypeUsedInOrder);
        }

        SelectCrewActivity.resetCrewState(activity);
        // The updated-now flag is set to true only around scheduling the delayed update and
        // clearing the current edit, and it is reset to false right after.
        SelectCrewActivity.getOrderContentView(activity).setOrderUpdatedNow(true);
        SelectCrewActivity.runScheduleDelayedUpdate(activity);
        SelectCrewActivity.getOrderContentView(activity).clearCurrentEdit();
        SelectCrewActivity.getOrderContentView(activity).setOrderUpdatedNow(false);
    }

    @Override
    public void onValidate() {
        // Does nothing unless a validator was given and it asks for custom validation.
        if (validator != null && validator.needsCustomValidation()) {
            final UpdatedOrder order = orderController.getUpdatedOrder();
            if (order != null) {
                // The flag is cleared before the order is stored back and the view is redrawn, so
                // the order view shows the already-validated order.
                order.setNeedCustomValidate(false);
                OrderController.getInstance().setOrderUpdated(order);
                activity.updateOrderView();
            }
        }
    }

    @Override
    public void onResult(int position) {
        activity.onResult(position);
    }
}
