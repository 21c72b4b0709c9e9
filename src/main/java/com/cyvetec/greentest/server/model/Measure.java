/*
 * Plain record of one measurement: date, formula, product, value and place.
 */
package com.cyvetec.greentest.server.model;

public class Measure {
    public long rawId;
    public long date;
    public String function;
    public int productId;
    public int value;
    public String place;
}
