/*
 * A mutable model for one settings row. The title is fixed, while the value, switch visibility,
 * checked, enabled and hidden states can change. SettingItemRenderer reads all of them on every
 * bind. A new row starts enabled and shown, with no switch and unchecked.
 */
package settings;

import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.ItemModel;

/**
 * One row of the settings lists: a title, an optional value line and an optional switch.
 */
public class SettingItem implements ItemModel {
    private final String title;
    /**
     * A null value hides the value line in SettingItemRenderer rather than showing empty text.
     */
    private String value;
    private boolean switchVisible;
    private boolean checked;
    /**
     * Rows are enabled until a caller turns them off; SettingItemRenderer gives a disabled row no
     * click listener.
     */
    private boolean enabled = true;
    /**
     * A hidden row keeps its place in the list, and SettingItemRenderer collapses it to zero
     * height.
     */
    private boolean hidden;

    public SettingItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    /** The type the settings lists register their SettingItemRenderer under. */
    @Override
    public int getType() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Same flag as setSwitchVisible: a toggleable row shows its switch.
     */
    public void setToggleable(boolean toggleable) {
        switchVisible = toggleable;
    }

    public void setSwitchVisible(boolean visible) {
        switchVisible = visible;
    }

    public boolean isSwitchVisible() {
        return switchVisible;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }
}
