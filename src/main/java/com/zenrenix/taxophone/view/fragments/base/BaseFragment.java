package com.zenrenix.taxophone.view.fragments.base;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments (the pages of the crew pagers, the balance detail): an androidx
 * fragment whose subclasses inflate their own layout.
 */
public abstract class BaseFragment extends Fragment {
}
