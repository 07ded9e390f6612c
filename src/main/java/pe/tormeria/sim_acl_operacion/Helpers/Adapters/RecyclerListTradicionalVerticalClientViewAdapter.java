/*
 * Shows one list that mixes travel header rows and client rows, all read from a single JSONArray
 * in which each object's "tipo" picks the row layout. getItemViewType and onCreateViewHolder use
 * that field to choose a holder, and onBindViewHolder fills the holder and wires its buttons.
 * Travel rows store route data in shared preferences and then launch the scanner intent, while
 * client rows open a form fragment or a maps intent. filter swaps the shown array for a subset of
 * the full array kept from the constructor and redraws the list.
 */
package pe.tormeria.sim_acl_operacion.Helpers.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.R;
import pe.tormeria.sim_acl_operacion.Tradicional.Vertical.FragmentTradicionalVerticalForm;

public class RecyclerListTradicionalVerticalClientViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "RLTverticalCVA";
    private Context mContext;

    /**
     * Rows currently shown; getItemCount, getItemViewType and onBindViewHolder read it, and filter
     * replaces it.
     */
    private JSONArray a_items;
    /**
     * The same array object the constructor received, kept as the full list so filter can search
     * it and restore it when the text is empty.
     */
    private JSONArray copy_a_items;

    private ArrayList<Object> arrayContent = new ArrayList<>();
    /**
     * Launched by showScanner with IntentIntegrator's request code, so the scan result is
     * delivered to the hosting activity's onActivityResult.
     */
    private Intent intentScanner;

    public RecyclerListTradicionalVerticalClientViewAdapter(Context context, JSONArray items, Intent scannerGTradicional) {
        this.mContext = context;
        this.a_items = items;
        this.intentScanner = scannerGTradicional;

        copy_a_items = a_items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the item's "tipo": 0 = travel header, 1 = client
        switch(viewType) {
            case 0:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card_travel_tradicional_vertical, parent, false);
                RecyclerListTradicionalVerticalClientViewAdapter.TravelViewHolder travelViewHolder = new TravelViewHolder(v1);

                return travelViewHolder;
            case 1:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_card_client_tradicional_vertical, parent, false);
                RecyclerListTradicionalVerticalClientViewAdapter.ClientViewHolder clientViewHolder = new ClientViewHolder(v2);
                return clientViewHolder;
        }
        // Reached for any type other than 0 or 1, which getItemViewType returns only when "tipo"
        // holds such a value.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        String info = "";
        String a = "";
        String b = "";
        JSONObject object = new JSONObject();

        try {
            object = a_items.getJSONObject(position);
            if (object != null) {
                // newObject and finalDestiny both wrap the row object at this position; the travel
                // buttons read newObject and the client row reads finalDestiny.
                final DestinyDetailsExtract newObject = new DestinyDetailsExtract(a_items.getJSONObject(position));
                final DestinyDetailsExtract finalDestiny = new DestinyDetailsExtract(object);

                // A "tipo" other than 0 or 1 leaves the holder unbound; a missing key throws and
                // is caught below.
                switch (object.getInt("tipo")) {
                    case 0:
                        ((RecyclerListTradicionalVerticalClientViewAdapter.TravelViewHolder) holder).mTitle.setText(object.getString("viaje"));

                        ((TravelViewHolder) holder).btnIniciar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Values come from the row that was bound when the listener was
                                // set, so a recycled holder gets new listeners with its new row on
                                // each bind.
                                final String cda = String.valueOf(newObject.getString("cda"));
                                final String id_ruta = String.valueOf(newObject.getString("id_ruta"));
                                Log.d(TAG, id_ruta + " salida_cda");
                                // Iniciar stores mode "salida_cda" before scanning; Finalizar
                                // below stores "ingreso_cda".
                                showScanner(id_ruta, "salida_cda", cda);
                            }
                        });

                        ((TravelViewHolder) holder).btnFinalizar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String cda = String.valueOf(newObject.getString("cda"));
                                final String id_ruta = String.valueOf(newObject.getString("id_ruta"));
                                showScanner(id_ruta, "ingreso_cda", cda);
                                Log.d(TAG, id_ruta + " ingreso_cda");
                            }
                        });

                        break;
                    case 1:
                        // For cliente_id 15, ventana_ingreso 08:00 and ventana_salida 10:00 this
                        // gives "ID: 15 | V.I: 08:00 | V.S: 10:00".
                        info = "ID: " + object.getString("cliente_id") + " | V.I: " + object.getString("ventana_ingreso") + " | V.S: " + object.getString("ventana_salida");

                        // org.json returns a JSON null from getString as the text "null", so that
                        // value and an empty string both show "-".
                        if (object.getString("comercial_cobranza").equals("null") || object.getString("comercial_cobranza").equals("") || object.getString("comercial_cobranza") == null) {
                            a = "-";
                        } else {
                            String[] partsA = object.getString("comercial_cobranza").split(",");
                            // Only the part before the first comma counts here: "completo,0" gives
                            // "Completo", and any word other than "parcial" or "completo" gives
                            // "-".
                            a = partsA[0].equals("parcial") ? "Parcial" : partsA[0].equals("completo") ? "Completo" : "-";
                        }

                        if (object.getString("comercial_cobranza").equals("null") || object.getString("comercial_cobranza").equals("") || object.getString("comercial_cobranza") == null) {
                            b = "-";
                        } else {
                            String[] partsB = object.getString("comercial_cobranza").split(",");
                            // The flag after the comma maps "0" to "Sin Confirmar" and "1" to
                            // "Confirmado". For example, "parcial,1" shows "Confirmado | Parcial",
                            // and "parcial", with no flag, shows "- | Parcial".
                            b = partsB.length < 2 ? "-" : partsB[1].equals("0") ? "Sin Confirmar" : partsB[1].equals("1") ? "Confirmado" : "-";
                        }

                        // Confirmation status comes first, then the kind: "completo,0" shows "Sin
                        // Confirmar | Completo".
                        final String text_cobranza = b + " | " +a;

                        ((ClientViewHolder)holder).mTitle.setText(object.getString("cliente_descripcion"));
                        ((ClientViewHolder)holder).mDescription.setText(info);
                        ((ClientViewHolder)holder).textCobranza.setText(text_cobranza);
                        ((ClientViewHolder)holder).mCardList.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "Cliente: " + finalDestiny.getString("cliente_descripcion"));

                                // The cast needs the row's context to be an AppCompatActivity, or
                                // it throws ClassCastException.
                                AppCompatActivity activity = (AppCompatActivity) v.getContext();
                                // The whole row is passed to the form as its JSON text, and the
                                // replace is added to the back stack so Back returns to this list.
                                FragmentTradicionalVerticalForm nextFrag = FragmentTradicionalVerticalForm.newInstance(finalDestiny.toString());
                                activity.getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragment, nextFrag)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });

                        // id_estado 3 looks up a drawable named "state_3"; getIdentifier returns 0
                        // when no such drawable exists, and then neither icon nor tooltip is set.
                        int drawableResourceId = mContext.getResources().getIdentifier("state_"+object.getInt("id_estado") , "drawable", mContext.getPackageName());
                        if(drawableResourceId > 0) {
                            ((ClientViewHolder)holder).mState.setImageResource(drawableResourceId);
                            TooltipCompat.setTooltipText(((ClientViewHolder)holder).mState, finalDestiny.getString("estado_desc"));
                        }

                        ((ClientViewHolder)holder).mNavigate.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                final String latitud    = finalDestiny.getString("cliente_latitud");
                                final String longitud   = finalDestiny.getString("cliente_longitud");
                                final String cliente   = finalDestiny.getString("cliente_descripcion");

                                // The dialog appears when either coordinate is empty.
                                if (latitud.isEmpty() || longitud.isEmpty()) {
                                    // The dialog is built on mContext, so that context must be
                                    // able to show an AppCompat dialog.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setMessage(R.string.no_latitud_longitud)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.volver, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();

                                } else {
                                    try{
                                        // With latitude 1.5 and longitude 2.5 the URI is
                                        // "geo:0,0?q=1.5,2.5", which asks the maps app to search
                                        // for that point.
                                        String url = "geo:0,0?q="+latitud+","+longitud;
                                        Uri gmmIntentUri = Uri.parse(url);
                                        Log.d(TAG, "url: " + gmmIntentUri);

                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        // Restricting the intent to the Google Maps package makes
                                        // startActivity throw ActivityNotFoundException when that
                                        // app is absent, which the catch turns into a toast.
                                        mapIntent.setPackage("com.google.android.apps.maps");
                                        mContext.startActivity(mapIntent);

                                    } catch (Exception exception) {
                                        Toast.makeText(mContext, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the filtered array, so it changes after each filter call.
        return a_items.length();
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject arrayContent = new JSONObject();
        // Stays 0, the travel layout, when the array is null, the row is missing or "tipo" cannot
        // be read.
        int typeContent = 0;

        if (a_items != null) {
            try {
                arrayContent = a_items.getJSONObject(position);
                if (arrayContent != null) {
                    typeContent = arrayContent.getInt("tipo");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return typeContent;
    }

    /**
     * Holds the travel title and the two scan buttons, Iniciar and Finalizar.
     */
    public static class TravelViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private ImageView btnIniciar;
        private ImageView btnFinalizar;

        public TravelViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.titleViaje);
            btnIniciar = v.findViewById(R.id.btnIniciar);
            btnFinalizar = v.findViewById(R.id.btnFinalizar);
        }
    }

    /**
     * Holds a client row: name, details line, payment text, state icon, navigate button and the
     * clickable card.
     */
    public static class ClientViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mDescription;
        private ImageButton mState;
        private ImageButton mNavigate;

        private RelativeLayout mCardList;
        private TextView textCobranza;
        private CheckBox mDestinos;

        public ClientViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.text_cliente);
            mDescription = (TextView) v.findViewById(R.id.text_datos);
            mState = (ImageButton) v.findViewById(R.id.dataButton);
            mNavigate = (ImageButton) v.findViewById(R.id.wazeButton);

            mCardList = (RelativeLayout) v.findViewById(R.id.parent_child_list);
            textCobranza = (TextView) v.findViewById(R.id.text_cobranza);
        }
    }

    /**
     * Matching is a case-insensitive substring test on client name or client id, e.g. "ab" matches
     * "Abarrotes" and "12" matches id "3120"; empty text restores the full list.
     */
    public void filter(String text) {
        // A new array is built for each search, so the full list in copy_a_items is left
        // unchanged.
        a_items = new JSONArray();
        JSONObject item = new JSONObject();

        if(text.isEmpty()) {
            a_items = copy_a_items;
        } else {
            for(int i = 0; i < copy_a_items.length(); i++) {
                try {
                    item = copy_a_items.getJSONObject(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DestinyDetailsExtract finalDestiny = new DestinyDetailsExtract(item);
                String client_name = finalDestiny.getString("cliente_descripcion");
                String client_id = finalDestiny.getString("cliente_id");

                if(client_name.toLowerCase().contains(text.toLowerCase()) || client_id.toLowerCase().contains(text.toLowerCase())) {
                    a_items.put(item);
                }
            }
        }

        // A full redraw, since rows can be removed or restored anywhere in the list.
        notifyDataSetChanged();
    }

    /**
     * Saves route, mode and cda under "travelData" before launching the scanner; apply updates the
     * in-memory preferences at once and writes to disk afterwards.
     */
    private void showScanner(String routeId, String mode ,String cda) {
        SharedPreferences prefs = this.mContext.getSharedPreferences("travelData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("id_ruta", routeId);
        editor.putString("mode", mode);
        editor.putString("cda", cda);
        // The launch casts mContext to Activity, so the adapter must be built with an Activity
        // context.
        editor.apply();

        ((Activity)mContext).startActivityForResult(intentScanner, IntentIntegrator.REQUEST_CODE);
    }
}
