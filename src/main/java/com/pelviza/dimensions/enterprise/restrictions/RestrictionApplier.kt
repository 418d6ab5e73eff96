/*
 * Applies managed app restrictions only when isEnabled reports Google Play as available, by
 * reading them through RestrictionsHelper and handing the resulting table to a
 * RestrictionServiceMgr. Callers share one instance from getInstance, and subclasses can override
 * isEnabled or pushRestrictions to change the check or the work done.
 */
package com.pelviza.dimensions.enterprise.restrictions

import android.content.Context
import com.pelviza.dimensions.enterprise.security.GooglePlayChecker

open class RestrictionApplier{

    open protected fun isEnabled():Boolean{
       return GooglePlayChecker.getInstance().isAvailable()
    }

    fun applyRestrictions(context: Context,mgr:RestrictionServiceMgr){
        if(isEnabled())
            pushRestrictions(context,mgr)
    }

    open fun pushRestrictions(context: Context,restrictionServiceMgr: RestrictionServiceMgr){
        val restrictions = RestrictionsHelper().readRestrictions(context)
        restrictionServiceMgr.applyConfiguration(restrictions)
    }



    companion object {

        private val instance : RestrictionApplier = RestrictionApplier()

        fun getInstance(): RestrictionApplier {
            return instance
        }
    }
}
