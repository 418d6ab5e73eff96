/*
 * Gives the punch-map fragments shared helpers: an activity-scoped view model, lazy lookups of
 * views, resources and services by resource name, a per-view cache of found views, and a way to
 * close a bottom sheet. The lazy helpers call requireView or requireContext when first read. They
 * must therefore be read only while the fragment is attached and, for view lookups, after its view
 * exists. The view cache is emptied in onDestroyView, so it only ever holds views of the current
 * hierarchy.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation.punchmap

import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelviza.dimensions.enterprise.mapping.presentation.MappingSharedViewModel
import com.pelviza.dimensions.enterprise.punches.MapperFactory
import com.pelviza.dimensions.enterprise.punches.markers.PunchMapperImpl
import com.pelviza.dimensions.enterprise.punchmap.util.getDrawableId
import com.pelviza.dimensions.enterprise.punchmap.util.getIdResourceId
import com.pelviza.dimensions.enterprise.punchmap.util.getStringId
import com.pelviza.dimensions.enterprise.punchmap.util.isPlayServicesAvailable
import com.pelviza.dimensions.enterprise.punchmap.util.isPortrait
import com.pelviza.dimensions.enterprise.punchmap.util.isTablet

/**
 * viewCache is keyed by view id, filled by getCachedView and emptied by initViewCache. Being a
 * public JvmField, callers can also change it directly.
 */
open class PunchMapBaseFragment : Fragment() {
    /**
     * Holds the view lookup cache.
     */
    @JvmField
    var viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Scoped to the activity, so fragments in the same activity share one instance.
     */
    open val viewModel: MappingSharedViewModel by activityViewModels { MappingSharedViewModel.Factory() }

    /**
     * Lazily finds a view in the hierarchy by its id resource name.
     */
    fun <T : View> findViewLazy(viewId: String): Lazy<T> = lazy {
        // The lookup runs on first access, and requireView throws if that happens while no view
        // exists.
        requireView().findViewById<T>(getIdResourceId(viewId))!!
    }

    /**
     * Removes this fragment and pops the top back-stack entry, both through the activity's
     * fragment manager, so the fragment must still be attached when this is called.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun dismissSheet() {
        requireActivity().supportFragmentManager.apply {
            // Commit and popBackStack are both asynchronous; the removal and the pop of the top
            // entry run after this call returns.
            beginTransaction().remove(this@PunchMapBaseFragment).commit()
            popBackStack()
        }
    }

    /**
     * The resource is picked by its name through the getDrawableId extension, not by an R
     * constant, so a misspelt name only fails at run time.
     */
    fun getDrawableResId(drawableResName: String): Int = requireContext().getDrawableId(drawableResName)

    /**
     * Looks the string resource up by name and formats it with the arguments; for example, a
     * resource "%1$d punches" with argument 3 gives "3 punches".
     */
    fun getFormattedString(resourceName: String, vararg formatArgs: Any): String =
        requireContext().getString(requireContext().getStringId(resourceName), *formatArgs)

    /**
     * Clears the view cache.
     */
    fun initViewCache() {
        viewCache.clear()
    }

    /**
     * Gets a cached view, or looks it up if not cached.
     */
    fun getCachedView(id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    /**
     * Clears the view cache when the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy; clearing them keeps getCachedView from
        // returning stale views after the view is recreated.
        initViewCache()
    }

    /**
     * Each read of this property and the ones below builds a new Lazy, so a value is only cached
     * within the Lazy instance the caller keeps.
     */
    val bottomSheetBehaviorLazy: Lazy<BottomSheetBehavior<RelativeLayout>>
        get() = lazy {
            // The non-null assertion fails if the layout has no view carrying the id named by
            // BOTTOM_CONTAINER_TAG.
            BottomSheetBehavior.from(
                requireView().findViewById<RelativeLayout>(getIdResourceId(BOTTOM_CONTAINER_TAG))!!
            )
        }

    /**
     * Which mapper is created depends on whether Play services are available on the device.
     */
    val punchMapperLazy: Lazy<PunchMapperImpl?>
        get() = lazy {
            // A null mapper passes the cast, but any other non-null type throws.
            MapperFactory.createMapper(
                requireContext().isPlayServicesAvailable(),
                requireContext()
            ) as PunchMapperImpl?
        }

    val fusedLocationClientLazy: Lazy<FusedLocationProviderClient>
        get() = lazy {
            LocationServices.getFusedLocationProviderClient(requireContext())
        }

    val isTabletPortraitLazy: Lazy<Boolean>
        get() = lazy {
            // On a phone, both this and isTabletLandscapeLazy are false.
            requireContext().isTablet() && requireContext().isPortrait()
        }

    val isTabletLandscapeLazy: Lazy<Boolean>
        get() = lazy {
            requireContext().isTablet() && !requireContext().isPortrait()
        }

    companion object {
        /**
         * BOTTOM_CONTAINER_TAG is the id resource name of the bottom sheet container that
         * bottomSheetBehaviorLazy looks up.
         */
        @JvmStatic
        protected val BOTTOM_CONTAINER_TAG = "punchmap_bottom_container"

        @JvmStatic
        protected fun init() {
        }

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        @JvmStatic
        fun resetForTest() {
        }
    }
}
