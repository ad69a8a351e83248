package com.elnevia;

/**
 * Earth-centred point in the reverse geocoder's fixed-point units.
 */
final class Point3D {
    final int x;
    final int y;
    final int z;

    Point3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
