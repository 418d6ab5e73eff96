/*
 * Holds the state several map screens share: the latest punch report, punch and known-place
 * markers, filter options and the current selection, each as LiveData, plus one SingleLiveEvent
 * stream per kind of one-shot UI action. Data setters and applyFilters use postValue, so callers
 * can use them from any thread, while the two selection methods assign directly and must run on
 * the main thread. dispatchAction routes each Action to the stream of its own type. The filter
 * methods read the last delivered FilterOptions, so right after applyFilters they can still see
 * the previous options.
 */
package com.pelviza.dimensions.enterprise.mapping.presentation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.pelviza.dimensions.enterprise.mapping.presentation.punchfilter.FilterOptions
import com.pelviza.dimensions.enterprise.punchmap.util.LogHub
import com.pelviza.dimensions.enterprise.punchmap.util.SingleLiveEvent
import com.pelviza.dimensions.enterprise.punches.markers.KnownPlaceItem
import com.pelviza.dimensions.enterprise.punches.markers.PunchItem
import com.pelviza.dimensions.enterprise.timecard.Punch
import com.pelviza.dimensions.enterprise.timecard.PunchReport
import com.pelviza.dimensions.enterprise.timecard.User

open class MappingSharedViewModel : ViewModel() {

    /**
     * Each stream carries exactly one Action subtype and is fed only by dispatchAction, so
     * observers subscribe to the stream for the action they handle.
     */
    val resetEvents = SingleLiveEvent<Action.ResetAction>()

    open val refreshEvents = SingleLiveEvent<Action.RefreshAction>()

    val dismissEvents = SingleLiveEvent<Action.DismissAction>()

    val punchEvents = SingleLiveEvent<Action.ShowPunch>()

    val clusterEvents = SingleLiveEvent<Action.ShowCluster>()

    val filterEvents = SingleLiveEvent<Action.ShowFilterAction>()

    val legendEvents = SingleLiveEvent<Action.ShowLegendAction>()

    private val _locationData = MutableLiveData<PunchReport>()
    val locationData: LiveData<PunchReport>
        get() = _locationData

    private val punches = MutableLiveData<List<PunchItem>>()
    val punchesData: LiveData<List<PunchItem>>
        get() = punches

    private val kps = MutableLiveData<List<KnownPlaceItem>>()
    val kpsData: LiveData<List<KnownPlaceItem>>
        get() = kps

    private val _filterOptions = MutableLiveData<FilterOptions>()
    val filterOptions: LiveData<FilterOptions>
        get() = _filterOptions

    private val selection = MutableLiveData<Selection>()
    val selectionData: LiveData<Selection>
        get() = selection

    /**
     * Keeps the punches matching the current filter; with no filter set or NONE, nothing is kept.
     */
    open fun filterPunches(allPunches: List<PunchItem>): List<PunchItem> {
        // Null when applyFilters has never run or its posted value has not yet reached the main
        // thread, which falls through to the empty result below.
        val filters = _filterOptions.value
        return when (filters?.punchesFilters) {
            FilterOptions.PunchesFilter.ALL -> {
                // Builds the allowed types from the two flags; for example, inPunches true and
                // outPunches false gives {IN} and keeps only IN punches, and both false gives an
                // empty list.
                val selectedTypes = mutableSetOf<PunchItem.PunchType>()
                if (filters?.punchesAllFilters?.inPunches == true) {
                    selectedTypes.add(PunchItem.PunchType.IN)
                }
                if (filters?.punchesAllFilters?.outPunches == true) {
                    selectedTypes.add(PunchItem.PunchType.OUT)
                }
                allPunches.filter { selectedTypes.contains(it.punchType) }
            }
            FilterOptions.PunchesFilter.EXCEPTIONS -> allPunches.filter { it.hasExceptions }
            FilterOptions.PunchesFilter.COMMENTS -> allPunches.filter { it.hasComments }
            FilterOptions.PunchesFilter.EDITED -> allPunches.filter { it.hasEdits }
            else -> emptyList()
        }
    }

    /**
     * Rebuilds each user with only the in and out punches that the current filter lets through.
     */
    open fun filterUsers(users: Array<User>): Array<User> {
        // Unlike filterPunches, a missing filter returns the users unchanged rather than emptied.
        val filter = _filterOptions.value ?: return users

        // A null condition means each side is kept whole, while the other cases keep both sides
        // and test each punch; NONE's lambda is never called because both flags are false.
        val (includeIn, includeOut, condition) = when (filter.punchesFilters) {
            FilterOptions.PunchesFilter.ALL -> Triple(filter.punchesAllFilters.inPunches,
                filter.punchesAllFilters.outPunches, null)
            FilterOptions.PunchesFilter.EXCEPTIONS -> Triple(true,
                true) { punch: Punch -> punch.hasExceptions }
            FilterOptions.PunchesFilter.COMMENTS -> Triple(true,
                true) { punch: Punch -> punch.hasComments }
            FilterOptions.PunchesFilter.EDITED -> Triple(true,
                true) { punch: Punch -> punch.hasEdits }
            FilterOptions.PunchesFilter.NONE -> Triple(false, false) { _: Punch -> false }
        }

        // Builds new User objects and does not mutate the input; for example, under EDITED a user
        // with three in punches, one edited, comes back with that one in punch and only the edited
        // out punches.
        return users.map { user ->
            User(user.userId,
                user.fullName,
                if (includeIn) if (condition != null) user.inPunches.filter(condition) else user.inPunches
                else emptyList(),
                if (includeOut) if (condition != null) user.outPunches.filter(condition) else user.outPunches
                else emptyList())
        }.toTypedArray()
    }

    /**
     * postValue delivers on the main thread later; if called twice before delivery, observers see
     * only the last list.
     */
    fun setKps(kps: List<KnownPlaceItem>) {
        this.kps.postValue(kps)
    }

    fun setPunches(punches: List<PunchItem>) {
        this.punches.postValue(punches)
    }

    fun setLocationData(locationData: PunchReport) {
        _locationData.postValue(locationData)
    }

    /**
     * Assigning value requires the main thread and notifies observers at once; a null cluster is
     * passed on unchanged.
     */
    fun selectCluster(cluster: Cluster<ClusterItem>?, shouldFocus: Boolean) {
        selection.value = Selection.ClusterSelection(cluster, shouldFocus)
    }

    /**
     * Same main-thread rule as selectCluster; the item is logged before observers run.
     */
    fun selectItem(item: ClusterItem?, shouldFocus: Boolean) {
        LogHub.log("Selected punch: $item", TAG)
        selection.value = Selection.ItemSelection(item, shouldFocus)
    }

    /**
     * A new Action subclass needs both its own event field and a branch here, or it never reaches
     * any observer.
     */
    fun dispatchAction(action: Action) {
        LogHub.log("Sent action: $action", TAG)
        when (action) {
            is Action.ResetAction -> resetEvents.postValue(action)
            is Action.RefreshAction -> refreshEvents.postValue(action)
            is Action.ShowPunch -> punchEvents.postValue(action)
            is Action.ShowCluster -> clusterEvents.postValue(action)
            is Action.DismissAction -> dismissEvents.postValue(action)
            is Action.ShowFilterAction -> filterEvents.postValue(action)
            is Action.ShowLegendAction -> legendEvents.postValue(action)
        }
    }

    /**
     * The filter methods see these options only after the post is delivered on the main thread.
     */
    open fun applyFilters(filterOptions: FilterOptions) {
        LogHub.log("Applied filters: $filterOptions", TAG)
        _filterOptions.postValue(filterOptions)
    }

    /**
     * The parameterless actions are singleton objects, while ShowPunch and ShowCluster carry the
     * tapped item or cluster.
     */
    sealed class Action {
        object ResetAction : Action()

        object RefreshAction : Action()

        object DismissAction : Action()

        object ShowFilterAction : Action()

        object ShowLegendAction : Action()

        class ShowPunch(val item: ClusterItem) : Action()

        class ShowCluster(private val cluster: Cluster<ClusterItem>) : Action() {
            val item: Cluster<ClusterItem>
                get() = cluster
        }
    }

    sealed class Selection {
        class ItemSelection(val item: ClusterItem?, val focus: Boolean) : Selection()

        /**
         * The cluster is stored privately and exposed read-only through item, mirroring
         * ShowCluster.
         */
        class ClusterSelection(private val cluster: Cluster<ClusterItem>?, val focus: Boolean) :
            Selection() {
            val item: Cluster<ClusterItem>?
                get() = cluster
        }
    }

    companion object {
        private const val TAG = "MappingSharedViewModel"
    }

    /**
     * Creates a fresh MappingSharedViewModel for any requested class it is assignable to, such as
     * ViewModel itself; any other class throws IllegalArgumentException.
     */
    class Factory : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(MappingSharedViewModel::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return MappingSharedViewModel() as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
