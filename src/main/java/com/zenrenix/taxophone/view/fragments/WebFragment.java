package com.zenrenix.taxophone.view.fragments;

import androidx.fragment.app.Fragment;

/**
 * A screen part that shows a web page; its host hears how the page load ended.
 */
public class WebFragment extends Fragment {

    /** The host of a web page: told when the page loaded or failed. */
    public interface Callbacks {
        void onPageLoaded();

        void onPageError();
    }
}
