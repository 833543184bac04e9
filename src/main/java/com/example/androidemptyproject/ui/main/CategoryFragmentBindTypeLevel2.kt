package com.example.androidemptyproject.ui.main

import com.example.androidemptyproject.data.CareParentTypeLabels
import com.example.androidemptyproject.ui.baodian.BaodianPlantListActivity

private class CategoryFragmentBindTypeLevel2(
    private val rows: List<CategoryFragment.LabelCount>,
    private val fragment: CategoryFragment
) : (String) -> Unit {
    override fun invoke(key: String) {
        // Same lookup as Level1: the row label wins, otherwise CareParentTypeLabels supplies it
        // before opening the list.
        val label = rows.firstOrNull { it.key == key }?.label ?: CareParentTypeLabels.label(key)
        BaodianPlantListActivity.start(fragment.requireContext(), key, label)
    }
}
