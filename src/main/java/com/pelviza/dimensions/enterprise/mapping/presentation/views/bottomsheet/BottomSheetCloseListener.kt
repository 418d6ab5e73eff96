package com.pelviza.dimensions.enterprise.mapping.presentation.views.bottomsheet

/**
 * This listener defines the behavior for when the BottomSheetView is closed.
 */
fun interface BottomSheetCloseListener {
    /**
     * Called on close-button clicks and also when the sheet becomes hidden.
     */
    fun onClose()
}
