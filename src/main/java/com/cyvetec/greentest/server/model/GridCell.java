/*
 * Map grid cell that a QuadTree clusters, holding position, step sizes, value, count and date.
 */
package com.cyvetec.greentest.server.model;

import spatial.index.GeoPoint2;
import spatial.index.QuadTree;

public class GridCell implements QuadTree.ClusterItem {
    public double lng;
    public double lat;

    public double stepLng;
    public double stepLat;

    int value;
    int valuesCount;
    int valueStd;

    long date;

    @Override
    public void setCluster(GeoPoint2 point, int value, int count) {
        this.lng = point.x;
        this.lat = point.y;
        this.value = value;
        this.valuesCount = count;
    }

    @Override
    public GeoPoint2 getPoint() {
        return new GeoPoint2(lng, lat);
    }

    @Override
    public int getCount() {
        return valuesCount;
    }

    @Override
    public int getValue() {
        return value;
    }
}
