package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;

import com.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The choice of a taxi service for the chosen city. Its list comes with its own issue; in the
 * initial flow it hands back to the launcher.
 */
public class SelectVtmActivity extends BaseActivity {
    private static boolean isInitialFlow;

    public static void start(Context caller) {
        isInitialFlow = false;
        caller.startActivity(new Intent(caller, SelectVtmActivity.class));
    }

    public static void startInitial(Context caller) {
        isInitialFlow = true;
        caller.startActivity(new Intent(caller, SelectVtmActivity.class));
    }
}
