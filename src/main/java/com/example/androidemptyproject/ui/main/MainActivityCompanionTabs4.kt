package com.example.androidemptyproject.ui.main

import androidx.fragment.app.Fragment

/**
 * Each invoke returns a new CategoryFragment, like the category tab factory.
 */
private class MainActivityCompanionTabs4 : () -> Fragment {
    override fun invoke(): Fragment = CategoryFragment()
}
