/*
 * Binds the destination form's views in the constructor, fills them from one destination JSON in
 * fillFormData, and posts a state change from sendUpdateData. fillFormData must run before any
 * send, because it builds the position-to-id maps that sendUpdateData reads through the spinners'
 * selected positions. The spinner entries come from the state, rejection-motive and
 * credit-note-motive JSON arrays kept in shared preferences under SP_LOGIN_DATA. Coordinates come
 * from checkPermissionAndGetGPS, which either reads the last known location or asks the host for
 * permission and resumes in onRequestPermissionsResult. A send passes through validation and a
 * confirmation dialog before the Volley POST.
 */
package pe.tormeria.sim_acl_operacion.Helpers;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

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

import pe.tormeria.sim_acl_operacion.R;

/**
 * The form that changes the state of one destination: the moderno one in ModernoFormActivity and
 * the tradicional one in FragmentTradicionalVerticalForm, both over layout form_destino. When the
 * state becomes final, it also records rejected and credit-note boxes with their motives. The
 * update is posted to the given url along with the device's last known coordinates; the host
 * asks for the location permission and says what follows a sent update.
 */
public abstract class DestinyForm {
    /**
     * Used for dialogs, toasts, string resources, preferences and the shared request queue.
     */
    Context mContext;
    final String TAG = "DestinyForm";
    /**
     * One dialog, created in the constructor, is reused for every send: it is shown before the
     * POST is queued and dismissed by the response listeners.
     */
    ProgressDialog progressDialog;
    ImageButton btn_send;
    /**
     * Passed to the host in requestLocationPermission and matched in onRequestPermissionsResult,
     * so the host must forward the result with the same code for the location read to resume.
     */
    private static final int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 4;


    /**
     * details gives defaulting lookups over data; data itself is kept for the description lookups
     * that throw when a key is missing.
     */
    DestinyDetailsExtract details;
    JSONObject data;
    TextView text_cliente_id, text_cliente_descripcion, text_cliente_vi, text_cliente_vs;
    TextInputEditText input_rechazo, input_notacredito;
    CardView cv_rechazos, cv_notacredito;

    //spinners
    Spinner spinner, spinnerRechazos, spinnerNotascredito;
    /**
     * Maps a state spinner position to the state id; built in the same loop that fills the
     * adapter, so position i in both refers to the same array element.
     */
    SparseIntArray statesID;
    /**
     * Position-to-id maps for the two motive spinners; the ids are kept as text and sent as they
     * are.
     */
    SparseArray<String> rechazosID, notacreditoID;

    /**
     * Row id of the destination, sent as "id"; 0 when the loaded JSON lacked it.
     */
    int id_db;
    /**
     * The state the destination had when loaded: a send that keeps this state is refused, and 6
     * locks the form.
     */
    int id_estado_cur = 0;
    /**
     * Stays 0.0 until getGPSData reads a location, and is sent as 0.0 in that case.
     */
    private Double gps_latitude = 0.0;
    private Double gps_longitude = 0.0;
    /**
     * Endpoint that receives the POST built in sendUpdateData.
     */
    String url;

    /**
     * Only finds views and wires the send button; nothing is loaded until fillFormData, and no
     * location is read until the host calls checkPermissionAndGetGPS.
     */
    public DestinyForm(Context context, View view, String url) {
        mContext = context;
        this.url = url;
        text_cliente_id = view.findViewById(R.id.text_cliente_id);
        text_cliente_descripcion = view.findViewById(R.id.text_cliente_descripcion);
        text_cliente_vi = view.findViewById(R.id.text_cliente_vi);
        text_cliente_vs = view.findViewById(R.id.text_cliente_vs);
        cv_rechazos = view.findViewById(R.id.cv_rechazos);
        cv_notacredito = view.findViewById(R.id.cv_notacredito);

        spinner = view.findViewById(R.id.spinnerEstados);
        spinnerRechazos = view.findViewById(R.id.spinnerRechazos);
        spinnerNotascredito = view.findViewById(R.id.spinnerNotascredito);


        input_rechazo = view.findViewById(R.id.input_rechazos);
        input_notacredito = view.findViewById(R.id.input_notacredito);

        progressDialog = new ProgressDialog(mContext);

        btn_send = view.findViewById(R.id.btn_enviar);
        // A click goes straight to sendUpdateData; fillFormData removes this listener when the
        // loaded state is 6.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendUpdateData();
            }
        });
    }

    /**
     * Asks for the permissions on behalf of the hosting screen, whose result comes back to
     * onRequestPermissionsResult.
     */
    protected abstract void requestLocationPermission(String[] permissions, int requestCode);

    /**
     * Runs once the service has accepted the update.
     */
    protected abstract void onUpdateSent();

    /**
     * Only the location request code is handled; results for any other code are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults){
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION: {
                // A grant re-enters checkPermissionAndGetGPS, which now finds the permission and
                // reads the location; a denial or an empty result array shows a toast and leaves
                // the coordinates at their current values.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionAndGetGPS();
                } else {
                    Toast.makeText(mContext, "No has permitido el acceso a la ubicación del dispositivo, la aplicacion no podra acceder al recurso", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Stores the destination, copies its fields to the text views, builds the three spinners from
     * the stored lists and, for a destination already in state 6, shows its stored counts and
     * locks the form. Example: {"id":12,"id_estado":3,"estado_desc":"En ruta"} sets id_db 12,
     * id_estado_cur 3 and preselects the state entry whose text is "En ruta".
     */
    public void fillFormData(JSONObject data){
        this.data = data;
        details = new DestinyDetailsExtract(data);
        // The form is filled only when the destination JSON has at least one key.
        if(data.length() > 0) {
            // getInt falls back to 0 when the key is missing or not numeric.
            id_db = details.getInt("id");
            id_estado_cur = details.getInt("id_estado");
            text_cliente_id.setText(details.getString("cliente_id"));
            text_cliente_descripcion.setText(details.getString("cliente_descripcion"));
            text_cliente_vi.setText(details.getString("ventana_ingreso"));
            text_cliente_vs.setText(details.getString("ventana_salida"));


            //Information for spinners ESTADOS, RECHAZOS Y NOTAS DE CRÉDITO
            String states = SP.getStringData(mContext,Config.SP_LOGIN_DATA,"states","");
            // If the stored text is not a JSON array, or an element lacks "id" or "descripcion",
            // JSONException skips the rest of this block, so the adapter, listener and
            // preselection below are not set.
            try {
                JSONArray jsonArray = new JSONArray(states);
                ArrayList<String> ar = new ArrayList<>();
                statesID = new SparseIntArray();
                // Position i becomes both the adapter index and the key in statesID. Example:
                // [{"id":1,"descripcion":"A"},{"id":6,"descripcion":"F"}] lists A and F and maps
                // position 1 to id 6.
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject obj = jsonArray.getJSONObject(i);
                    statesID.put(i, obj.getInt("id"));
                    ar.add(obj.getString("descripcion"));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, ar);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spinner.setAdapter(adapter);
                // Decides the visibility of the rejection and credit-note cards from the chosen
                // state id, including for the preselected state.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        String state_selected = parent.getItemAtPosition(position).toString();
                        // SparseIntArray.get returns 0 for a position that was never put.
                        int state_id = statesID.get(position);
                        Log.d(TAG,"state_selected: "+ state_selected);
                        Log.d(TAG,"state_id: "+ state_id);
                        // Id 6 is the same state that fillFormData locks and sendUpdateData
                        // validates motives for, so the cards are shown only when that state is
                        // chosen.
                        if(state_id == 6){
                            cv_rechazos.setVisibility(View.VISIBLE);
                            cv_notacredito.setVisibility(View.VISIBLE);
                        }else{
                            cv_rechazos.setVisibility(View.GONE);
                            cv_notacredito.setVisibility(View.GONE);
                        }
                    }
                    @Override public void onNothingSelected(AdapterView<?> arg0) {
                        Log.d(TAG,"no selecciono ningun estado");
                    }
                });
                // Matches by description text, not by id; data.getString throws JSONException when
                // "estado_desc" is missing, which is caught below after the adapter and listener
                // are already set.
                spinner.setSelection(adapter.getPosition(data.getString("estado_desc")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Same pattern as the states, from the stored rejection motives; an unparsable value
            // skips this spinner only, since each list has its own try block.
            String db_rechazos = SP.getStringData(mContext,Config.SP_LOGIN_DATA,"motivo_rechazo","");
            try {
                JSONArray jsonArray = new JSONArray(db_rechazos);
                ArrayList<String> ar = new ArrayList<>();
                rechazosID = new SparseArray<>();
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject obj = jsonArray.getJSONObject(i);
                    rechazosID.put(i, obj.getString("id"));
                    ar.add(obj.getString("descripcion"));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, ar);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spinnerRechazos.setAdapter(adapter);
                spinnerRechazos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        String rechazo_selected = parent.getItemAtPosition(position).toString();
                        // SparseArray.get returns null for an unknown position, which
                        // String.valueOf turns into "null"; the value is only logged.
                        String rechazo_id = String.valueOf(rechazosID.get(position));
                        Log.d(TAG,"rechazo_selected: "+ rechazo_selected);
                        Log.d(TAG,"rechazo_id: "+ rechazo_id);
                    }

                    @Override public void onNothingSelected(AdapterView<?> arg0) {
                        Log.d(TAG,"no selecciono ningun estado");
                    }
                });
                // Preselects by the stored motive description; a missing "motivo_rechazo_desc" key
                // throws and is caught below.
                spinnerRechazos.setSelection(adapter.getPosition(data.getString("motivo_rechazo_desc")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String db_notascredito = SP.getStringData(mContext,Config.SP_LOGIN_DATA,"motivo_notacredito","");
            try {
                JSONArray jsonArray = new JSONArray(db_notascredito);
                ArrayList<String> ar = new ArrayList<>();
                notacreditoID = new SparseArray<>();
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject obj = jsonArray.getJSONObject(i);
                    notacreditoID.put(i, obj.getString("id"));
                    ar.add(obj.getString("descripcion"));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, ar);
                adapter.setDropDownViewResource(R.layout.spinner_item);
                spinnerNotascredito.setAdapter(adapter);
                // Selection here is only logged; the id is read again from notacreditoID when
                // sending.
                spinnerNotascredito.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        String notacredito_selected = parent.getItemAtPosition(position).toString();
                        String notacredito_id = String.valueOf(notacreditoID.get(position));
                        Log.d(TAG,"notacredito_selected: "+ notacredito_selected);
                        Log.d(TAG,"notacredito: "+ notacredito_id);
                    }
                    @Override public void onNothingSelected(AdapterView<?> arg0) {
                        Log.d(TAG,"no selecciono ningun estado");
                    }
                });
                // Preselects by "motivo_notacredito_desc", with the same handling of a missing key
                // as the other spinners.
                spinnerNotascredito.setSelection(adapter.getPosition(data.getString("motivo_notacredito_desc")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Check rechazos de destiny y nota de credito
            Double cajas_rechazo = details.getDouble("cajas_rechazadas");
            // getDouble falls back to 0.0, so a missing count never fills its input.
            Double cajas_notacredito = details.getDouble("cajas_nota_credito");
            // A destination already in state 6 is shown read-only: its stored counts are filled in
            // and every input and spinner is disabled.
            if(id_estado_cur == 6){ //si es resultado_final, se debe cargar la informacion y bloquear el formulario

                // Only positive counts are written, so a zero leaves the input blank;
                // String.valueOf of a Double gives text such as "3.0".
                if(cajas_rechazo > 0) {
                    input_rechazo.setText(String.valueOf(cajas_rechazo));
                }

                if(cajas_notacredito > 0) {
                    input_notacredito.setText(String.valueOf(cajas_notacredito));
                }

                input_rechazo.setEnabled(false);
                input_notacredito.setEnabled(false);
                spinner.setEnabled(false);
                spinnerRechazos.setEnabled(false);
                spinnerNotascredito.setEnabled(false);

                // Hiding, disabling and removing the listener together leave no path from the
                // button to sendUpdateData.
                btn_send.setVisibility(View.GONE);
                btn_send.setEnabled(false);
                btn_send.setOnClickListener(null);
            }



        }
    }

    /**
     * Reads the counts and selected ids, refuses an unchanged state, checks the motive pairing for
     * state 6, then asks for confirmation and posts the update.
     */
    public void sendUpdateData(){
        Double rechazos = 0.00;
        int id_estado = 0;
        String id_rechazo = "";
        Double notacredito = 0.00;
        String id_notacredito = "";
        try {
            // A blank input counts as 0.0; otherwise the text is parsed as a number, so "3"
            // becomes 3.0.
            if(!input_rechazo.getText().toString().equalsIgnoreCase("")){
                rechazos = Double.valueOf(input_rechazo.getText().toString());
            }
            if(!input_notacredito.getText().toString().equalsIgnoreCase("")) {
                notacredito = Double.valueOf(input_notacredito.getText().toString());
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        // Ids are looked up by selected position in the maps built by fillFormData; an unknown
        // position gives 0 from SparseIntArray and null from SparseArray.
        id_estado = statesID.get(spinner.getSelectedItemPosition());
        id_rechazo = rechazosID.get(spinnerRechazos.getSelectedItemPosition());
        id_notacredito = notacreditoID.get(spinnerNotascredito.getSelectedItemPosition());

        Log.d(TAG,"id_estado: "+id_estado);
        Log.d(TAG,"rechazos: "+rechazos);
        Log.d(TAG,"id_rechazo: "+id_rechazo);
        Log.d(TAG,"notacredito: "+notacredito);
        Log.d(TAG,"id_notacredito: "+id_notacredito);

        // Example: loaded with state 3 and the spinner still on the entry mapped to 3, only the
        // alert is shown and no request is made.
        if(id_estado_cur == id_estado){ // No se procede a actualizar si no se registra CAMBIOS en el estado
            Log.d(TAG,"No se procede a actualizar si no se registra CAMBIOS en el estado");
            // Dialog alert correspondiente
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
            builder.setMessage(R.string.alert_nostatechange)
                    .setCancelable(false)
                    .setPositiveButton(R.string.volver, new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            dialog.cancel();
                        }
                    });
            final androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();
        }else{ // evaluar criterios de validacion para rechazos/notas de credito
            Log.d(TAG,"Evaluar criterios de validacion para rechazos/notas de credito");
            Boolean valido = true;
            // Only state 6 checks the pairing of counts and motives: a positive count needs a
            // motive with a non-empty id, and a zero count needs the motive whose id is empty.
            // Example: rechazos 2.0 with id_rechazo "" is refused. Both checks run, so both alerts
            // can appear together.
            if(id_estado == 6){
                if((rechazos > 0 && id_rechazo.equalsIgnoreCase("")) || (rechazos == 0 && !id_rechazo.equalsIgnoreCase(""))) {
                    valido = false;
                    // Dialog alert correspondiente
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.alert_nomotivorechazo)
                            .setCancelable(false)
                            .setPositiveButton(R.string.volver, new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                    dialog.cancel();
                                }
                            });
                    final androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                }
                if((notacredito > 0 && id_notacredito.equalsIgnoreCase("")) || (notacredito == 0 && !id_notacredito.equalsIgnoreCase(""))) {
                    valido = false;
                    // Dialog alert correspondiente
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.alert_nomotivonotacredito)
                            .setCancelable(false)
                            .setPositiveButton(R.string.volver, new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                    dialog.cancel();
                                }
                            });
                    final androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            // Any state other than 6 skips the checks above and still sends whatever counts and
            // motive ids are selected.
            if(valido) { // continuar..

                Log.d(TAG,"Confirmar parametros a ser enviados al servidor");
                // Dialog de confirmacion correspondiente
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
                // Final copies are needed because the anonymous classes below can only capture
                // effectively final locals, and these locals were reassigned above.
                final Double _rechazos = rechazos;
                final Double _notacredito = notacredito;
                final int _id_estado = id_estado;
                final String _id_rechazo = id_rechazo;
                final String _id_notacredito = id_notacredito;
                builder.setMessage("La actualizacion a enviar no podra ser revertida")
                        .setCancelable(false)
                        .setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                Log.d(TAG,"Enviando actualizacion mediante webservice...");

                                // Shown before the request is queued; the error listener and both
                                // status branches of the response listener dismiss it.
                                showProgressDialog(R.string.pgd_enviando_ws);

                                // Goes through the app-wide queue from Network rather than a new
                                // queue per send.
                                RequestQueue requestQueue = Network.getRequestQueue(mContext);
                                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                Log.d(TAG, "Response: " + response);
                                                JSONObject json = null;
                                                try {
                                                    json = new JSONObject(response);
                                                    Log.d(TAG, "json data: " + json);

                                                    // The body must be a JSON object with "status" and
                                                    // "msg"; a status of "OK" in any letter case runs
                                                    // onUpdateSent, anything else shows msg in a toast.
                                                    if (json.getString("status").equalsIgnoreCase("OK")) {
                                                        Log.d(TAG, "msg data: " + json.getString("msg"));
                                                        hideProgressDialog();
                                                        onUpdateSent();
                                                    } else {
                                                        Log.e(TAG, "msg data error: " + json.getString("msg"));
                                                        hideProgressDialog();
                                                        Toast.makeText(mContext, json.getString("msg"), Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // String.valueOf keeps the log call from receiving a
                                                // null message.
                                                Log.d("Error.Response", String.valueOf(error.getMessage()));
                                                hideProgressDialog();
                                            }
                                        }
                                ) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("id", String.valueOf(id_db));
                                        params.put("id_estado", String.valueOf(_id_estado));
                                        // A Double is sent in Java's text form, for example "2.0"
                                        // or "0.0".
                                        params.put("rechazos", String.valueOf(_rechazos));
                                        params.put("id_rechazo", _id_rechazo);
                                        params.put("notacredito", String.valueOf(_notacredito));
                                        params.put("id_notacredito", _id_notacredito);
                                        params.put("mobile_latitud", String.valueOf(gps_latitude));
                                        params.put("mobile_longitud", String.valueOf(gps_longitude));
                                        return params;
                                    }

                                    @Override
                                    public Map<String, String> getHeaders() {
                                        HashMap<String, String> headers = new HashMap<String, String>();
                                        // Marks the request as an AJAX-style call for a server
                                        // that checks this header.
                                        headers.put("X-Requested-With", "XMLHttpRequest");
                                        return headers;
                                    }
                                };
                                requestQueue.add(stringRequest);
                            }
                        })
                        .setNegativeButton(R.string.volver, new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                            }
                        });
                final androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }

        }
    }

    /**
     * Takes a string resource id; the dialog is not cancelable, so the user cannot dismiss it
     * while the request runs.
     */
    public void showProgressDialog(int text){
        String msg = mContext.getResources().getString(text);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgressDialog(){
        progressDialog.dismiss();
    }



    /**
     * Reads only the last known location of the best enabled provider for fine accuracy and low
     * power; no new fix is requested, so the values may be old, and a null location leaves the
     * previous coordinates in place. When neither the GPS nor the network provider is enabled,
     * Network.showAlert offers the location settings instead.
     */
    public void getGPSData() {
        // Location check
        if (Network.isLocationEnabled(mContext)) {
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // getLastKnownLocation throws SecurityException without the location permission; it is
            // caught and the coordinates stay unchanged.
            try {
                String provider = "";
                try {
                    provider = locationManager.getBestProvider(criteria, true);
                } catch(NullPointerException e){
                    e.printStackTrace();
                }
                if (!provider.isEmpty()) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        Log.d(TAG, "coordenadas GPS - latitud: " + location.getLatitude() + " | longitud: " + location.getLongitude());
                        gps_latitude = location.getLatitude();
                        gps_longitude = location.getLongitude();
                    } else {
                        Log.e(TAG, "el objeto de coordenadas GPS es nulo, omitiendo");
                    }
                }

            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            // Ubicacion no disponible
            Network.showAlert(mContext);
        }
    }

    /**
     * The entry point the host calls to obtain coordinates: with the fine-location permission it
     * reads them at once, otherwise it hands the request to the host and the read happens later
     * through onRequestPermissionsResult.
     */
    public void checkPermissionAndGetGPS() {
        try {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
            } else {
                Log.d(TAG, "Permiso GPS otorgado, buscando ubicacion...");
                getGPSData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
