/*
 * Holds the setting rows shown by SettingFragment and keeps them in step with the active engine
 * from EngineManager. register stores the fragment and subscribes a receiver to four local
 * broadcasts. start builds the rows once, from a string array plus a policy row, and hands them to
 * the fragment. refresh and the receiver recompute row visibility, switches and checks from the
 * engine's supported modes. The required order is register, then start (after the fragment's
 * adapter exists), then any number of refresh calls, and unregister last.
 */
package settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import util.FontLoader;
import util.Logger;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.engines.EngineManager;

import broadcast.LocalBroadcaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.engine.Engine;
import settings.SettingItem;

public class SettingPresenter
{
    /**
     * Rows are addressed by fixed index: 0 is the pairing row, 1 is volume, and 7 is advanced
     * settings.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    private SettingFragment view;
    private LocalBroadcaster broadcastManager;
    private Engine engine;
    private ArrayList<String> supportedModes;
    private boolean volumeOn = false;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            // After a volume change, the receiver reads the engine's state again and re-enables
            // the volume row that toggleVolume disabled, then falls through to a full refresh.
            if ("com.greentest.greentesteco..ACTION_DATA_VOLUME".equals(action))
            {
                volumeOn = engine.isVolumeEnabled();
                refreshVolumeItem(true);
            }
            else if (!"com.cyvetec.greentest.DEVICE_CONNECTED".equals(action) && !"com.cyvetec.greentest.DEVICE_DISCONNECTED".equals(
                    action) && !"com.cyvetec.greentest.ACTION_ENGINE_CHANGED".equals(action))
            {
                // Any action other than the four registered ones is ignored.
                return;
            }
            
            refresh();
        }
    };

    private void refreshVolumeItem(boolean enabled)
    {
        // This needs the rows to exist, so start must have run.
        items.get(1)
             .setEnabled(enabled);
        view.refreshItem(1);
    }

    private String getValueText(int position)
    {
        String value = null;
        String languageString;
        // Positions without a case, including 3, get null, which means the row has no value text.
        switch (position)
        {
            case 0:
                break;
            case 1:
                break;
            case 2:
                languageString = FontLoader.getLanguageKey();
                Logger.debug(languageString);
                // The language key is looked up as a string resource name in the app's package; if
                // no resource matches, getIdentifier returns 0 and getString throws
                // Resources.NotFoundException.
                int languageResId = view.getResources()
                        .getIdentifier(languageString,
                                "string",
                                view.getContext()
                                        .getPackageName());
                value = view.getResources()
                        .getString(languageResId);
                break;
            case 4:
                value = "2.5.10";
        }

        return value;
    }

    private void buildItems()
    {
        final List<String> settingsItems = Arrays.asList(FontLoader.getStringArray(R.array.settings_root_items));

        // Each array entry becomes row i, with its value text from getValueText(i).
        for (int i = 0; i < settingsItems.size(); ++i)
        {
            items.add(new SettingItem(settingsItems.get(i), getValueText(i)));
        }

        // China policy item is always appended
        items.add(new SettingItem(view.getString(R.string.china_policy_setting_title), null));
        // The list is handed over before refreshItems, so refreshList redraws an adapter that
        // already holds these rows; the list is not cleared first, so each call appends another
        // full set.
        view.setItems(items);
        refreshItems();
    }

    private void refreshItems()
    {
        // The engine is read again on every refresh, so a switch of active engine is picked up.
        loadEngineState();
        if (!supportedModes.contains("pairing"))
        {
            items.get(0)
                 .setHidden(true);
        }
        else
        {
            items.get(0)
                 .setHidden(false);
            items.get(0)
                 .setSwitchVisible(true);
            // Checked only when connected and the device name is not "Demo".
            items.get(0)
                 .setChecked(engine.isConnected() && !engine.getDeviceName()
                        .equals("Demo"));
        }

        if (!supportedModes.contains("volume"))
        {
            items.get(1)
                 .setHidden(true);
        }
        else
        {
            items.get(1)
                 .setHidden(false);
            items.get(1)
                 .setSwitchVisible(true);
            // The volume switch can be used only while connected.
            items.get(1)
                 .setEnabled(engine.isConnected());
            items.get(1)
                 .setChecked(engine.isVolumeEnabled());
        }

        // Advanced settings (index 7) stay hidden until unlocked
        items.get(7).setHidden(!GreentestApplication.advancedSettingsUnlocked);

        view.refreshList();
    }

    private void loadEngineState()
    {
        engine = EngineManager.getInstance()
                .getActive();
        supportedModes = engine.getSupportedModes();
    }

    public void register(SettingFragment fragment)
    {
        view = fragment;
        IntentFilter filter = new IntentFilter();
        // This needs the fragment's context, which exists when register is called from the
        // fragment's onCreate.
        broadcastManager = LocalBroadcaster.getInstance(fragment.getContext());
        filter.addAction("com.greentest.greentesteco..ACTION_DATA_VOLUME");
        filter.addAction("com.cyvetec.greentest.DEVICE_CONNECTED");
        filter.addAction("com.cyvetec.greentest.DEVICE_DISCONNECTED");
        filter.addAction("com.cyvetec.greentest.ACTION_ENGINE_CHANGED");
        broadcastManager.registerReceiver(receiver, filter);
    }

    public void unregister()
    {
        broadcastManager.unregisterReceiver(receiver);
        broadcastManager = null;
        // Any refresh after this would dereference the null view, so no refresh may run after
        // unregister.
        view = null;
    }

    public void refresh()
    {
        refreshItems();
    }

    public void toggleVolume()
    {
        // The row stays disabled until the volume broadcast re-enables it or a refresh recomputes
        // it.
        refreshVolumeItem(false);
        engine.setVolumeEnabled(!engine.isVolumeEnabled());
    }

    public void start()
    {
        buildItems();
    }
}
