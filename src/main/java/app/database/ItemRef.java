package app.database;

/**
 * A device number found for a connected tester: index is its device id, name its name and label
 * its model number.
 */
public class ItemRef {
    public int index;
    public String name;
    public String label;
}
