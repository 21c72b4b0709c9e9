package app.database;

/**
 * A product as listed and searched. The fields are filled per query: for products flags holds the
 * group and type the norm, count the string id and data the image.
 */
public class IconInfo {
    private int id;
    private String name;
    private int count;
    private int flags;
    private int type;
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

    public void setCount(int count) {
        this.count = count;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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
