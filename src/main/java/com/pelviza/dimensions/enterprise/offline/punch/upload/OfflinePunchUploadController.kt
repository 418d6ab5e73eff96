/*
 * Declares the operations for toggling, starting and cancelling offline punch uploads.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload

interface OfflinePunchUploadController {
    fun isAutoUploadEnabled(): Boolean
    fun setAutoUploadEnabled(enabled: Boolean)
    fun uploadPunches()
    fun cancelUpload()
}
