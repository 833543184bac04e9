package com.example.androidemptyproject.ui.main

/** 空操作回调 */
private object CategoryFragmentBindTypeLevel3 : (String) -> Unit {
    /**
     * The key is discarded, so a tap here never navigates or changes state.
     */
    override fun invoke(key: String) {}
}
