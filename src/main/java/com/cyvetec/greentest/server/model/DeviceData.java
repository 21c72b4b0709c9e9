package com.cyvetec.greentest.server.model;

/**
 * Holds the three record lists that updateDatabase upserts, in field order.
 */
public class DeviceData {
    public DeviceNumber[] devNumbers;
    public DeviceConstruction[] devFuncs;
    public Function[] formulas;
}
