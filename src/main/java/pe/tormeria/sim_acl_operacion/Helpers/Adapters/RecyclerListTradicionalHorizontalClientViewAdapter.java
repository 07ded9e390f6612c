/*
 * Shows a scrolling list of trip headers and client rows from a JSONArray. It lets the user mark
 * each client as delivered, rejected, to collect or pending, posts that choice to a web service,
 * and drops the row once the server answers "OK". getItemViewType reads each row's "tipo" to pick
 * a layout, and onBindViewHolder fills the row and attaches listeners. Those listeners route a
 * radio choice to one of three dialog or request methods, and each of them ends in removeItem.
 * filter and the two show methods change adapter state and then rebind every row, so the same rows
 * and flags are used on every bind.
 */
package pe.tormeria.sim_acl_operacion.Helpers.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.R;

/**
 * Row type 0 is a trip header and row type 1 is a client. Only client rows carry the navigation
 * button and the status radio buttons.
 */
public class RecyclerListTradicionalHorizontalClientViewAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {
    private static final String TAG = "RLThorizontalCVA";
    /**
     * Used to build dialogs and toasts, to get the request queue and to start the maps activity.
     */
    private Context                 mContext;
    /**
     * Rows currently on screen. This is either the same array as copy_a_items or a filtered subset
     * that holds the same JSONObject instances.
     */
    private JSONArray               a_items;
    /**
     * Full list of rows. filter always searches this array, never the filtered one.
     */
    private JSONArray               copy_a_items;
    /**
     * Status of the list this adapter shows. It is fixed at construction and decides which radio
     * buttons each client row keeps.
     */
    private int                     a_id_estado;

    /**
     * 1 hides the bracketed client id and 0 shows it. Only showClienteID changes it.
     */
    private int hideClienteID  = 1;
    /**
     * 1 shows the status radio buttons and hides the map button, and 0 does the reverse. Only
     * showMarkerMap changes it.
     */
    private int hideMarkerMap  = 1;

    // MOTIVOS DE RECHAZO:
    private ArrayList<String> motivos;
    /**
     * Parallel to motivos: the entry at index m is the server id of the reason whose description
     * sits at index m of motivos.
     */
    private ArrayList<String> motivosID;

    /**
     * jMotivosRechazo is expected to be an array of objects, each with "id" and "descripcion"
     * fields. The items array is kept by reference, not copied.
     */
    public RecyclerListTradicionalHorizontalClientViewAdapter(Context context, JSONArray items, int id_estado, JSONArray jMotivosRechazo){
        this.mContext       = context;
        this.a_items        = items;
        this.a_id_estado    = id_estado;

        // procesamos los motivos de rechazos:
        try {
            this.motivos    = new ArrayList<>();
            this.motivosID  = new ArrayList<>();
            // Each pass adds the id and the description at the same index m. That is what lets a
            // spinner position be turned back into a reason id later.
            for (int m = 0; m < jMotivosRechazo.length(); m++){
                JSONObject jsonMotivo = jMotivosRechazo.getJSONObject(m);
                this.motivosID.add(m, jsonMotivo.getString("id"));
                this.motivos.add(m, jsonMotivo.getString("descripcion"));
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop. Reasons read before it stay in the lists.
            e.printStackTrace();
        }

        // Both fields now point to one array. Until filter assigns a new one, a removal through
        // either name changes both.
        copy_a_items = a_items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the row's "tipo" as returned by getItemViewType, so 0 inflates the trip card
        // and 1 inflates the client card.
        switch (viewType){
            case 0:
                View vTravel = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_card_travel_horizontal, parent, false);
                return new TravelViewHolder(vTravel);
            case 1:
                View vClient = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_card_client_horizontal, parent, false);
                return new ClientViewHolder(vClient);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int list_position) {
        JSONObject obj_item;
        try {
            // list_position indexes a_items, so while a filter is active it refers to the filtered
            // array.
            obj_item = a_items.getJSONObject(list_position);
            if (obj_item != null) {
                String c_client_descripcion;
                // total_cajas and db_id are read once per bind and captured by the listeners
                // below. A recycled holder therefore acts on the row it was last bound to.
                final DestinyDetailsExtract details = new DestinyDetailsExtract(obj_item);
                final double total_cajas = details.getDouble("cajas");
                final int db_id = details.getInt("id");
                // The cast of holder matches the layout because onCreateViewHolder chose it from
                // the same "tipo" value.
                switch (obj_item.getInt("tipo")){
                    case 0:
                        ((TravelViewHolder)holder).mTitle.setText(obj_item.getString("viaje"));
                        break;
                    case 1:
                        // The id is wrapped in brackets, so a cliente_id of "C015" shows as
                        // "[C015]".
                        String client_id = "["+obj_item.getString("cliente_id")+"]";
                        ((ClientViewHolder)holder).mID.setText(client_id);
                        if(hideClienteID == 1){
                            ((ClientViewHolder)holder).mID.setVisibility(View.GONE);
                        } else{
                            ((ClientViewHolder)holder).mID.setVisibility(View.VISIBLE);
                        }
                        // Only one of the two controls is visible at a time: with the default flag
                        // of 1, the radio buttons show and navigation is hidden.
                        if (hideMarkerMap == 1) {
                            ((ClientViewHolder)holder).mNavigate.setVisibility(View.GONE);
                            ((ClientViewHolder)holder).mLYRadioButtons.setVisibility(View.VISIBLE);
                        } else {
                            ((ClientViewHolder)holder).mLYRadioButtons.setVisibility(View.GONE);
                            ((ClientViewHolder)holder).mNavigate.setVisibility(View.VISIBLE);
                        }
                        c_client_descripcion = obj_item.getString("cliente_descripcion");
                        ((ClientViewHolder)holder).mTitle.setText(c_client_descripcion);
                        // Visibility is only ever set to GONE here. Because a_id_estado never
                        // changes for this adapter, every client row hides the same buttons.
                        // States 0 and 3 leave Entregado and Rechazado, and states 1 and 2 leave
                        // only Pendiente.
                        if (a_id_estado == 0) { // PENDIENTES!
                            ((ClientViewHolder)holder).rb4.setVisibility(View.GONE); // PENDIENTE
                            ((ClientViewHolder)holder).rb3.setVisibility(View.GONE); // POR COBRAR
                        } else if (a_id_estado == 3) { // POR COBRAR
                            ((ClientViewHolder)holder).rb3.setVisibility(View.GONE); // POR COBRAR
                            ((ClientViewHolder)holder).rb4.setVisibility(View.GONE); // PENDIENTE
                        } else if (a_id_estado == 1 || a_id_estado == 2){
                            ((ClientViewHolder)holder).rb1.setVisibility(View.GONE); // ENTREGADO
                            ((ClientViewHolder)holder).rb2.setVisibility(View.GONE); // RECHAZADO
                            ((ClientViewHolder)holder).rb3.setVisibility(View.GONE); // POR COBRAR
                        }
                        ((ClientViewHolder)holder).mNavigate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // EXTRAEMOS DATOS PARA CALCULAR LA RUTA
                                String latitud          = details.getString("cliente_latitud");
                                String longitud         = details.getString("cliente_longitud");
                                details.getString("cliente_descripcion");
                                // The alert appears when either coordinate is empty.
                                if(latitud.isEmpty() || longitud.isEmpty()){
                                    // setCancelable(false) means the dialog closes only through
                                    // its back button.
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
                                } else{
                                    try  {
                                        // For a latitude of "-12.05" and a longitude of "-77.04",
                                        // this gives "geo:0,0?q=-12.05,-77.04", a query that asks
                                        // the maps app to place a point at those coordinates.
                                        Uri wazeUrl = Uri.parse("geo:0,0?q=" + latitud + "," + longitud);
                                        Log.d(TAG, "url: "+wazeUrl);
                                        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, wazeUrl);
                                        // Limiting the intent to the Google Maps package makes
                                        // startActivity throw when that app is absent. The catch
                                        // below then shows the not-installed toast.
                                        wazeIntent.setPackage("com.google.android.apps.maps");
                                        mContext.startActivity(wazeIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(mContext, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        ((ClientViewHolder)holder).radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // Every child of the group is cast to RadioButton, so the layout
                                // must hold nothing else inside radioGroup. The chosen button is
                                // cleared instead of being left checked, because the status only
                                // changes if the following dialog or request succeeds.
                                int count = group.getChildCount();
                                for (int i = 0; i < count; i++) {
                                    RadioButton button = (RadioButton) group.getChildAt(i);
                                    if (button.getId() == checkedId) {
                                        Log.d(TAG, "RadioButton->" + button.getText().toString());
                                        button.setChecked(false);
                                    }
                                }
                                // Status codes sent to the server are 1 for delivered, 2 for
                                // rejected, 3 for to collect and 0 for pending. Only the delivered
                                // path asks about a repaso first, and only the rejected path
                                // collects a reason and a quantity.
                                switch (checkedId){
                                    case R.id.radioEN: // ENTREGADO
                                        Log.d(TAG, "Marcado entregado: "+db_id);
                                        opendDialogClaseado(obj_item, db_id, 1);
                                            break;
                                    case R.id.radioRE: // RECHAZADO
                                        Log.d(TAG, "Marcado rechazo: "+db_id);
                                        openDialogRechazo(obj_item, db_id, 2, total_cajas);
                                        break;
                                    case R.id.radioCO: // POR COBRAR
                                        Log.d(TAG, "Marcado por cobrar: "+db_id);
                                        openDialogConfirmacion(obj_item, db_id, 3, 0); // id_estado = 3 => POR COBRAR
                                            break;
                                    case R.id.radioPE: // PENDIENTE
                                        Log.d(TAG, "Marcado pendiente: "+db_id);
                                        openDialogConfirmacion(obj_item, db_id, 0, 0); // id_estado = 0 => PENDIENTE
                                            break;
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // This counts the current array, so while a filter is active it returns the number of
        // matches, not the full total.
        return a_items.length();
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject obj;
        // With no list, or a row lacking a numeric "tipo", the row falls back to type 0 and gets
        // the trip layout.
        if(a_items != null){
            try {
                obj = a_items.getJSONObject(position);
                if (obj != null)
                    return obj.getInt("tipo");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 0 hides the id and 1 shows it. Any other value leaves the flag unchanged but still rebinds
     * every row.
     */
    public void showClienteID(int mostrar){
        if(mostrar == 0)
            this.hideClienteID = 1;
        else if(mostrar == 1)
            this.hideClienteID = 0;
        notifyDataSetChanged();
    }

    /**
     * 0 keeps the radio buttons and 1 shows the map button instead. Any other value leaves the
     * flag unchanged but still triggers a full rebind.
     */
    public void showMarkerMap(int mostrar){
        if(mostrar == 0)
            this.hideMarkerMap = 1;
        else if(mostrar == 1)
            this.hideMarkerMap = 0;
        notifyDataSetChanged();
    }

    /**
     * When the full list is empty, nothing happens and no rebind is requested.
     */
    public void filter(String term){
        if( copy_a_items.length() > 0 ) {
            a_items = new JSONArray();
            JSONObject obj = new JSONObject();
            // An empty term puts back the full array itself, so a_items and copy_a_items share one
            // array again.
            if(term.isEmpty()){
                a_items = copy_a_items;
            } else{
                for(int x=0;x<copy_a_items.length();x++){
                    try {
                        obj = copy_a_items.getJSONObject(x);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DestinyDetailsExtract details = new DestinyDetailsExtract(obj);
                    String descripcion = details.getString("cliente_descripcion");
                    String clienteId = details.getString("cliente_id");
                    // The match is a case-insensitive substring test on the description or the id.
                    // For example, the term "ab" keeps a row described as "Bodega ABC" and one
                    // with id "AB12".
                    if (descripcion.toLowerCase().contains(term.toLowerCase()) ||
                        clienteId.toLowerCase().contains(term.toLowerCase())) {
                        // The same JSONObject is added, not a copy. removeItem depends on this
                        // when it matches rows by identity.
                        a_items.put(obj);
                    }
                }
            }
            // A full rebind is needed because rows can vanish from any position.
            notifyDataSetChanged();
        }
    }

    /**
     * ViewHolder para los viajes
     */
    public static class TravelViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled from the row's "viaje" field during binding.
         */
        private TextView mTitle;
        public TravelViewHolder(View v){
            super(v);
            // Looks the view up once here so that binding does not search the layout again.
            mTitle= v.findViewById(R.id.titleViaje);
        }
    }

    /**
     * ViewHolder para los clientes
     */
    public static class ClientViewHolder extends RecyclerView.ViewHolder{
        private TextView mTitle;
        private TextView mID;
        /**
         * Opens the client's coordinates in the maps app. It is visible only when hideMarkerMap is
         * 0.
         */
        private ImageButton mNavigate;

        /**
         * Wraps the radio buttons so they can be hidden together when the map button is shown.
         */
        private LinearLayout mLYRadioButtons;
        private RadioGroup radioGroup;
        private RadioButton rb1;
        private RadioButton rb2;
        private RadioButton rb3;
        private RadioButton rb4;

        public ClientViewHolder(View v){
            super(v);
            mID         = v.findViewById(R.id.text_cliente_id);
            mTitle      = v.findViewById(R.id.text_cliente);
            mNavigate   = v.findViewById(R.id.wazeButton);

            mLYRadioButtons = v.findViewById(R.id.rbtn_ly);
            radioGroup      = v.findViewById(R.id.radioGroup);
            // rb1 to rb4 are Entregado, Rechazado, Por cobrar and Pendiente, in that order.
            // onBindViewHolder hides them by these names according to a_id_estado.
            rb1 = v.findViewById(R.id.radioEN);
            rb2 = v.findViewById(R.id.radioRE);
            rb3 = v.findViewById(R.id.radioCO);
            rb4 = v.findViewById(R.id.radioPE);
        }
    }

    /**
     * Asks whether a repaso was done before saving the delivered status. "Si" sends id_repaso 1
     * and "No" sends 2. Closing the dialog any other way sends nothing and leaves the row in
     * place.
     */
    private void opendDialogClaseado(final JSONObject row, final int db_id, final int id_estado){
        final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setMessage("¿Realizó repaso en este cliente?");
        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openDialogConfirmacion(row, db_id, id_estado, 1); // guardamos entregado/re-pasado
            }
        });
        alert.setNeutralButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openDialogConfirmacion(row, db_id, id_estado, 2); // guardamos entregado/no-re-pasado
            }
        });
        alert.create().show();
    }

    /**
     * The request is sent at once, with no dialog. The row is removed only when the server status
     * is "OK". A network error is told with a toast.
     */
    private void openDialogConfirmacion(final JSONObject row, final int db_id, final int id_estado, final int da_re_pasado){
        // The request is added to the shared queue from Network, and its callbacks arrive later.
        // The row stays visible until the answer comes back.
        RequestQueue queue = Network.getRequestQueue(mContext);
        StringRequest request = new StringRequest(Request.Method.POST, Config.WS_DESTINY_TRADICIONAL, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                try {
                    JSONObject res = new JSONObject(response);
                    Log.d(TAG, "json data: "+res);

                    // A status other than "OK", or a body that isn't JSON, leaves the row in place
                    // and shows the user nothing.
                    if(res.getString("status").equalsIgnoreCase("OK")) {
                        Log.d(TAG, "msg data: " + res.getString("msg"));
                        removeItem(row);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error.Response: " + error.getMessage());
                Toast.makeText(mContext, "Error en el servidor", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these fields as a form body. For example, marking row 57 as pending
                // posts id=57, id_estado=0 and id_repaso=0, and a delivered row with a repaso
                // posts id_estado=1 and id_repaso=1.
                Map<String, String> d = new HashMap<>();
                d.put("id", String.valueOf(db_id));
                d.put("id_estado", String.valueOf(id_estado));
                d.put("id_repaso", String.valueOf(da_re_pasado));
                return d;
            }
            @Override
            public Map<String, String> getHeaders(){
                HashMap<String, String> header = new HashMap<>();
                // The same header is sent by the rejection request below.
                header.put("X-Requested-With", "XMLHttpRequest");
                return header;
            }
        };
        queue.add(request);
    }

    private void openDialogRechazo(final JSONObject row, final int db_id, final int id_estado, final double total_cajas){
        final LinearLayout textEntryView    = new LinearLayout(mContext);
        // Because a root is given, inflate attaches the layout to textEntryView and returns that
        // root. v_dialog is therefore the LinearLayout wrapper, and the lookups below search
        // inside it.
        View v_dialog = LayoutInflater.from(mContext).inflate(R.layout.fragment_tradicional_horizontal_dialog, textEntryView);
        final AppCompatSpinner spinnerCategorias = v_dialog.findViewById(R.id.spinnerMotivos);

        final SwitchCompat switchCompat = v_dialog.findViewById(R.id.switchRechazoCantidad);
        final TextInputEditText etRechazos = v_dialog.findViewById(R.id.input_rechazo_cantidad);

        // The spinner lists the descriptions. Its positions match indexes in motivosID because
        // both lists were built side by side in the constructor.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, motivos);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinnerCategorias.setAdapter(dataAdapter);
        spinnerCategorias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only logs the choice. The id actually sent is read again from the spinner when
                // Guardar is pressed.
                String motivo_id   = motivosID.get(position); // ID
                String motivo_desc = parent.getItemAtPosition(position).toString(); // Descripción
                Log.d(TAG, "motivo_id: "+motivo_id);
                Log.d(TAG, "motivo_desc: "+motivo_desc);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Switching on means the whole load was rejected: the field is filled with total_cajas and
        // locked. Switching off unlocks the field and clears it.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // String.valueOf on a double keeps the decimal part, so 12 boxes appear as
                    // "12.0" and are posted in that form.
                    etRechazos.setText(String.valueOf(total_cajas));
                    etRechazos.setEnabled(false);
                } else{
                    etRechazos.setEnabled(true);
                    etRechazos.setText(R.string.empty);
                }
            }
        });

        // The buttons get null listeners here and real ones in onShow. A listener set through the
        // builder would close the dialog on every tap, even when validation fails.
        final AlertDialog.Builder alert =
                new AlertDialog.Builder(mContext)
                        .setView(v_dialog)
                        .setPositiveButton(R.string.guardar, null)
                        .setNegativeButton(R.string.cancelar, null);
        final AlertDialog dialog = alert.create();
        // The dialog's buttons exist only once it is shown, so they can only be looked up here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String rechazos="";
                        // The reason id comes from the same index as the selected description in
                        // the spinner.
                        final String select_motivo_id =  motivosID.get(spinnerCategorias.getSelectedItemPosition());
                        try {
                            rechazos = etRechazos.getText().toString();
                        } catch (NullPointerException e){
                            e.printStackTrace();
                        }
                        // A request is sent only when both a reason id and a quantity are present.
                        // Otherwise the dialog stays open and a toast asks for the missing data.
                        if (!select_motivo_id.equalsIgnoreCase("") && !rechazos.equalsIgnoreCase("")) {
                            RequestQueue queue = Network.getRequestQueue(mContext);
                            StringRequest request = new StringRequest(Request.Method.POST, Config.WS_DESTINY_TRADICIONAL, new Response.Listener<String>(){
                                @Override
                                public void onResponse(String response) {
                                    Log.d("Response", response);
                                    try {
                                        JSONObject res = new JSONObject(response);
                                        Log.d(TAG, "json data: "+res);

                                        if(res.getString("status").equalsIgnoreCase("OK")) {
                                            Log.d(TAG, "msg data: " + res.getString("msg"));
                                            // The dialog closes only on an "OK" answer, after the
                                            // row has been removed.
                                            removeItem(row);
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener(){
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A network error is only logged. The dialog stays open, so
                                    // the user can press Guardar again.
                                    Log.d(TAG, "Error.Response: " + error.getMessage());
                                }
                            }){
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> d = new HashMap<>();
                                    d.put("id", String.valueOf(db_id));
                                    d.put("id_estado", String.valueOf(id_estado));
                                    // The quantity is read from the field when Volley builds the
                                    // body, not copied from rechazos. For example, a rejection of
                                    // 5 boxes with reason id "3" on row 57 posts id=57,
                                    // id_estado=2, rechazos=5 and id_rechazo=3.
                                    d.put("rechazos", String.valueOf(etRechazos.getText()));
                                    d.put("id_rechazo", select_motivo_id);
                                    return d;
                                }
                                @Override
                                public Map<String, String> getHeaders(){
                                    HashMap<String, String> header = new HashMap<>();
                                    header.put("X-Requested-With", "XMLHttpRequest");
                                    return header;
                                }
                            };
                            queue.add(request);
                        } else {
                            Log.d(TAG, "rechazos_raw: "+rechazos);
                            Log.d(TAG, "select_motivo_id: "+select_motivo_id);
                            Toast.makeText(mContext, "Debes introducir la cantidad de rechazo/motivo para poder proceder", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The negative button only closes the dialog. No request is made and the
                        // row stays in the list.
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private void removeItem( JSONObject row ){
        // The row is looked up when the answer arrives, since an earlier removal may have moved
        // it. While a filter is on, a_items is a separate array: the row leaves the full list too,
        // so clearing the filter shows every other client.
        for (JSONArray list : new JSONArray[]{a_items, copy_a_items}) {
            for (int i = 0; i < list.length(); i++) {
                // The match is by identity (==), which works because a filtered array holds the
                // very same objects as the full one. When both names point to one array, the
                // second pass simply finds nothing left to remove.
                if (list.opt(i) == row) {
                    list.remove(i);
                }
            }
        }
        // A full rebind keeps positions and bound listeners in step with the shortened arrays.
        notifyDataSetChanged();
    }
}
