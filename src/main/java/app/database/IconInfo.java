/*
 * Holds one product query row as plain mutable fields. Only the fields a query sets carry values;
 * the others keep Java defaults, 0 for numbers and null for references.
 */
package app.database;

/**
 * A product as listed and searched. The fields are filled per query: groupId holds its group,
 * value its norm, stringId the id of its name in strings and data the image.
 */
public class IconInfo {
    private int id;
    private String name;
    private int stringId;
    private int groupId;
    private int value;
    /**
     * Raw image bytes, handed in and out by reference rather than copied.
     */
    private byte[] data;
    private String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStringId(int stringId) {
        this.stringId = stringId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getPath() {
        return path;
    }
}
