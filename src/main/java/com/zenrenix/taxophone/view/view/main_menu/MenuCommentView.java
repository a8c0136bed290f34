package com.zenrenix.taxophone.view.view.main_menu;

/**
 * The order-comment item of the main menu. So far only its WorkMode is used: the work mode shared
 * by the menu items that edit an order.
 */
public class MenuCommentView {

    /**
     * Which order the menu item edits: the order being put together, or an order already created.
     */
    public enum WorkMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }
}
