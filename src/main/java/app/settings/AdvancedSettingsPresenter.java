/*
 * Builds the advanced settings rows and applies toggles for the attached fragment. buildItems
 * reads two flags from GreentestApplication and device data from its storage, then hands the list
 * to showItems. onToggle flips a flag, saves it to Prefs, updates the matching row and asks the
 * fragment to redraw. attach must come before load or onToggle, because both call into the
 * fragment.
 */
package app.settings;

import android.text.TextUtils;

import util.Prefs;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;

import java.util.ArrayList;

import settings.SettingItem;

public class AdvancedSettingsPresenter {
    /**
     * Row order is fixed. Index 0 is the unlock toggle and index 1 is the internal-values toggle,
     * and the setters update these rows by index.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();
    private AdvancedSettingsFragment fragment;

    private void buildItems() {
        // Clearing first lets load run again without duplicating rows.
        items.clear();
        SettingItem unlock = new SettingItem(fragment.getString(R.string.show_advanced_settings), null);
        unlock.setToggleable(true);
        unlock.setChecked(GreentestApplication.advancedSettingsUnlocked);
        items.add(unlock);

        SettingItem internal = new SettingItem(fragment.getString(R.string.show_internal_values), null);
        internal.setToggleable(true);
        internal.setChecked(GreentestApplication.showInternalValues);
        items.add(internal);

        ArrayList<Integer> devs = GreentestApplication.storage.getDeviceNumberIds();
        // Device ids are joined as text; for example, ids 3 and 7 give "3, 7".
        String info = TextUtils.join(", ", devs);
        SettingItem supportedDevice = new SettingItem(fragment.getString(R.string.supported_devices), info);
        supportedDevice.setToggleable(false);
        items.add(supportedDevice);
        // Adds one detail row per device after the three fixed rows. For device 3 the title is the
        // device_funcs_details label, a space and 3, and the value is the device info and its
        // function ids joined by ", ".
        for (int dev : devs) {
            String details = String.valueOf(GreentestApplication.storage.getDeviceInfo(dev)) + ", "
                    + GreentestApplication.storage.getFunctionIdsByDevice().get(dev);
            SettingItem si = new SettingItem(fragment.getString(R.string.device_funcs_details) + " " + dev, details);
            si.setToggleable(false);
            items.add(si);
        }

        fragment.showItems(items);
    }

    private void setAdvancedUnlocked(boolean advanced) {
        GreentestApplication.advancedSettingsUnlocked = advanced;
        // Writes the static flag, saves it under this key and updates row 0's check. The list is
        // not redrawn here; onToggle does that.
        Prefs.putBoolean("com.cyvetec.greentest.PREF_ADVANCED_SETTINGS_UNLOCKED", advanced);
        items.get(0).setChecked(advanced);
    }

    private void setShowInternalValues(boolean show) {
        GreentestApplication.showInternalValues = show;
        Prefs.putBoolean("com.cyvetec.greentest.PREF_SHOW_INTERNAL_VALUES", show);
        items.get(1).setChecked(show);
    }



    public void attach(AdvancedSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public void onToggle(int pos) {
        switch (pos) {
            case 0:
                // Locking advanced settings also turns internal values off. For example, with both
                // on, tapping row 0 leaves both rows unchecked.
                setAdvancedUnlocked(!GreentestApplication.advancedSettingsUnlocked);
                if (!GreentestApplication.advancedSettingsUnlocked){
                    setShowInternalValues(false);
                }
                break;
            case 1:
                setShowInternalValues(!GreentestApplication.showInternalValues);
                // Turning internal values on unlocks advanced settings too, while turning it off
                // leaves the unlock as it was.
                if (GreentestApplication.showInternalValues){
                    setAdvancedUnlocked(true);
                }
                break;
        }
        // Runs for every position, including positions neither case handles, which only redraw.
        fragment.refreshList();
    }

    public void load() {
        buildItems();
    }
}
