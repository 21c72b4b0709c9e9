/*
 * Binds each product of one category to a row with its name, formatted norm value and icon, and
 * forwards row clicks to a listener. The product list comes from the catalog once, in the
 * constructor; a null list yields zero rows. Each bind also copies the product's group id, id,
 * name, path and value onto the holder. A click handler can then act on the holder alone, without
 * indexing the list again.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import listener.OnItemClickListener;
import util.FontLoader;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;

import java.util.ArrayList;

import app.database.IconInfo;

/**
 * Lists the products of one category, as loaded once from productCatalog at construction.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<IconInfo> products;
    private OnItemClickListener listener;


    public ProductAdapter(Context context, int category) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Read only here; the adapter has no method to replace the list later.
        products = GreentestApplication.productCatalog.getProducts(category);
    }

    @Override
    public int getItemCount() {
        return products == null ? 0 : products.size();
    }

    @Override
    public void onBindViewHolder(final ProductHolder holder, int position) {
        holder.nameView.setText(products.get(position).getName());
        // The numeric value is formatted through its decimal string.
        holder.paramView.setText(FontLoader.formatParameter(String.valueOf(products.get(position).getValue())));
        // Click handlers read these fields.
        holder.groupId = products.get(position).getGroupId();
        holder.productId = products.get(position).getId();
        holder.name = products.get(position).getName();
        holder.path = products.get(position).getPath();
        holder.norm = products.get(position).getValue();
        // The icon is keyed by the same group and id pair that is stored as groupId and productId.
        GreentestApplication.productCatalog.loadIcon(holder.iconView,products.get(position).getGroupId(), products.get(position).getId());

    }

    @Override
    public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_products, parent, false);
        final ProductHolder holder = new ProductHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the click does nothing; the position passed is the
                // holder's adapter position at click time.
                if (listener != null) {
                    listener.onItemClick(
                            holder.getAdapterPosition(),
                            v,
                            holder
                    );
                }
            }
        });

        return holder;
    }
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    /**
     * The public fields are rewritten on each bind, so after recycling they describe whichever
     * product the row currently shows.
     */
    public class ProductHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView, paramView;
        /**
         * norm holds the product's getValue, the same number shown formatted in paramView.
         */
        public int productId, norm;
        public int groupId;
        public String name, path;
        public ProductHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.iv_detailicon);
            this.nameView = itemView.findViewById(R.id.tv_detailname);
            this.paramView = itemView.findViewById(R.id.paramter);
        }
    }
}
