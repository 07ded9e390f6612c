/*
 * Shows a JSON array as a list that mixes client rows with status headers. getItemViewType reads
 * each object's "type" field, so onCreateViewHolder inflates the row layout for 0 and the header
 * layout for 1. onBindViewHolder reads the same object again to fill the chosen holder. updateDate
 * supplies the data, and the callback given to the constructor receives taps along with the row's
 * JSONObject and its position.
 */
package pe.tormeria.sim_acl_operacion.Helpers.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.R;
import pe.tormeria.sim_acl_operacion.Tradicional.Horizontal.IClienteAutoventaCallback;

public class RecyclerListTradicionalHorizontalAutoventa extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context appContext;
    /**
     * Stays null until updateDate is called, and getItemCount reports 0 while it is null.
     */
    private JSONArray items;
    private IClienteAutoventaCallback callback;

    public RecyclerListTradicionalHorizontalAutoventa(Context context, IClienteAutoventaCallback init) {
        appContext = context;
        callback = init;
    }

    /**
     * Swaps in the new array reference and redraws every row, because notifyDataSetChanged does no
     * diffing.
     */
    public void updateDate(JSONArray items){
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType here is the "type" value returned by getItemViewType, so the layout matches
        // the holder class that onBindViewHolder casts to.
        switch (viewType){
            case 0: // cuerpo
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_autoventa, parent,false);
                return new RecyclerListTradicionalHorizontalAutoventa.ViewHolderBody(view);
            case 1: // estado
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status_autoventa, parent,false);
                return new RecyclerListTradicionalHorizontalAutoventa.ViewHolderHeader(view1);
            default: return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

            try {
                // Position indexes straight into the JSON array, so headers and clients share one
                // index space.
                final JSONObject object = items.getJSONObject(position);

                if(object!=null){
                    new DestinyDetailsExtract(object);
                    switch (object.getInt("type")){
                        case 0: // body
                            // Status is compared as text, so a numeric 1 and the string "1" both
                            // get colorBgCardView. Both branches set a background because holders
                            // are recycled, and a reused view would otherwise keep the previous
                            // row's look.
                            if(object.get("status").toString().equals("1")){
                                ((ViewHolderBody) holder).cardView.setBackgroundColor(ContextCompat.getColor(appContext,R.color.colorBgCardView));}
                            else{
                                ((ViewHolderBody) holder).cardView.setBackground(ContextCompat.getDrawable(appContext,R.drawable.background_light));}

                            ((ViewHolderBody) holder).code.setText(object.getString("id_cliente"));
                            // Prefixes the route when it is present. For example, ruta "R05" and
                            // cliente "Bodega" give "R05 - Bodega". An empty ruta, or a JSON null
                            // that getString renders as the text "null", shows only the client
                            // name.
                            String clientName  = object.getString("ruta").length()>0 && !object.get("ruta").toString().equals("null") && object.get("ruta")!=null ? object.getString("ruta")+" - "+
                                    object.getString("cliente") : object.getString("cliente");
                            ((ViewHolderBody) holder).client.setText(clientName);

                            ((ViewHolderBody)holder).ivAutoventa.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    callback.onClienteAutoventaClicked(object,position);
                                }
                            });
                            ((ViewHolderBody)holder).lyContent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    callback.onClienteAutoventaClicked(object, position);
                                }
                            });
                            ((ViewHolderBody)holder).googleMaps.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The map icon uses its own callback method, so the receiver
                                    // can tell a map request from a client selection.
                                    callback.onGoogleMapAutoventaClicked(object,position);
                                }
                            });
                            break;
                        case 1: // header
                            ViewHolderHeader headerHolder = (ViewHolderHeader) holder;
                            headerHolder.description.setText(object.getString("description"));
                            // Only the exact text "programado" gets ic_programado, and any other
                            // description, including a different case, gets ic_no_programado.
                            if(object.getString("description").equals("programado")){
                                ((ViewHolderHeader) holder).image.setImageDrawable(ContextCompat.getDrawable(appContext,R.drawable.ic_programado));
                            }
                            else{
                                ((ViewHolderHeader) holder).image.setImageDrawable(ContextCompat.getDrawable(appContext,R.drawable.ic_no_programado));
                            }
                            break;
                    }
                }
            } catch (Exception e) {}
    }

    @Override
    public int getItemCount() {return items == null ? 0 : items.length();}

    @Override
    public int getItemViewType(int position) {
        // Has to return the same "type" that onBindViewHolder switches on. When items is null or
        // the read fails, it falls back to 0, the client-row layout.
        if(items!=null){
            try {
                JSONObject object = items.getJSONObject(position);
                if(object!=null){
                        return object.getInt("type");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Looks up the client-row views once per inflated layout so that binding only sets values.
     */
    static class ViewHolderBody extends RecyclerView.ViewHolder{
        private TextView code, client;
        private ImageView googleMaps, ivAutoventa;
        private LinearLayout cardView, lyContent;
        ViewHolderBody(View itemView) {
            super(itemView);
            code = itemView.findViewById(R.id.tv_id_client);
            client = itemView.findViewById(R.id.tv_name_client);
            googleMaps = itemView.findViewById(R.id.iv_google_maps);
            lyContent = itemView.findViewById(R.id.ly_content);
            cardView = itemView.findViewById(R.id.ly_autoventa);
            ivAutoventa = itemView.findViewById(R.id.iv_autoventa);
        }
    }

    /**
     * Holds the status label and its icon for a header row.
     */
    static class ViewHolderHeader extends RecyclerView.ViewHolder{
        private TextView description;
        private ImageView image;
        ViewHolderHeader(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.tv_status);
            image = itemView.findViewById(R.id.iv_status);
        }
    }
}
