/*
 * Plain public fields with no checks; unset fields stay 0 or null.
 */
package app.database;

/**
 * A device number found for a connected tester: its device id, name and model number.
 */
public class ItemRef {
    public int deviceId;
    public String name;
    public String modelNumber;
}
