/*
 * Full-screen dialog that lists the map screen's layers, one text row per layer, with dividers
 * between rows and a check icon on the selected one. Tapping a different row removes the old
 * layer's data from the controller, stores the new index in the LayerManager and refreshes the
 * screen. Tapping the selected row only closes the dialog.
 */
package app.layer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.details.MapScreen;
import util.FontLoader;

import com.cyvetec.greentest.R;

import java.util.ArrayList;

public class LayerDialog extends Dialog {
    private Context mContext;
    private MapScreen mMapScreen;

    public LayerDialog(@NonNull Context context, MapScreen mapScreen) {
        super(context, R.style.FullscreenDialogTheme);
        mContext = context;
        mMapScreen = mapScreen;
    }

    /**
     * The old layer is removed using the selection captured in onCreate, and this happens before
     * the manager's index is changed.
     */
    private void onLayerChosen(int chosen, int selected, ArrayList<Layer> layers, View view) {
        // Re-tapping the current layer skips the remove and refresh steps and only dismisses.
        if (chosen != selected) {
            layers.get(selected).removeFrom(mMapScreen.getController());
            mMapScreen.getLayerManager().setSelectedIndex(chosen);
            mMapScreen.refresh();
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_choose_layer_dialog);

        LinearLayout list = findViewById(R.id.list);
        ArrayList<Layer> layers = mMapScreen.getLayerManager().getLayers();
        int selected = mMapScreen.getLayerManager().getSelectedIndex();

        Drawable divider = getContext().getResources().getDrawable(R.drawable.list_divider);

        for (int i=0;i<layers.size();i++) {
            Layer layer = layers.get(i);
            TextView textView = new TextView(mContext);
            textView.setText(layer.getName());
            textView.setTextColor(mContext.getResources().getColor(R.color.normal_yellow));
            textView.setTextSize(18);
            // 5 dp converted to pixels. Rows and dividers use twice this value as their side
            // margin.
            int padding = FontLoader.dpToPx(5);
            textView.setPadding(padding,padding,padding,padding);
            textView.setGravity(Gravity.START);
            // A divider goes before every row except the first, so n layers produce n - 1
            // dividers.
            if (i != 0) {
                View dividerView = new View(mContext);
                dividerView.setBackground(divider);
                // Layout params exist only once the view has been added, so width, height and
                // margins are set after addView.
                list.addView(dividerView);
                dividerView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                dividerView.getLayoutParams().height = FontLoader.dpToPx(1);
                ((LinearLayout.LayoutParams)dividerView.getLayoutParams()).setMargins(padding*2,0,padding*2,0);
            }
            // Same order as for the divider: the row is added first so that getLayoutParams is not
            // null.
            list.addView(textView);
            textView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams)textView.getLayoutParams()).setMargins(padding*2,padding,padding*2,padding);
            // The check icon sits at the end of the selected row only.
            if (i == selected) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_orange_24dp, 0);
            }
            // A copy for the lambda. Every row compares against the selection read in onCreate.
            int index = i;
            textView.setOnClickListener((view -> onLayerChosen(index, selected, layers, view)));
        }
    }
}
