/*
 * Name and address of a place in one language.
 */
package com.cyvetec.greentest.server.model;

public class PlaceName {
    public String language;
    public String fullName;
    public String address;
}
