/*
 * Carries the result of one map data load from its producer to its consumer: POIs, waypoints,
 * tracks, facilities, the place-list relations and the initial camera target. The constructor
 * stores every argument by reference. The list and map getters named newXCopy return new
 * collections so the receiver can change its own without altering the event's, while
 * getMyPinsTrip, getDayIdToHomeBase and getTargetBoundingBox hand out the stored objects
 * themselves.
 */
package com.garsavex.map;

import android.location.Location;

import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class MapDataLoadedEvent {

	private List<GuideLocation> mAllPois;
	private List<MapWayPoint> mWayPoints;
	private List<MapTrack> mTracks;
	private List<Facility> mFacilities;
	/**
	 * Item-to-lists and list-to-items hold the same relationship in both directions; LinkedHashMap
	 * keeps insertion order, and the copies made below keep that order too.
	 */
	private LinkedHashMap<PlaceListItem, List<PlaceList>> mItemListMap;
	private LinkedHashMap<PlaceList, List<PlaceListItem>> mListItemMap;
	/**
	 * Maps each place-list item to a flag telling whether it has a location.
	 */
	private HashMap<PlaceListItem, Boolean> mItemHasLocationMap;
	private PlaceList mMyPinsTrip;
	/**
	 * Keyed by day UUID and returned directly, so callers share this map with the event.
	 */
	private final LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase;
	private BoundingBox mAllMarkersBoundingBox;
	private Location    mMapStartReferenceLocation;
	private boolean     mIsFullOfflineMapAvailable;
	private boolean     mIsUserLocationValid;
	private BoundingBox mTargetBoundingBox;
	private float       mTargetZoomLevel;

	/**
	 * No argument is copied or checked; a null collection or location passed here makes the
	 * matching copy method throw NullPointerException.
	 */
	public MapDataLoadedEvent(List<GuideLocation> allPois, List<MapWayPoint> wayPoints, List<MapTrack> tracks, List<Facility> facilities, LinkedHashMap<PlaceListItem, List<PlaceList>> itemListMap, LinkedHashMap<PlaceList, List<PlaceListItem>> listItemMap, HashMap<PlaceListItem, Boolean> itemHasLocationMap, PlaceList myPinsTrip, LinkedHashMap<UUID, PlaceListItem> dayIdToHomeBase, BoundingBox allMarkersBoundingBox, Location mapStartReferenceLocation, boolean isFullOfflineMapAvailable, boolean isUserLocationValid, BoundingBox targetBoundingBox, float targetZoomLevel) {
		mAllPois = allPois;
		mWayPoints = wayPoints;
		mTracks = tracks;
		mFacilities = facilities;
		mItemListMap = itemListMap;
		mListItemMap = listItemMap;
		mItemHasLocationMap = itemHasLocationMap;
		mMyPinsTrip = myPinsTrip;
		this.dayIdToHomeBase = dayIdToHomeBase;
		mAllMarkersBoundingBox = allMarkersBoundingBox;
		mMapStartReferenceLocation = mapStartReferenceLocation;
		mIsFullOfflineMapAvailable = isFullOfflineMapAvailable;
		mIsUserLocationValid = isUserLocationValid;
		mTargetBoundingBox = targetBoundingBox;
		mTargetZoomLevel = targetZoomLevel;
	}

	public List<GuideLocation> newAllPoisCopy() {
		// A shallow copy: the list is new but its elements are the event's objects.
		return new ArrayList<>(mAllPois);
	}

	public List<MapWayPoint> newWayPointsCopy() {
		return new ArrayList<>(mWayPoints);
	}

	public List<MapTrack> newTracksCopy() {
		return new ArrayList<>(mTracks);
	}

	public List<Facility> newFacilitiesCopy() {
		return new ArrayList<>(mFacilities);
	}

	public LinkedHashMap<PlaceListItem, List<PlaceList>> newItemListMapCopy() {
		// The value lists are shared with the event, so changing one through the copy also changes
		// the event's data.
		return new LinkedHashMap<>(mItemListMap);
	}

	public LinkedHashMap<PlaceList, List<PlaceListItem>> newListItemMapCopy() {
		return new LinkedHashMap<>(mListItemMap);
	}

	public HashMap<PlaceListItem, Boolean> newItemHasLocationMapCopy() {
		return new HashMap<>(mItemHasLocationMap);
	}

	public PlaceList getMyPinsTrip() {
		return mMyPinsTrip;
	}

	public LinkedHashMap<UUID, PlaceListItem> getDayIdToHomeBase() {
		return dayIdToHomeBase;
	}

	public Location newMapStartReferenceLocationCopy() {
		// Uses Location's copy constructor, so the caller can move or change the result without
		// affecting the event.
		return new Location(mMapStartReferenceLocation);
	}

	public BoundingBox newAllMarkersBoundingBoxCopy() {
		// Builds a new BoundingBox from the stored one, so the caller gets its own box.
		return new BoundingBox(mAllMarkersBoundingBox);
	}

	public boolean isFullOfflineMapAvailable() {
		return mIsFullOfflineMapAvailable;
	}

	public boolean isUserLocationValid() {
		return mIsUserLocationValid;
	}

	public BoundingBox getTargetBoundingBox() {
		return mTargetBoundingBox;
	}

	/**
	 * Paired with getTargetBoundingBox to describe where the map should first move.
	 */
	public float getTargetZoomLevel() {
		return mTargetZoomLevel;
	}
}
