/*
 * Loads the rows for one person and day from a destinations web service into a filterable
 * RecyclerView, then runs a QR check for leaving the CDA. The data string given to newInstance is
 * parsed for a dni, which joins the stored "day" value in a GET request. An OK reply fills the
 * list, saves three lookup arrays in shared preferences and records the route and cda of the first
 * row. Those saved fields feed the scan flow: validarSalida opens the scanner, onActivityResult
 * hands the scanned text to validateScanner, and a cancelled or rejected scan reopens the prompt.
 * One ProgressDialog, created in onCreateView, is shared by both requests.
 */
package pe.tormeria.sim_acl_operacion.Tradicional.Vertical;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Adapters.RecyclerListTradicionalVerticalClientViewAdapter;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.Helpers.SP;
import pe.tormeria.sim_acl_operacion.R;

public class FragmentTradicionalVerticalClientes extends Fragment {

    final String TAG = "F_TVerticalClientes";
    private static final String ARG_DATA = "data";
    /**
     * Raw argument string that DestinyDetailsExtract parses. It stays null when the fragment was
     * built without arguments.
     */
    private String mParamData;

    Context mContext;
    SwipeRefreshLayout swipeRefreshLayout;
    SearchView searchClienteID;
    RecyclerView recyclerView;
    RecyclerListTradicionalVerticalClientViewAdapter adapter;
    ImageView alarmTraditional;
    TextView textNoDestiny;
    SharedPreferences sPrefs;
    ProgressDialog progressDialog;
    DestinyDetailsExtract details;

    private String dni;
    /**
     * Set only from the first row of an OK destinations response. They keep their old values, or
     * stay null, until such a reply arrives, and validateScanner sends them as they are.
     */
    String id_ruta,cda, mode;

    public FragmentTradicionalVerticalClientes() {
    }


    /**
     * Puts the data in the arguments Bundle rather than a field, so it is still there when the
     * system recreates the fragment; onCreate reads it back.
     */
    public static FragmentTradicionalVerticalClientes newInstance (String data){
        FragmentTradicionalVerticalClientes fragment = new FragmentTradicionalVerticalClientes();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() !=null){
            mParamData = getArguments().getString(ARG_DATA);
        }
        // Without this, onCreateOptionsMenu is never called, searchClienteID stays null and the
        // list cannot be filtered.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This container context is used later for dialogs, preferences, toasts and the request
        // queue.
        mContext = container.getContext();
        // One dialog per view. The two show methods only change its message, so a scan check and a
        // list load share the same dialog.
        progressDialog = new ProgressDialog(mContext);
        return inflater.inflate(R.layout.fragment_tradicional_vertical_clientes, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All view lookups and the first load sit in one try. A NullPointerException at any step,
        // for example from getView(), skips every step after it, including loadReciclerData.
        try {
            alarmTraditional = getView().findViewById(R.id.alarmTraditional);
            textNoDestiny = getView().findViewById(R.id.textNoDestiny);

            swipeRefreshLayout = getView().findViewById(R.id.swipeRefreshLayoutVertical);
            recyclerView = getView().findViewById(R.id.container_layout_list_vertical);

            this.swipeRefreshLayout.setColorSchemeResources(R.color.white);
            this.swipeRefreshLayout.setProgressBackgroundColorSchemeResource(
                    R.color.colorAccent);
            this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe spinner is cleared at once because the progress dialog already
                    // shows that a load is running.
                    loadReciclerData();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            Log.i(TAG,"mParamData: " + mParamData);
            details = new DestinyDetailsExtract(mParamData);
            // The dni is later joined into the query string without URL encoding.
            dni = details.getString("dni");
            // Read on each load for the "day" value. getInt falls back to 0 when the key is
            // absent.
            sPrefs = mContext.getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE);

            loadReciclerData();

        } catch (NullPointerException err){
            err.printStackTrace();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_navigation_only_search,menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchClienteID = (SearchView) searchItem.getActionView();
        searchClienteID.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                if(!queryTextFocused){
                    searchClienteID.setIconified(true);
                }
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    public void showProgressDialog(){
        progressDialog.setMessage(getResources().getText(R.string.pgd_cargando_destinos));
        progressDialog.show();
    }

    public void showProgressDialogScanner(){
        progressDialog.setMessage("Validando QR");
        progressDialog.show();
    }

    public void hideProgressDialog(){
        progressDialog.dismiss();
    }


    /**
     * Each call sends a new request and replaces the adapter. A swipe during a load queues a
     * second request, and whichever reply arrives last decides what the list shows.
     */
    public void loadReciclerData(){
        showProgressDialog();
        Log.d(TAG, Config.WS_DESTINY_TRADICIONAL_VERTICAL + "?dni=" + dni + "&day=" + sPrefs.getInt("day", 0));

        JsonObjectRequest destinyRequest = new JsonObjectRequest(
                Request.Method.GET,
                Config.WS_DESTINY_TRADICIONAL_VERTICAL + "?dni=" + dni + "&day=" + sPrefs.getInt("day", 0),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());

                        try{
                            // There are three outcomes. OK fills the list, ERROR shows the fixed
                            // no-destinations text, and any other status shows the server's "msg"
                            // text.
                            if(response.getString("status").equalsIgnoreCase("OK")){
                                Log.d(TAG, "Retorno de JSON OK");
                                alarmTraditional.setVisibility(View.GONE);
                                textNoDestiny.setVisibility(View.GONE);


                                JSONArray array = response.getJSONArray("data");
                                // Only index 0 does anything here. An empty "data" array leaves
                                // id_ruta, cda and mode unchanged, and a malformed first row only
                                // skips these assignments.
                                for(int i=0; i<array.length();i++){
                                    if(i==0) {
                                        try {
                                            JSONObject temp = array.getJSONObject(i);
                                            id_ruta = temp.getString("id_ruta");
                                            cda = temp.getString("cda");
                                            mode = "salida_cda";
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // A single scan intent is built per load and passed to the
                                // adapter, which gets it together with the rows.
                                Intent scanIntent = new IntentIntegrator(getActivity()).setCaptureActivity(ScannerActivity.class).createScanIntent();

                                adapter = new RecyclerListTradicionalVerticalClientViewAdapter(mContext, array, scanIntent);
                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);

                                // The three arrays are stored as JSON text under SP_LOGIN_DATA. If
                                // any key is missing, getJSONArray throws and the code jumps to
                                // the catch, so the new adapter is never attached and the list
                                // keeps its previous contents.
                                SP.putStringData(mContext, Config.SP_LOGIN_DATA,"motivo_rechazo", response.getJSONArray("motivo_rechazo").toString() );
                                SP.putStringData(mContext, Config.SP_LOGIN_DATA,"motivo_notacredito", response.getJSONArray("motivo_notacredito").toString() );
                                SP.putStringData(mContext, Config.SP_LOGIN_DATA,"states", response.getJSONArray("states").toString() );

                                recyclerView.setAdapter(adapter);
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setVisibility(View.VISIBLE);

                                //buscador
                                if(searchClienteID != null){
                                    searchClienteID.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                        @Override
                                        public boolean onQueryTextSubmit(String filter) {
                                            return false;
                                        }

                                        @Override
                                        public boolean onQueryTextChange(String filter) {
                                            // The field is read on every keystroke, so after a
                                            // reload the search filters the newest adapter.
                                            adapter.filter(filter);
                                            return false;
                                        }
                                    });
                                }

                            }else if(response.getString("status").equalsIgnoreCase("ERROR")){
                                recyclerView.setVisibility(View.GONE);
                                textNoDestiny.setVisibility(View.VISIBLE);
                                alarmTraditional.setVisibility(View.VISIBLE);
                                textNoDestiny.setText(R.string.no_destinos_programados);
                                Log.d(TAG, "Error, sin destinos programados");

                            }else{
                                recyclerView.setVisibility(View.GONE);
                                alarmTraditional.setVisibility(View.VISIBLE);
                                textNoDestiny.setVisibility(View.VISIBLE);
                                textNoDestiny.setText(response.getString("msg"));
                                Log.d(TAG, "Cualquier error...");
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        // This sits outside the try so the dialog is dismissed even when parsing
                        // fails.
                        hideProgressDialog();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "error: " + error.toString());
                        // Volley failures, such as no connection or a server error, end up here;
                        // the list and other views are left as they were.
                        Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_LONG).show();
                        hideProgressDialog();
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The request has a null body, so these headers and getBodyContentType only label
                // the request; they carry no payload.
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

        Network.getRequestQueue(mContext).add(destinyRequest);

    }

    /**
     * The dialog cannot be cancelled and has only a scan button, so the user can close it only by
     * scanning.
     */
    public void validarSalida(){
        AlertDialog.Builder llamar = new AlertDialog.Builder(mContext )
                .setTitle("Registrar salida del CDA")
                .setCancelable(false)
                .setMessage("Se requiere de un código QR para iniciar su ruta.")
                .setPositiveButton("Escanear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent scanIntent = new IntentIntegrator(getActivity()).setCaptureActivity(ScannerActivity.class).createScanIntent();
                        // ZXing's REQUEST_CODE is used here so that parseActivityResult recognises
                        // the reply in onActivityResult.
                        startActivityForResult(scanIntent, IntentIntegrator.REQUEST_CODE);
                    }
                });
        llamar.show();

    }

    /**
     * parseActivityResult returns null for any other request code, and those results are passed on
     * to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //retrive result of scanning - instantiate ZXing object
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        //check we have a valid result
        if (scanningResult != null) {
            //get content from Intent Result
            if(scanningResult.getContents() == null){
                // A cancelled scan shows a toast and reopens the prompt, so the loop repeats until
                // some code is scanned.
                Toast.makeText(getContext(), "Scan Cancelled", Toast.LENGTH_LONG).show();
                validarSalida();
            }else{
                // Sends the route fields saved by the last OK load together with the scanned text.
                validateScanner(scanningResult.getContents(), id_ruta,cda,mode);
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the scan as a form POST. An OK status only closes the dialog. A non-OK status shows
     * the server message and reopens the prompt.
     */
    public void validateScanner(final String code_data, final String id_ruta, final String cda, final String mode){
        showProgressDialogScanner();
        final RequestQueue rq = Network.getRequestQueue(mContext);

        StringRequest request = new StringRequest(Request.Method.POST, Config.WS_VALIDATE_QR_ROUTE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    Log.d(TAG, "json data: " + json);
                    if(json.getString("status").equalsIgnoreCase("OK")){
                        Log.d(TAG,"msg data: " + json.getString("msg"));
                        hideProgressDialog();
                    }else{
                        Log.e(TAG,"msg data error: " + json.getString("msg"));
                        hideProgressDialog();
                        Toast.makeText(mContext,json.getString("msg"),Toast.LENGTH_LONG).show();
                        // Showing the prompt again here starts another scan with the same id_ruta,
                        // cda and mode.
                        validarSalida();
                    }

                } catch (JSONException e) {
                    // A body that is not valid JSON also reopens the prompt after closing the
                    // dialog.
                    e.printStackTrace();
                    hideProgressDialog();
                    validarSalida();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure the dialog is only dismissed and the prompt is not
                        // shown again, so no new scan starts on its own.
                        Log.d("Error.Response",String.valueOf(error.getMessage()));
                        hideProgressDialog();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams()
            {
                // These four values form the URL-encoded POST body. For example, scanning "ABC"
                // after an OK load sends code_data=ABC, the first row's id_ruta and cda, and
                // mode=salida_cda.
                Map<String, String> params = new HashMap<String, String>();
                params.put("code_data",code_data);
                params.put("id_ruta",id_ruta);
                params.put("cda",cda);
                params.put("mode",mode);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() {
                // Content-Type is not set here, so the form content type of the body applies.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        rq.add(request);

    }

}
