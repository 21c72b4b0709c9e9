/*
 * Plain public fields; ThumbnailCache matches flags against a device's bits with bitwise AND.
 */
package app.database;

/**
 * A product group: its id, its title in the current language and its flags, the function bits a
 * device must have for the group to be offered.
 */
public class ItemSummary {
    public int id;
    public String title;
    public int flags;
}
