/*
 * Holds the keys for restriction entries and stored configuration, plus the % marker that
 * RestrictionsHelper strips from masked key names.
 */
package com.pelviza.dimensions.enterprise.restrictions

interface ConfigConstants{
    companion object Keys{
        val tenantUrlKey = "tenantUrl"
        val tenantUrlMaskKey = "tenantUrlMask"
        val readOnlyTenantUrlKey ="readOnlyTenantUrl"
        val organizationalDeviceKey ="isOrganizationalDevice"
        val appLogoutIntentKey ="appLogoutIntent"
        val maskMarker = "%"
        val configStorageKey = "EMM_CONFIG"
    }

}
