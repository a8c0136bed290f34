/*
 * Declares the callbacks a menu fires for a loaded bitmap, a switch toggle, an order change, a top
 * bar update with an address point, and a message with an action, passing an ActionCallback where
 * the listener must report back.
 */
package app.binding;

import android.graphics.Bitmap;

import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.ActionCallback;

import mvp.AddressPoint;

public interface MenuEventListener {
        void onBitmapLoaded(Bitmap bitmap);
        void onSwitchChanged(boolean isChecked);
        void onOrderChanged(ActionCallback actionCallback);
        void onTopBarUpdated(TopBarView menuTopBar, AddressPoint addressPoint);
        void onMessageAction(String message, String action, ActionCallback actionCallback);
    }
