/*
 * Place with coordinates, last update, names per language and its measures.
 */
package com.cyvetec.greentest.server.model;

public class Place {
    public String placeId;
    public String mainText;
    public double lat;
    public double lng;
    public long lastUpdate;
    public PlaceName[] placeNames;
    public Measure[] measures;
}
