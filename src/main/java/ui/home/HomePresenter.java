/*
 * Builds the home list and routes its clicks for the view. The constructor prepares two fixed
 * entries, community and wiki, each with its own action. reloadItems places one entry per catalog
 * summary in front of them and pushes the list to the attached view. attach must come before
 * refresh for anything to be shown, and it subscribes three broadcast actions that each trigger a
 * reload until detach unregisters them.
 */
package ui.home;

import app.database.ItemSummary;
import app.testlist.TestAdapter;
import app.testlist.TestItem;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.engines.EngineLimits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import providers.BroadcastRegistry;
import providers.ResourceProvider;

public class HomePresenter implements TestAdapter.OnItemClickListener {

    private HomeView listener;

    private ArrayList<TestItem> items = new ArrayList<TestItem>();

    private TestItem communityItem;
    private TestItem wikiItem;

    private BroadcastRegistry receiver;


    HomePresenter(ResourceProvider resources, BroadcastRegistry receiver) {

        communityItem = new TestItem(resources.getLabel("community"), resources.getIcon("home_community"));
        communityItem.setListener(this::openCommunity);

        wikiItem = new TestItem(resources.getLabel("wiki"), resources.getIcon("home_wiki"));
        wikiItem.setListener(this::openWiki);

        this.receiver = receiver;
    }

    private void reloadItems() {
        // The summaries come from the shared product catalog, limited by the engine's maximum
        // reading.
        ArrayList<ItemSummary> summaries = GreentestApplication.productCatalog.getItemSummaries(EngineLimits.getMaxReading());

        items.clear();

        // Adiciona o categoria ao adaptador
        boolean hasAllGranted = true;
        // hasAllGranted stays true only when every summary id is 0, and also when there are no
        // summaries. Example: ids 0,0 give true; ids 0,3 give false.
        for (ItemSummary summary : summaries) {
            int category = summary.id;
            if(category != 0)
                hasAllGranted = false;
            // Catalog entries get no listener, so onItemClick sends their list position to
            // openCategory. Because they come first, the position equals the summary index.
            items.add(new TestItem(
                    category, summary.flags, summary.title,null));
        }

        items.add(communityItem);
        items.add(wikiItem);

        if(listener != null) {
            listener.showItems(items);

            if(hasAllGranted) {
                listener.onPermissionsChecked();
            }
        }
    }

    /**
     * @brief Trata o item da comunidade pedindo as permissões à visualização.
     */
    private void openCommunity() {
        if(listener != null) {
            listener.requestPermissions();
        }
    }

    /**
     * @brief Trata o item da wiki pedindo à visualização que a abra.
     */
    private void openWiki() {
        if(listener != null) {
            listener.openWiki();
        }
    }

    /**
     * @brief Manipula a seleção de item do adaptador.
     */
    @Override
    public void onItemClick(int position, TestItem item) {
        // Community and wiki run their own action; any other item opens the category at its
        // position.
        if(item.getListener() != null) {
            item.getListener().invoke();
        } else {
            if(listener != null) {
                listener.openCategory(position);
            }
        }
    }

    /**
     * @brief Anexa o ouvinte à visualização.
     */
    public void attach(HomeView view) {
        listener = view;

        Map<String, BroadcastRegistry.Callback> events = new HashMap<>();
        // All three actions lead to the same full reload.
        events.put("com.cyvetec.greentest.ACTION_DEVICE_INFO_UPDATED", this::reloadItems);
        events.put("com.cyvetec.greentest.ACTION_ENGINE_CHANGED", this::reloadItems);
        events.put("com.cyvetec.greentest.ACTION_CACHE_UPDATED", this::reloadItems);
        receiver.register(events);
    }

    /**
     * @brief Remove o ouvinte da visualização.
     */
    public void detach() {
        if(receiver != null) {
            receiver.unregister();
        }

        listener = null;
    }

    /**
     * @brief Atualiza os dados.
     */
    public void refresh() {
        reloadItems();
    }
}
