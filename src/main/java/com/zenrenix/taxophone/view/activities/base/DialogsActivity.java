package com.zenrenix.taxophone.view.activities.base;

/**
 * A screen that hosts the app's dialog fragments: views inside it cast their context to this class
 * to show a dialog over the screen.
 */
public abstract class DialogsActivity extends BaseActivity {
}
