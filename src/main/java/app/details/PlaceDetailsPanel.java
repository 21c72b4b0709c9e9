package app.details;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.FontLoader;
import util.PrefKeys;
import util.Prefs;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.RendererRecyclerViewAdapter;
import com.cyvetec.greentest.server.model.Measure;
import com.cyvetec.greentest.server.model.Place;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import measure.MeasureItem;
import measure.ValueRenderer;

/**
 * Панель, в которой отображаются записи измерений, разделенные по уровням опасности.
 * Обрабатывает основные анимации разворачивания/сворачивания того, что пользователь видит.
 */
class PlaceDetailsPanel {

    private final int maxItems = 12;

    private Context context;

    private ViewGroup container;
    private ViewGroup panel;
    private TextSwitcher nameSwitcher;
    private TextSwitcher addressSwitcher;
    private ImageView arrow;
    private TextSwitcher dangerSwitcher;
    private TextSwitcher cautionSwitcher;
    private TextSwitcher normalSwitcher;
    private TabLayout tabLayout;
    private RecyclerView recyclerView;

    private RendererRecyclerViewAdapter adapter;

    private String dangerFormat = "DANGER (%d):";
    private String cautionFormat = "CAUTION (%d):";
    private String normalFormat = "NORMAL (%d):";

    /**
     * The no-argument Handler binds to the looper of the thread that builds this panel, so the
     * panel must be built on the main thread for posted UI work to run there.
     */
    private Handler mainHandler = new Handler();
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    // Списки записей для трех уровней опасности.
    ArrayList<MeasureItem> dangerMeasures = new ArrayList<>();
    ArrayList<MeasureItem> cautionMeasures = new ArrayList<>();
    ArrayList<MeasureItem> normalMeasures = new ArrayList<>();

    // Граничные значения для уровней опасности.
    // Ключ - ID показателя, значение - пара [пороговое значение, текст для записи].
    SparseArray<Pair<Integer, String>> thresholds = new SparseArray<>();

    // Если false, следующий выбор вкладки не сворачивает панель.
    private boolean animateTabChange = true;
    private boolean peeked = false;
    private boolean hidden = false;

    /**
     * Конструктор, вызываемый при создании экземпляра этого класса.
     * @param context  Нужен, чтобы получить доступ к контексту приложения.
     * @param container  Корневой ViewGroup от этой панели.
     */
    PlaceDetailsPanel(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;

        Point size = new Point();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);

        // Container height is two thirds of the screen height, for example 1920 px gives 1280 px.
        this.container.getLayoutParams().height = 2 * size.y / 3;
        this.container.setOnClickListener(v -> {PlaceDetailsPanel.this.onHeaderClick(v);});

        // Each format takes one count, so 3 items renders as the label followed by " (3):".
        this.dangerFormat = this.context.getResources().getString(R.string.nitrates_danger) + " (%d):";
        this.cautionFormat = this.context.getResources().getString(R.string.elevated) + " (%d):";
        this.normalFormat = this.context.getResources().getString(R.string.normal) + " (%d):";

        this.panel = container;
        this.nameSwitcher = container.findViewById(R.id.place_name);
        this.addressSwitcher = container.findViewById(R.id.place_address);
        this.arrow = container.findViewById(R.id.hide_arrow);
        arrow.setOnClickListener(v -> {PlaceDetailsPanel.this.onArrowClick(v);});

        nameSwitcher.setFactory(() -> createNameView());
        addressSwitcher.setFactory(() -> createAddressView());

        // Инициализация адаптера, чтобы представлять записи в списке внизу.
        this.recyclerView = container.findViewById(R.id.recycler);
        this.adapter = new RendererRecyclerViewAdapter();
        this.adapter.registerRenderer(new ValueRenderer(MeasureItem.TYPE, this.context));
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        setupTabs(container);
    }

    /**
     * Создать TextView для (TextSwitcher) поля отображения имени выбранного пользователем места.
     * (Вызывается из колбэка, установленного на фабрику).
     * @return TextView
     */
    private View createNameView() {
        TextView v = new TextView(this.context);
        v.setTextColor(this.context.getResources().getColor(android.R.color.black));
        v.setTextSize(18);
        return v;
    }

    /**
     * Создать TextView для (TextSwitcher) поля отображения адреса выбранного пользователем места.
     * (Вызывается из колбэка, установленного на фабрику).
     * @return TextView
     */
    private View createAddressView() {
        TextView v = new TextView(this.context);
        v.setTextColor(this.context.getResources().getColor(android.R.color.black));
        v.setTextSize(14);
        return v;
    }

    /**
     * Обновить счетчики и выбрать вкладку, не сворачивая панель.
     * @param tabIndex  Индекс выбираемой вкладки.
     */
    private void selectTab(int tabIndex) {
        updateCounts(dangerMeasures.size(), cautionMeasures.size(), normalMeasures.size());
        // Consumed by the next onTabSelected, which then skips hidePanel once. If the tab is
        // already selected, the reselect callback still passes through onTabSelected and clears
        // the flag.
        animateTabChange = false;
        tabLayout.getTabAt(tabIndex).select();
    }

    /**
     * Разделить полученные от сервера записи на три категории.
     * @param place  Место, для которого мы строим классификацию рисков.
     * @param locale  Аббревиатура языка пользователя.
     */
    private void categorizeMeasures(Place place, String locale) {
        // Runs on the background thread. Measures whose product has no threshold are skipped and
        // appear in no tab. The place's items go into lists of its own, which the main thread takes
        // over with the tab selection, so the lists in use are never filled from this thread.
        ArrayList<MeasureItem> dangerMeasures = new ArrayList<>();
        ArrayList<MeasureItem> cautionMeasures = new ArrayList<>();
        ArrayList<MeasureItem> normalMeasures = new ArrayList<>();
        for (Measure measure : place.measures) {
            Pair<Integer, String> threshold = thresholds.get(measure.productId);
            // Only non-null thresholds are cached, so a product with none is looked up again for
            // every measure.
            if (threshold == null) {
                threshold = GreentestApplication.storage.getProductNameAndValue(locale, measure.productId);
                if (threshold != null) {
                    thresholds.put(measure.productId, threshold);
                }
            }
            if (threshold != null) {
                // measure.date is in seconds and Date takes milliseconds: 1700000000 becomes
                // 1700000000000.
                Date date = new Date(1000L * measure.date);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String dateString = format.format(date);

                MeasureItem item = new MeasureItem(measure.productId, threshold.second, dateString);
                int value = FontLoader.convertValue(measure.value, measure.function);
                // With a threshold of 50: 49 is normal, 50 to 99 is caution, and 100 or more is
                // danger.
                if (value < threshold.first) {
                    // В целом, все хорошо, можно жить спокойно.
                    normalMeasures.add(item);
                } else if (value < 2 * threshold.first) {
                    // Относительно безопасно, но лучше поостеречься.
                    cautionMeasures.add(item);
                } else {
                    // Упс, дела плохи!
                    dangerMeasures.add(item);
                }
            }
        }

        // Если нормальных записей нет, но есть записи повышенного уровня, выбираем их вкладку;
        // если есть только опасные записи, выбираем вкладку с ними.
        int tabIndex = 0;
        // Tab indices follow the order in setupTabs: 0 normal, 1 caution, 2 danger. The normal tab
        // stays selected when it has items or when all lists are empty.
        if (normalMeasures.size() == 0 && cautionMeasures.size() != 0) {
            tabIndex = 1;
        } else if (normalMeasures.size() == 0 && cautionMeasures.size() == 0 && dangerMeasures.size() != 0) {
            tabIndex = 2;
        }

        final int tabToSelect = tabIndex;
        // Tabs and counters are views, so the selection is posted back to the main thread.
        mainHandler.post(() -> {
            PlaceDetailsPanel.this.dangerMeasures = dangerMeasures;
            PlaceDetailsPanel.this.cautionMeasures = cautionMeasures;
            PlaceDetailsPanel.this.normalMeasures = normalMeasures;
            PlaceDetailsPanel.this.selectTab(tabToSelect);
        });
    }

    // Сортировка по убыванию даты.
    private static int compareByDate(Measure lhs, Measure rhs) {
        // Positive when rhs is newer, which puts newer measures first.
        return (int) (rhs.date - lhs.date);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Обновить число записей, отображающихся на вкладках.
     * @param dangerCount
     * @param cautionCount
     * @param normalCount
     */
    private void updateCounts(int dangerCount, int cautionCount, int normalCount) {
        dangerSwitcher.setText(String.format(dangerFormat, dangerCount));
        cautionSwitcher.setText(String.format(cautionFormat, cautionCount));
        normalSwitcher.setText(String.format(normalFormat, normalCount));
    }

    /**
     * Спрятать панель с записями о месте.
     */
    private void hidePanel() {
        // Moves the panel up by its full height while the arrow turns back to 0 degrees, over 400
        // ms. showPanel reverses both movements.
        ObjectAnimator panelHideAnim = ObjectAnimator.ofFloat(this.panel, View.TRANSLATION_Y, -this.container.getHeight());
        ObjectAnimator arrowHideAnim = ObjectAnimator.ofFloat(this.arrow, View.ROTATION, 0);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(panelHideAnim, arrowHideAnim);
        set.setDuration(400);
        set.start();

        // Set as soon as the animation starts, not when it ends.
        hidden = true;
    }

    /**
     * Инициализация вкладок.
     * @param container  Корневой ViewGroup от этой панели.
     */
    @SuppressLint("CutPasteId")
    private void setupTabs(ViewGroup container) {
        this.tabLayout = container.findViewById(R.id.tabs);

        // The add order fixes tab positions: normal is 0, caution is 1, danger is 2.
        TabLayout.Tab normalTab = tabLayout.newTab().setCustomView(R.layout.layout_tab_content);
        this.normalSwitcher = normalTab.getCustomView().findViewById(R.id.text);
        tabLayout.addTab(normalTab);

        TabLayout.Tab cautionTab = tabLayout.newTab().setCustomView(R.layout.layout_tab_content);
        this.cautionSwitcher = cautionTab.getCustomView().findViewById(R.id.text);
        tabLayout.addTab(cautionTab);

        TabLayout.Tab dangerTab = tabLayout.newTab().setCustomView(R.layout.layout_tab_content);
        this.dangerSwitcher = dangerTab.getCustomView().findViewById(R.id.text);
        tabLayout.addTab(dangerTab);


        // Each switcher gets its factory before the first setText, because TextSwitcher builds its
        // child TextViews from the factory.
        this.dangerSwitcher.setFactory(() -> createDangerView());
        this.cautionSwitcher.setFactory(() -> createCautionView());
        this.normalSwitcher.setFactory(() -> createNormalView());
        updateCounts(0, 0, 0);

        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting behaves like selecting: it reloads the list and, unless suppressed,
                // collapses the panel.
                onTabSelected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (animateTabChange) {
                    hidePanel();
                } else {
                    animateTabChange = true;
                }
                // Positions match the order in which the tabs were added above. Any other position
                // leaves the adapter unchanged.
                switch (tab.getPosition()) {
                    case 0:
                        adapter.setItems(normalMeasures);
                        break;
                    case 1:
                        adapter.setItems(cautionMeasures);
                        break;
                    case 2:
                        adapter.setItems(dangerMeasures);
                        break;
                }
                adapter.notifyDataSetChanged();
            }
        });
        this.tabLayout.setOnClickListener(v -> {PlaceDetailsPanel.this.onTabsClick(v);});
    }

    /**
     * Создать TextView для (TextSwitcher) поля уровня опасности.
     * (Вызывается из колбэка, установленного на фабрику).
     * @return TextView
     */
    private View createDangerView() {
        TextView v = new TextView(this.context);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(this.context.getResources().getColor(R.color.circle_red));
        v.setTextSize(12);
        v.setAllCaps(true);
        v.setLines(1);
        return v;
    }

    /**
     * Создать TextView для (TextSwitcher) поля уровня опасности.
     * (Вызывается из колбэка, установленного на фабрику).
     * @return TextView
     */
    private View createCautionView() {
        TextView v = new TextView(this.context);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(this.context.getResources().getColor(R.color.circle_yellow));
        v.setTextSize(12);
        v.setAllCaps(true);
        v.setLines(1);
        return v;
    }

    /**
     * Создать TextView для (TextSwitcher) поля уровня опасности.
     * (Вызывается из колбэка, установленного на фабрику).
     * @return TextView
     */
    private View createNormalView() {
        TextView v = new TextView(this.context);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(this.context.getResources().getColor(R.color.circle_green));
        v.setTextSize(12);
        v.setAllCaps(true);
        v.setLines(1);
        return v;
    }

    /**
     * Обработать нажатие на вкладки.
     * Просто спрятает текущую панель.
     * @param v
     */
    private void onTabsClick(View v) {
        hidePanel();
    }

    /**
     * Нажатие на панель - просто свернем её.
     * @param v
     */
    private void onHeaderClick(View v) {
        hidePanel();
    }

    /**
     * Клик по стрелке: показать панель, если она спрятана, иначе спрятать.
     * @param v
     */
    private void onArrowClick(View v) {
        // This is the only click handler that can reopen the panel. The header and tab clicks only
        // hide it.
        if (this.hidden) {
            showPanel();
        } else {
            hidePanel();
        }
    }

    /**
     * Поместить место в этот виджет.
     * @param place
     */
    public void bindPlace(Place place) {
        // Sorts the caller's array in place, newest first, so every category list keeps that
        // order.
        Arrays.sort(place.measures, (lhs, rhs) -> {
            return PlaceDetailsPanel.compareByDate(lhs, rhs);
        });
        // Drops any categorization still queued for the previous place before the lists are
        // cleared. startBackground() must already have been called, or backgroundHandler is null.
        backgroundHandler.removeCallbacksAndMessages(null);
        dangerMeasures.clear();
        cautionMeasures.clear();
        normalMeasures.clear();
        // Shows an empty list for the new place until categorizeMeasures finishes and selectTab
        // hands the adapter a filled list.
        adapter.setItems(new ArrayList<>());
        mainHandler.post(() -> {PlaceDetailsPanel.this.refreshAdapter();});
        String locale = Prefs.getString(PrefKeys.LANGUAGE, "en");
        // The language is read here, on the calling thread, and handed to the background task.
        backgroundHandler.post(() -> {PlaceDetailsPanel.this.categorizeMeasures(place, locale);});
    }

    /**
     * Установить адрес в нижней части этой панели.
     * @param address
     */
    void setAddress(String address) {
        addressSwitcher.setText(address);
    }

    /**
     * Установить название места.
     * @param name
     */
    void setName(String name) {
        nameSwitcher.setText(name);
    }

    /**
     * Установить нулевые значения для счетчика 3 категорий записей.
     * @param place
     */
    public void resetCounts(Place place) {
        // Resets all three counters to zero whatever place is passed in. The category lists are
        // left as they are.
        updateCounts(0, 0, 0);
    }

    void peekPanel() {
        // Измерить панель, чтобы показать только название, адрес и вкладки.
        container.measure(
                View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // The sum of the name, address and tab heights plus 10 dp of padding, for example 30 px at
        // density 3. No duration is set, so the animator's default applies.
        float totalHeight = nameSwitcher.getMeasuredHeight()
                + addressSwitcher.getMeasuredHeight()
                + tabLayout.getMeasuredHeight()
                + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.context.getResources().getDisplayMetrics());

        ObjectAnimator.ofFloat(panel, View.TRANSLATION_Y, -totalHeight).start();

        // Set without touching hidden. Only showPanel clears both flags.
        peeked = true;
    }

    public void startBackground() {
        backgroundThread = new HandlerThread("PlaceDetailsBackground");
        // The thread must be started before getLooper, which waits until the looper exists.
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void stopBackground() {
        // quitSafely lets messages that are already due finish, then join waits for the thread to
        // end. If the join is interrupted, both fields keep their old values.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void showPanel() {
        ObjectAnimator panelShowAnim = ObjectAnimator.ofFloat(panel, View.TRANSLATION_Y, 0);
        ObjectAnimator arrowShowAnim = ObjectAnimator.ofFloat(arrow, View.ROTATION, 180);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(panelShowAnim, arrowShowAnim);
        set.setDuration(400);
        set.start();

        peeked = false;
        hidden = false;
    }

    public boolean isPeeked() {
        return peeked;
    }
}
