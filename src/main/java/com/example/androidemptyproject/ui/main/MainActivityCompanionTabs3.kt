package com.example.androidemptyproject.ui.main

import androidx.fragment.app.Fragment

/**
 * Each invoke returns a new BookmarkFragment, like the hub tab factory.
 */
private class MainActivityCompanionTabs3 : () -> Fragment {
    override fun invoke(): Fragment = BookmarkFragment()
}
