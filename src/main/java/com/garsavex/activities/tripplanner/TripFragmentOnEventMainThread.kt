package com.garsavex.activities.tripplanner

import android.content.Context

import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.guide.TextCardModel
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.StringUtils
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.PlaceListDataType

import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

// \brief Handler for PlaceListItemsLoadedEvent.
//
// \detail Builds the card models for the loaded items and hands them to the UI
// unless the fragment's view has been destroyed.
suspend fun CoroutineScope.onEventMainThread(fragment: TripFragment, event: PlaceListItemsLoadedEvent) {

    with(fragment) {

        // Fields are stored before the view check, so they stay current even when the cards are
        // never shown.
        mMappings = event.placeListItems
        mItemIdToPoiMap = event.itemIdToPoiMap
        mFallbackChapter = event.fallbackChapter

        TwLog.i(this@onEventMainThread.javaClass, "Loaded PlaceListItems:\n" + StringUtils.join(mMappings, '\n'))

        val newItems = event.newPlaceListItemCardModels()
        // An empty list gets no header cards but is still handed to the UI below.
        if (newItems.isNotEmpty()) {
            val userId = UserAccountManager.getInstance().signedInUserId
            val prefs = UserSharedPreferences.get()
            var syncErrorUserMessagePrefix = prefs.getTripSyncErrorUserMessagePrefix(
                UserAccountManager.getInstance().signedInUserId)
            val tripsLastSyncedSeconds = TripPlannerDataHelper.getTripsLastSyncedSeconds(userId)
            val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
            val tripStartDate = dbHelper.placeListDataDao.getDateData(mPlaceList, PlaceListDataType.TRIP_START_DATE)
            // Header cards go in at increasing positions so their order is fixed: sign-in hint or
            // sync message first, then the date range. With both added, the sync message lands at
            // 0 and the date range at 1.
            var insertIndex = 0
            // Add the last synced message for signed in users or the sign-in hint for signed out users. The
            // sign-in hint is only added if the trip_planner_show_sign_in_prompt_card resource enables it. The
            // last synced message is only added if the user is signed in and one or more of the following
            // is true:
            //   a. The trips have been synced before.
            //   b. There is an error message that was saved to shared preferences; it is shown instead of
            //      the last synced message.
            if (userId == 0L) {
                if (resources.getBoolean(R.bool.trip_planner_show_sign_in_prompt_card)) {
                    val hintText = getString(R.string.common_trip_planner_sign_in_hint)
                    val context: Context = activity
                    val locale = language
                    val cardModel = SignInPromptCardModel(hintText, R.color.color_accent, context, locale)
                    newItems.add(insertIndex++, cardModel)
                }
            } else if (tripsLastSyncedSeconds != 0L || !syncErrorUserMessagePrefix.isEmpty()) {
                val cardModel = TextCardModel(
                    TripFragment.TEXT_CARD_TAG_LAST_SYNCED_MESSAGE,
                    if (!syncErrorUserMessagePrefix.isEmpty()) syncErrorUserMessagePrefix
                    else TripPlannerDecorationHelper.getPlaceListsLastSyncedMessage(tripsLastSyncedSeconds, activity))
                newItems.add(insertIndex++, cardModel)
            }

            // Add the card showing the number of days in this trip (only if we have the trip start date)
            if (tripStartDate != null) {
                val cardModel = TripDateRangeCardModel(
                    mPlaceList!!.placeListId,
                    tripStartDate,
                    TripPlannerDataHelper.getPlaceListDayCount(mPlaceList))
                newItems.add(insertIndex++, cardModel)
            }
        }

        // With the view gone the cards are dropped, and the refresh and loading state are not
        // reset.
        if (!isViewDestroyed()) {
            // The adapter and refresh layout are views, so they are updated on the UI dispatcher.
            launch(UI) {
                onEventMainThreadCards(fragment, newItems)
            }

        }
    }
}
