package com.example.androidemptyproject.ui.main

import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.ui.baodian.BaodianPlantListActivity

private class CategoryFragmentBindTypeLevel1(
    private val rows: List<CategoryFragment.LabelCount>,
    private val fragment: CategoryFragment
) : (String) -> Unit {
    override fun invoke(key: String) {
        // Prefer the label already held in rows; keys missing from rows fall back to
        // CareParentTypeLabels.
        val label = rows.firstOrNull { it.key == key }?.label ?: CareParentTypeLabels.label(key)
        BaodianPlantListActivity.start(fragment.requireContext(), key, label)
    }
}
