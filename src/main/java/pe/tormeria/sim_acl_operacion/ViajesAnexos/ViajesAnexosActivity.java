/*
 * Lists the logged-in driver's trips and lets them assign a trip to an annex or garage. On
 * creation the activity reads the stored dni and sends a GET that returns trips and annexes
 * together. obtainValues fills the adapter with the trips and builds the dialog labels for the
 * annexes. A tapped trip arrives through onViajeAnexoClicked, which opens a single-choice dialog
 * over those labels. The chosen annex is kept in anexosClass and posted with the trip by sendData,
 * while a failed or non-OK load closes the screen with a message.
 */
package pe.tormeria.sim_acl_operacion.ViajesAnexos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Adapters.RecyclerListViajesAnexos;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.R;
import pe.tormeria.sim_acl_operacion.ViajesAnexos.Model.AnexosClass;
import pe.tormeria.sim_acl_operacion.ViajesAnexos.Model.ViajesClass;

public class ViajesAnexosActivity extends AppCompatActivity implements IViajesAnexosCallback {

    /**
     * Modal spinner that is shown only while the POST in sendData is pending. It is not
     * cancelable, so the user waits for a response or an error.
     */
    private ProgressDialog progressBarLogin;

    RecyclerView recyclerView;
    RecyclerListViajesAnexos adapter;
    RelativeLayout loader;

    Context appContext;

    /**
     * Annex picked in the dialog. null means no pick yet, and sendData then sends nothing.
     */
    AnexosClass anexosClass = null;

    /**
     * Annexes from the last load, kept in the same order as the labels in stringListAnexos so that
     * a dialog index selects the matching annex.
     */
    List<AnexosClass> listAnexos = null;
    /**
     * Dialog labels, one per annex, built by obtainValues.
     */
    List<String> stringListAnexos = new ArrayList<>();

    String idRuta = "";
    String viaje = "";
    String idAnexo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viajes_anexos);

        appContext = this;

        // If no dni was stored, this is an empty string, and it is still sent as the query value.
        SharedPreferences sp = getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE);
        String dni = sp.getString("dni","");

        loader = findViewById(R.id.rl_viajes_anexos_loader);
        adapter = new RecyclerListViajesAnexos(this,this);
        recyclerView = findViewById((R.id.rv_list_viajes_anexos));

        View toolbar = findViewById(R.id.toolbar_viajes_anexos);
        View backButton = toolbar.findViewById(R.id.rl_toolbar_travel_annexed_back);
        backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Built once here and reused by showProgress and hideProgress for every send.
        progressBarLogin = new ProgressDialog(this);
        progressBarLogin.setIndeterminate(true);
        progressBarLogin.setCancelable(false);
        progressBarLogin.setMessage("Actualizando...");

        // The load starts at once, so the list stays empty until the response arrives.
        getTravels(dni);
    }

    public void getTravels(String dni) {
        // Every outcome below, whether success, non-OK, parse failure or network error, hides the
        // loader again.
        loader.setVisibility(View.VISIBLE);
        Log.d("TAG", Config.WS_TRAVEL_ROUTE_ANNEXED + "?dni=" + dni);
        // For example, dni 12345678 gives the endpoint followed by "?dni=12345678".
        JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.GET,
                Config.WS_TRAVEL_ROUTE_ANNEXED + "?dni=" + dni,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("TAG", response.toString());


                        try {
                            // Only the exact status "OK" leads to parsing. Any other value, or a
                            // missing key, closes the screen.
                            if( response.getString("status").equals("OK")){
                                List<AnexosClass> anexos = new ArrayList<AnexosClass>();
                                List<ViajesClass> viajes = new ArrayList<ViajesClass>();

                                // data is first read as a string so that an empty string skips
                                // parsing. Any other value must be a JSON array, or getJSONArray
                                // throws and the catch below closes the screen.
                                String strViajes = response.getString("data");
                                if( !strViajes.isEmpty() ){
                                    JSONArray aux;
                                    JSONObject obj;
                                    ViajesClass vc;

                                    aux = response.getJSONArray("data");

                                    // Each element needs id_ruta, viaje, cajas and clientes. One
                                    // missing or mistyped key abandons the whole load.
                                    for (int i = 0; i < aux.length(); i++) {
                                        obj = aux.getJSONObject(i);
                                        vc = new ViajesClass(
                                                obj.getInt("id_ruta"),
                                                obj.getString("viaje"),
                                                obj.getDouble("cajas"),
                                                obj.getString("clientes"));
                                        viajes.add(vc);
                                    }
                                }

                                // Same rule as for data: an empty string gives no annexes, and
                                // anything else must be an array of objects with id, nombre, tipo
                                // and cda_id.
                                String strAnexos = response.getString("anexos");
                                if( !strAnexos.isEmpty() ){
                                    JSONArray aux;
                                    JSONObject obj;
                                    AnexosClass ac;

                                    aux = response.getJSONArray("anexos");

                                    for (int i = 0; i < aux.length(); i++) {
                                        obj = aux.getJSONObject(i);
                                        ac = new AnexosClass(
                                                obj.getInt("id"),
                                                obj.getString("nombre"),
                                                obj.getString("tipo"),
                                                obj.getString("cda_id"));
                                        anexos.add(ac);
                                    }
                                }

                                // Both lists reach the UI only after both arrays parse, so a bad
                                // annex entry also drops the trips.
                                obtainValues(viajes,anexos);
                                loader.setVisibility(View.GONE);
                            }else{
                                // closeActivity finishes the screen and shows the "no trips"
                                // toast, the same result as a parse failure or a network error.
                                closeActivity();
                                Log.d("LOG","Response  sin datos");
                                loader.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            closeActivity();
                            Log.d("LOG","Response error" );
                            loader.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG","error: " + error.toString());
                closeActivity();
                loader.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        // Queued on the shared Volley queue, so the listeners run later on the main thread.
        Network.getRequestQueue(this).add(obreq);
    }

    /**
     * Stores the annexes and appends one label per annex in list order. tipo "anexo" gives "Anexo
     * - name" and any other tipo gives "Cochera - name". For example, tipo "cochera" with nombre
     * "Norte" gives "Cochera - Norte".
     */
    public void obtainValues(List<ViajesClass> viajes,List<AnexosClass> anexos){
        listAnexos = anexos;
        for (int i=0; i < listAnexos.size(); i++ ){
            String nombre = "";
            if( listAnexos.get(i).tipo.equals("anexo") ){
                nombre = "Anexo - " + listAnexos.get(i).nombre;
            }else{
                nombre = "Cochera - " + listAnexos.get(i).nombre;
            }
            stringListAnexos.add(nombre);
        }

        // The adapter and a vertical layout manager are attached only once the data has arrived.
        adapter.updateDate(viajes);

        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Does nothing when there are no annexes, so tapping a trip then has no effect.
     */
    public void generateListForAnexos(ViajesClass vc){
        if(!stringListAnexos.isEmpty()){
            anexosClass = null;
            AlertDialog.Builder dialogoLista = new AlertDialog.Builder(this);
            dialogoLista.setTitle("Seleccionar");
            // -1 leaves nothing preselected. anexosClass is cleared above and set only when an item
            // is tapped.
            dialogoLista.setSingleChoiceItems(stringListAnexos.toArray(new String[0]), -1, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // which is the tapped label's position, and it matches the same position in
                    // listAnexos because both lists share one order.
                    anexosClass = listAnexos.get(which);

                }

            });

            // Accepting without a tap sends nothing, since sendData needs a chosen annex.
            dialogoLista.setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // vc is the trip captured from the tap that opened this dialog.
                    sendData(vc);
                }
            });

            dialogoLista.create().show();
        }
    }

    public void sendData(ViajesClass vc){
        // Nothing to send until an annex has been selected
        if (anexosClass == null) {
            return;
        }
        // The spinner is hidden again in each success, parse-error and network-error path below.
        showProgress();
        // Every value is sent as a string. id_ruta and the annex id are converted with toString,
        // and codigo carries the trip's viaje text.
        Map<String, String> jsonRequest = new HashMap<>();
        jsonRequest.put("id_ruta", vc.id_ruta.toString());
        jsonRequest.put("codigo", vc.viaje);
        jsonRequest.put("id_geo",anexosClass.id.toString());

        Log.d("TAG","sendData: " + jsonRequest);
        Log.d("TAG","URL :" + Config.WS_TRAVEL_ROUTE_ANNEXED);
        // Posts to the same endpoint used for the GET, with the map turned into a JSON body.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Config.WS_TRAVEL_ROUTE_ANNEXED,
                new JSONObject(jsonRequest),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Both branches show the server's msg. A missing msg or status throws
                            // and falls through to the generic communication toast.
                            if(response.getString("status").equals("OK")){
                                Toast.makeText(appContext, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(appContext, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                            hideProgress();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(appContext, "Hubo un error de comunicación con el servidor, intenta nuevamente.", Toast.LENGTH_SHORT).show();
                            hideProgress();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage may be null, so String.valueOf keeps the log call from failing.
                Log.e("Error.Response", String.valueOf(error.getMessage()));
                Toast.makeText(appContext, "ERROR del servidor, contactar el administrador", Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        Network.getRequestQueue(appContext).add(request);
    }

    public void showProgress(){
        progressBarLogin.show();
    }
    public void hideProgress(){
        progressBarLogin.dismiss();
    }

    /**
     * Finishes the screen, then shows a toast that still appears after the activity closes.
     */
    public void closeActivity(){
        finish();
        Toast.makeText(appContext, "No hay viajes disponibles", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViajeAnexoClicked(ViajesClass vc) {
        Log.d("TAG","onViajeAnexoClicked:" + vc.id_ruta);

        generateListForAnexos(vc);

    }
}
