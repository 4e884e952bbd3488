package com.alrivel.doweing.gallery;

import com.alrivel.doweing.ui.BaseFragment;

/**
 * A screen of the gallery package; everything it does comes from BaseFragment.
 */
public class PageFragment extends BaseFragment {
}
