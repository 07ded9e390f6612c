/*
 * Lists annex trips as cards showing trip, clients and box count, from a list that updateDate
 * copies in. Each card's tap is passed to the callback given to the constructor, along with the
 * trip bound to that card.
 */
package pe.tormeria.sim_acl_operacion.Helpers.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pe.tormeria.sim_acl_operacion.R;
import pe.tormeria.sim_acl_operacion.ViajesAnexos.IViajesAnexosCallback;
import pe.tormeria.sim_acl_operacion.ViajesAnexos.Model.ViajesClass;

public class RecyclerListViajesAnexos extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owned by the adapter; it is filled only through updateDate and never keeps the caller's
     * list.
     */
    private ArrayList<ViajesClass> items = new ArrayList<>();

    private Context appContext;
    private IViajesAnexosCallback callback;

    public RecyclerListViajesAnexos(Context appContext, IViajesAnexosCallback callback) {
        this.appContext = appContext;
        this.callback = callback;
    }

    /**
     * Clears and then copies the given list, so later edits to the caller's list appear only after
     * the next call; an empty list empties the view.
     */
    public void updateDate(List<ViajesClass> lista) {
        items.clear();
        items.addAll(lista);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is one layout for every row, so viewType is not consulted.
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card_travel_anexo, parent, false);
        ViewHolderHeader viewHolder = new ViewHolderHeader(v1);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Any exception while binding is caught and ignored, leaving the row with whatever it
        // showed before.
        try{
            final ViajesClass viajesAnexos = items.get(position);
            ((ViewHolderHeader)holder).travel.setText(viajesAnexos.viaje);
            ((ViewHolderHeader)holder).clients.setText(viajesAnexos.clientes);
            ((ViewHolderHeader)holder).box.setText(viajesAnexos.cajas.toString());

            ((ViewHolderHeader)holder).item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the callback the exact item bound to this position when the listener
                    // was set.
                    callback.onViajeAnexoClicked(viajesAnexos);
                }
            });

        }catch (Exception e){
        }
    }

    @Override
    public int getItemCount() { return items.size();  }

    /**
     * Caches the three text views and the clickable container, so binding does no view lookups.
     */
    static class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView travel;
        TextView clients;
        TextView box;
        LinearLayout item;

        ViewHolderHeader(View view) {
            super(view);
            this.travel     = (TextView) view.findViewById(R.id.tv_travel_anexo_travel);
            this.clients    = (TextView) view.findViewById(R.id.tv_travel_anexo_clients);
            this.box        = (TextView) view.findViewById(R.id.tv_travel_anexo_box);
            this.item       = (LinearLayout) view.findViewById(R.id.ly_travel_anexo_item);
        }
    }
}
