package com.garsavex.models;

/**
 * Facility type groups. The ids are what FacilityGroup.facilityGroupId stores.
 */
public enum FacilityTypeGroupLabel {
    PUBLIC_TRANSPORT(1);

    public final int id;

    FacilityTypeGroupLabel(int id) {
        this.id = id;
    }
}
