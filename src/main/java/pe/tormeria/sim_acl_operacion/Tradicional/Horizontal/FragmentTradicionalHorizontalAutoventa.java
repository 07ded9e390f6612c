/*
 * Lists the clients of a route and records how much of each SKU was sold to a client, through
 * Volley requests. Startup looks up the route by the dni kept in shared preferences. Only an OK
 * answer sets idRuta and viaje, opens the statusService gate, and loads both the client list and
 * the route's SKU list. A client with status 0 gets an entry dialog that posts a new sale. Any
 * other status first fetches the client's saved quantities, which replace the shared SKU lists,
 * and then gets an update dialog. Quantity fields sit in textArrayList, index-aligned with those
 * lists.
 */
package pe.tormeria.sim_acl_operacion.Tradicional.Horizontal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Adapters.RecyclerListTradicionalHorizontalAutoventa;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.R;

/**
 * Implements the client-tap and map-tap callbacks; the list adapter is handed this fragment in
 * onViewCreated. Every request reads appContext, cdaId, dni and idRuta from fields. They hold
 * usable values only after onViewCreated, and idRuta only after getRoute has succeeded.
 */
public class FragmentTradicionalHorizontalAutoventa extends Fragment implements IClienteAutoventaCallback {
    /**
     * Bundle key under which newInstance stores the data string that onCreate reads back into
     * mParamData.
     */
    private static final String ARG_DATA = "data";
    RecyclerView recyclerView;
    RecyclerListTradicionalHorizontalAutoventa adapter;
    final String TAG = "F_THorizontalAutoventa";
    /**
     * dni comes from shared preferences. cdaId is first read there too, but onViewCreated
     * overwrites it from the fragment arguments before any request is made, so every request uses
     * the arguments' cda_id.
     */
    String dni,cdaId;
    /**
     * Set only by a successful getRoute answer and null until then. That is why search, refresh
     * and add-client check statusService first.
     */
    String idRuta,viaje;
    ProgressDialog progressDialog;
    DestinyDetailsExtract details;
    SharedPreferences sharedPreferences;
    /**
     * Raw data string from the arguments. DestinyDetailsExtract parses it once in onViewCreated
     * and again on every getListSku call.
     */
    private String mParamData;

    Context appContext;
    SwipeRefreshLayout refreshLayout;

    /**
     * Turns true once getRoute gets an OK answer and is never set back to false in this class.
     * While it is false, the search, refresh and add-client actions only show a toast.
     */
    Boolean statusService = false;

    FloatingActionButton fabAddClient,fabExport;

    EditText stringSearch;
    LinearLayout rlNoData;
    RelativeLayout rlList;
    ImageButton buttonSearch;

    /**
     * listSku, listCantidad and listSkuCdart are parallel: index i holds one SKU's description,
     * quantity and cdart code. getListSku fills only listSku and listSkuCdart and leaves
     * listCantidad empty. getClientsAutoventa fills all three with one client's saved values.
     */
    ArrayList<String> listSku = new ArrayList<>();
    ArrayList<String> listCantidad = new ArrayList<>();
    ArrayList<String> listSkuCdart = new ArrayList<>();
    /**
     * Point at the sections of whichever dialog was built last; both dialog methods reassign them
     * on each call.
     */
    LinearLayout lyHeadSku, lyBodySku, lyTotal;

    /**
     * Quantity fields of the most recent dialog, in the same order as listSku; calculateTotal and
     * obtainData read them by index.
     */
    ArrayList<EditText> textArrayList = new ArrayList<>();

    /**
     * dataItemsSku holds the JSON text built by obtainData and sent as sku_vendidos, and it starts
     * null. totalSku starts as an empty string and holds the saved total from getClientsAutoventa,
     * shown when the update dialog opens.
     */
    String dataItemsSku, totalSku = "";

    /**
     * Carries the data string in the arguments Bundle, so it is still there when the framework
     * recreates the fragment through the empty constructor.
     */
    public static FragmentTradicionalHorizontalAutoventa newInstance(String data) {
        FragmentTradicionalHorizontalAutoventa fragment = new FragmentTradicionalHorizontalAutoventa();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentTradicionalHorizontalAutoventa() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the constructor alone; mParamData
        // then stays null.
        if (getArguments() != null) {
            mParamData = getArguments().getString(ARG_DATA);
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tradicional_horizontal_autoventa, container, false);
    }

    /**
     * Wires every view and listener first, then starts the request chain with getRoute last. By
     * then cdaId has been set from the arguments, which getClient needs.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appContext = view.getContext();
        // The adapter is given this fragment, which implements the callback interface for client
        // and map taps.
        adapter = new RecyclerListTradicionalHorizontalAutoventa(appContext,FragmentTradicionalHorizontalAutoventa.this);
        recyclerView = view.findViewById(R.id.rv_list_client_autoventa);
        progressDialog = new ProgressDialog(appContext);
        refreshLayout = view.findViewById(R.id.srl_autoventa);
        sharedPreferences = appContext.getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE);
        dni = sharedPreferences.getString("dni","");
        cdaId = sharedPreferences.getString("cda_id","");
        fabAddClient = view.findViewById(R.id.actionAddClient);
        fabExport = view.findViewById(R.id.actionExport);
        rlNoData = view.findViewById(R.id.rl_no_data);
        rlList = view.findViewById(R.id.rl_list);
        buttonSearch = view.findViewById(R.id.ib_search);
        stringSearch = view.findViewById(R.id.et_search);

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // statusService stays false until getRoute succeeds. Without this check getClient
                // would build its URL with the text null as id_ruta.
                if(statusService) {
                    String search = stringSearch.getText().toString().trim();
                    try {
                        // The term is placed in getClient's query string as it is, so it is
                        // percent-encoded here; for example "san juan" becomes "san+juan". Every
                        // Java platform must support UTF-8, so in practice the catch is never
                        // reached.
                        search = URLEncoder.encode(search, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // An empty box reloads the full list, the same request a swipe refresh makes.
                    if (!search.equals("")) {
                        getClient(idRuta, search);
                    } else {
                        getClient(idRuta, "");
                    }
                }else {
                    Toast.makeText(appContext,"Obteniendo datos...",Toast.LENGTH_SHORT).show();
                }
            }
        });

        stringSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down half of an Enter press runs the search, so one press sends one
                // request instead of two.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if(statusService) {
                        String search = stringSearch.getText().toString().trim();
                        try {
                            search = URLEncoder.encode(search, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (!search.equals("")) {
                            getClient(idRuta, search);
                        } else {
                            getClient(idRuta, "");
                        }
                    }else {
                        Toast.makeText(appContext,"Obteniendo datos...",Toast.LENGTH_SHORT).show();
                    }
                    // Returning false leaves the key event unconsumed, so the EditText still gets
                    // its normal Enter handling.
                    return false;
                }
                return false;
            }
        });

        fabExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export needs no route, so unlike the other actions it is not gated by
                // statusService.
                exportPdf(dni);
            }
        });

        fabAddClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // idRuta and viaje are passed on to the client search screen, so this action also
                // waits for getRoute.
                if(statusService) {
                    Intent i = new Intent(appContext, SearchClientActivity.class);
                    i.putExtra("dni", dni);
                    i.putExtra("id_ruta", idRuta);
                    i.putExtra("viaje", viaje);
                    startActivity(i);
                }else {
                    Toast.makeText(appContext,"Obteniendo datos...",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reloads the full list without a search term. Any text left in the search box is kept.
        // Like search and add, it waits until getRoute has set idRuta.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(statusService) {
                    getClient(idRuta,"");
                }else {
                    refreshLayout.setRefreshing(false);
                    Toast.makeText(appContext,"Obteniendo datos...",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Replaces the cda_id read from shared preferences; every request made after this point
        // uses the value from the fragment arguments.
        details = new DestinyDetailsExtract(mParamData);
        cdaId = details.getString("cda_id");

        // Called last so that every field the response callbacks read has already been set.
        getRoute(dni);
    }

    /**
     * Opens the export URL for this dni in whatever app handles ACTION_VIEW for that URI.
     */
    public void exportPdf(String dni) {
        Uri uri = Uri.parse(Config.URL_EXPORT_PDF+"?dni="+dni);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * First request of the chain. An OK answer stores id_ruta and viaje, sets statusService, and
     * fires getClient and getListSku, which then run independently of each other. A non-OK status,
     * a missing key or a network error is only logged, so the screen stays empty and the gated
     * actions keep showing their toast.
     */
    public void getRoute(String dni) {
        Log.d(TAG, Config.WS_DRIVER_ROUTE+"?dni="+dni);
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, Config.WS_DRIVER_ROUTE+"?dni="+dni, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    // getString throws JSONException when status is missing; the catch below then
                    // only logs, and no field is changed.
                    if (response.getString("status").equals("OK")) {
                        JSONObject data = response.getJSONObject("data");
                        idRuta=data.getString("id_ruta");
                        viaje=data.getString("viaje");
                        Log.d(TAG,"Ruta "+idRuta);
                        // Set before the two follow-up requests, so user actions become available
                        // as soon as the route is known, without waiting for the list.
                        statusService = true;
                        getClient(idRuta,"");
                        getListSku(idRuta);
                    } else {
                        Log.d("LOG", "Response  sin datos");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LOG","Response error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The same two headers are sent with every request in this class.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        // The request runs asynchronously, and Volley delivers its listeners on the main thread,
        // which is why they can touch views directly.
        RequestQueue requestQueue = Network.getRequestQueue(appContext);
        requestQueue.add(stringRequest);
    }

    /**
     * Shows the progress dialog, then requests the route's clients filtered by search, which the
     * caller must already have URL-encoded. An OK answer hands the data array to the adapter and
     * shows the list. Any other status, or a malformed body, switches to the no-data panel. Every
     * path stops the swipe spinner and closes the progress dialog.
     */
    public void getClient(String idRuta, String search) {
        showProgressDialog();
        // tipo_panel and canal are fixed for this screen. For example, idRuta 12 with an empty
        // search yields ?id_ruta=12&cda_id=<cdaId>&tipo_panel=horizontal&canal=DET&search=.
        String endpoint = Config.WS_CLIENTES_TRADICIONAL_AUTOVENTA+"?id_ruta="+idRuta+"&cda_id="+cdaId+"&tipo_panel=horizontal&canal=DET&search="+search;
        Log.d(TAG, endpoint);
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, endpoint, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equals("OK")) {
                        JSONArray data = response.getJSONArray("data");
                        Log.d(TAG, "onResponse: " + data);

                        // The same adapter instance gets the new data on every OK answer. The
                        // adapter and a fresh layout manager are then set on the RecyclerView
                        // again.
                        adapter.updateDate(data);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(appContext);
                        recyclerView.setAdapter(adapter);
                        recyclerView.setLayoutManager(linearLayoutManager);

                        rlNoData.setVisibility(View.GONE);
                        rlList.setVisibility(View.VISIBLE);
                        refreshLayout.setRefreshing(false);

                    } else {
                        rlNoData.setVisibility(View.VISIBLE);
                        rlList.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    rlNoData.setVisibility(View.VISIBLE);
                    rlList.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                }
                // Placed after both branches and the catch, so the progress dialog closes whatever
                // the answer held.
                hideProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request closes the progress dialog and the spinner, and shows the
                // no-data panel.
                hideProgressDialog();
                rlNoData.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        }; //Cierre de JsonObjectRequest
        RequestQueue requestQueue = Network.getRequestQueue(appContext);
        requestQueue.add(stringRequest);
    }

    /**
     * Posts a new sale built by the entry dialog. On OK it shows the server's msg, reloads the
     * full list and empties the search box. Otherwise it shows the msg, or a generic server-error
     * toast, and leaves the list as it is.
     */
    public void postAutoventa(JSONObject jsonData) {
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Config.WS_CLIENTES_TRADICIONAL_AUTOVENTA, jsonData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if (response.getString("status").equals("OK")) {
                        Toast.makeText(appContext,
                                response.getString("msg") ,
                                Toast.LENGTH_SHORT).show();
                        // The reload carries no search term, which matches the search box being
                        // emptied on the next line.
                        getClient(idRuta,"");
                        stringSearch.setText("");

                    } else {
                        Toast.makeText(appContext,
                                response.getString("msg") ,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG,e.toString());
                    Toast.makeText(appContext,
                            "Error en el servidor",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG,error.toString());
                Toast.makeText(appContext,
                        "Error en el servidor",
                        Toast.LENGTH_SHORT).show();
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        RequestQueue requestQueue = Network.getRequestQueue(appContext);
        // 60 s timeout and one retry. With a backoff multiplier of 1.0, Volley adds 100% to the
        // timeout before retrying, so the retry waits up to 120 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Loads the route's SKU catalogue into listSku and listSkuCdart, from which the entry dialog
     * builds its rows. cda_id and canal_id come from a fresh parse of mParamData, not from the
     * cdaId field. listCantidad is cleared here and not refilled, and the entry dialog never reads
     * it.
     */
    public void getListSku(String idRuta) {
        DestinyDetailsExtract destinyDetails = new DestinyDetailsExtract(mParamData);
        Log.d(TAG,Config.WS_SKU+"?cda_id="+destinyDetails.getString("cda_id")+"&canal_id="+destinyDetails.getString("canal_id")+"&id_ruta="+idRuta);
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, Config.WS_SKU+"?cda_id="+destinyDetails.getString("cda_id")+"&canal_id="+destinyDetails.getString("canal_id")+"&id_ruta="+idRuta, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG,response.toString());
                try {
                    if (response.getString("status").equals("OK")) {
                        JSONArray objectArray = response.getJSONArray("data");
                        JSONArray objectArrayCdart = response.getJSONArray("data_cdart");
                        // Runs only after both arrays were read, so a non-OK or malformed answer
                        // keeps the previous lists. The two arrays are then paired by index; if
                        // data_cdart is shorter, get(i) throws, and the pairs added so far stay in
                        // the lists.
                        clearLists();
                        for (int i = 0; i < objectArray.length(); i++) {
                            listSku.add(objectArray.get(i).toString());
                            listSkuCdart.add(objectArrayCdart.get(i).toString());
                            Log.d(TAG, "onResponse: "+objectArray.get(i));
                        }

                    } else {
                        Log.d("LOG","Response  sin datos");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LOG","Response error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        }; //Cierre de JsonObjectRequest
        RequestQueue requestQueue = Network.getRequestQueue(appContext);
        requestQueue.add(stringRequest);
    }

    /**
     * Shows a loading dialog that cannot be cancelled; getClient calls it before each request.
     */
    public void showProgressDialog() {
        // An answer that arrives after the user left this screen shows nothing.
        if (!isAdded()) {
            return;
        }
        progressDialog.setMessage(getResources().getText(R.string.string_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Both getClient callbacks call this, so the dialog closes on success, on failure and on a
     * parse error.
     */
    public void hideProgressDialog() {
        progressDialog.dismiss();
        progressDialog.hide();
    }

    /**
     * Builds the new-sale dialog with one row for each entry of listSku: a visible description, a
     * hidden cdart label and a numeric quantity field. Any change to a field refreshes the total
     * in tv_cajas. Guardar packs the fields through obtainData and posts only when that total is
     * above zero. With an empty listSku no dialog appears, only a toast.
     */
    public void promptDialogDemo(final JSONObject clientObject) {
        // Blanks the previous dialog's fields before dropping them, then starts a fresh list so
        // that field indexes line up with listSku again.
        clearTextArray();
        textArrayList.clear();

        AlertDialog.Builder builder=new AlertDialog.Builder(appContext);
        List<String> arrays = new ArrayList<String>();
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_autoventa, null);

        final EditText etObservacion = dialogView.findViewById(R.id.et_observacion);
        final TextView tvCajas = dialogView.findViewById(R.id.tv_cajas);

        lyHeadSku = dialogView.findViewById(R.id.ly_head_sku);
        lyBodySku = dialogView.findViewById(R.id.ly_body_sku);
        lyTotal = dialogView.findViewById(R.id.ly_total);

        // listSku stays empty until getListSku has had an OK answer, for example just after
        // startup.
        if(listSku.size()>0) {
            lyHeadSku.setVisibility(View.VISIBLE);
            lyBodySku.setVisibility(View.VISIBLE);
            lyTotal.setVisibility(View.VISIBLE);
            for (int i = 0; i < listSku.size(); i++) {

                /* Linear Layout Colum & Row */
                final LinearLayout linearLayoutRow = new LinearLayout(dialogView.getContext());
                linearLayoutRow.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
                // Row, columns, label and field all take i as their id, so ids repeat within a
                // row. Fields are read through textArrayList, not by id.
                linearLayoutRow.setId(i);

                LinearLayout linearLayoutColumnSku = new LinearLayout(dialogView.getContext());
                LinearLayout.LayoutParams linearLayoutParamsColumnSku = new LinearLayout.LayoutParams(
                        0,LinearLayout.LayoutParams.WRAP_CONTENT,3);
                linearLayoutParamsColumnSku.gravity= Gravity.CENTER;
                linearLayoutColumnSku.setLayoutParams(linearLayoutParamsColumnSku);
                linearLayoutColumnSku.setOrientation(LinearLayout.VERTICAL);
                linearLayoutColumnSku.setId(i);

                /* TxtView Sku */
                final TextView textViewSku = new TextView(dialogView.getContext());
                textViewSku.setId(i);
                textViewSku.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                textViewSku.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewSku.setEllipsize(TextUtils.TruncateAt.END);
                textViewSku.setLines(1);
                textViewSku.setText(listSku.get(i).toString());

                final TextView textViewCdart = new TextView(dialogView.getContext());
                // The hidden cdart label's id is i followed by five zeros; for example i = 3 gives
                // 300000, and i = 0 gives 0.
                textViewCdart.setId(Integer.parseInt(i+"00000"));
                textViewCdart.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                textViewCdart.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewCdart.setEllipsize(TextUtils.TruncateAt.END);
                textViewCdart.setLines(1);
                // Read at the same index as listSku, so listSkuCdart must have at least as many
                // entries.
                textViewCdart.setText(listSkuCdart.get(i).toString());
                textViewCdart.setVisibility(View.GONE);

                linearLayoutColumnSku.addView(textViewSku);
                linearLayoutColumnSku.addView(textViewCdart);

                /* Linear Layout Cantidad */
                LinearLayout linearLayoutColumnCantidad = new LinearLayout(dialogView.getContext());
                LinearLayout.LayoutParams linearLayoutParamsColumnCantidad = new LinearLayout.LayoutParams(
                        0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
                linearLayoutParamsColumnCantidad.gravity= Gravity.CENTER;
                linearLayoutColumnCantidad.setLayoutParams(linearLayoutParamsColumnCantidad);
                linearLayoutColumnCantidad.setOrientation(LinearLayout.VERTICAL);
                linearLayoutColumnCantidad.setId(i);

                /* EdtxTxt Cantidad */
                final EditText editTextCantidad = new EditText(dialogView.getContext());
                editTextCantidad.setId(i);
                editTextCantidad.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                editTextCantidad.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                // Number keyboard with a decimal separator; the totals also read a comma as a
                // decimal point.
                editTextCantidad.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editTextCantidad.setEllipsize(TextUtils.TruncateAt.END);
                editTextCantidad.setLines(1);
                editTextCantidad.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Re-sums every field, not only the one that changed. Fields of 2 and 1.5
                        // show 3.5, and a single 2 shows 2.0, because String.valueOf prints a
                        // double.
                        double total = calculateTotal();
                        tvCajas.setText(String.valueOf(total));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                textArrayList.add(editTextCantidad);

                linearLayoutColumnCantidad.addView(editTextCantidad);

                /* Add views to LinearColumnMain */
                linearLayoutRow.addView(linearLayoutColumnSku);
                linearLayoutRow.addView(linearLayoutColumnCantidad);
                lyBodySku.addView(linearLayoutRow);
            }
            // The back key and outside touches do not close the dialog; only its buttons do.
            builder.setCancelable(false);
            builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                @Override public void onClick( DialogInterface dialog, int which ) {
                    try {
                        // obtainData must run first: it fills dataItemsSku, which is put into the
                        // request a few lines below.
                        obtainData();
                        String observacion = etObservacion.getText().toString();
                        // cajas is whatever tv_cajas shows, which after any field edit is the
                        // total its watcher last wrote.
                        String cajas = tvCajas.getText().toString();

                        JSONObject jsonParams = new JSONObject();
                        jsonParams.put("id_ruta", idRuta);
                        jsonParams.put("id_cliente", clientObject.getString("id_cliente"));
                        jsonParams.put("programado", clientObject.getString("programado"));
                        // ruta and viaje come from the tapped client's JSON and keep their JSON
                        // type through get(), while id_ruta is this screen's own route.
                        jsonParams.put("ruta", clientObject.get("ruta"));
                        jsonParams.put("viaje", clientObject.get("viaje"));
                        jsonParams.put("dni", dni);
                        jsonParams.put("status", 1);
                        jsonParams.put("cajas", cajas);
                        jsonParams.put("observaciones", observacion);
                        // sku_vendidos carries the obtainData JSON as a string value, not as a
                        // nested object.
                        jsonParams.put("sku_vendidos", dataItemsSku);

                        Log.d(TAG,"Params "+jsonParams);

                        // A zero total shows a toast and posts nothing. The dialog still closes,
                        // because AlertDialog buttons dismiss it after the click.
                        if (Double.parseDouble(cajas)>0) {
                            postAutoventa(jsonParams);
                        }else {
                            Toast.makeText(appContext, "Debe ingresar la cantidad de cajas", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(appContext, "Error", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton( "Cancelar", new DialogInterface.OnClickListener() {
                @Override public void onClick( DialogInterface dialog, int which )
                {
                    dialog.cancel();
                }
            });

            builder.setView( dialogView );

            AlertDialog ad=builder.create();
            ad.show();
        }else {
            lyHeadSku.setVisibility(View.GONE);
            lyBodySku.setVisibility(View.GONE);
            lyTotal.setVisibility(View.GONE);
            Toast.makeText(appContext,"No cuenta con sku",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds the edit dialog for a client already registered, from the lists getClientsAutoventa
     * has just replaced. Fields start with listCantidad, and tv_cajas starts with totalSku.
     * Actualizar sends the rebuilt data to updateAutoventa and accepts a total of zero.
     */
    public void updateSkuCliente(final JSONObject clientObject) {
        Log.d(TAG,"listSku: "+listSku);
        Log.d(TAG,"listSkuCdart: "+listSkuCdart);
        Log.d(TAG,"listCantidad: "+listCantidad);
        clearTextArray();
        textArrayList.clear();

        AlertDialog.Builder builder=new AlertDialog.Builder(appContext);
        List<String> arrays = new ArrayList<String>();
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_autoventa, null);


        final EditText etObservacion = dialogView.findViewById(R.id.et_observacion);
        final TextView tvCajas = dialogView.findViewById(R.id.tv_cajas);

        // tv_cajas starts with the server's total, not a computed one, and changes only after a
        // field is edited.
        tvCajas.setText(totalSku);
        lyHeadSku = dialogView.findViewById(R.id.ly_head_sku);
        lyBodySku = dialogView.findViewById(R.id.ly_body_sku);
        lyTotal = dialogView.findViewById(R.id.ly_total);

        if(listSku.size()>0) {
            lyHeadSku.setVisibility(View.VISIBLE);
            lyBodySku.setVisibility(View.VISIBLE);
            lyTotal.setVisibility(View.VISIBLE);
            for (int i = 0; i < listSku.size(); i++) {

                /* Linear Layout Colum & Row */
                final LinearLayout linearLayoutRow = new LinearLayout(dialogView.getContext());
                linearLayoutRow.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayoutRow.setOrientation(LinearLayout.HORIZONTAL);
                linearLayoutRow.setId(i);

                LinearLayout linearLayoutColumnSku = new LinearLayout(dialogView.getContext());
                LinearLayout.LayoutParams linearLayoutParamsColumnSku = new LinearLayout.LayoutParams(
                        0,LinearLayout.LayoutParams.WRAP_CONTENT,3);
                linearLayoutParamsColumnSku.gravity= Gravity.CENTER;
                linearLayoutColumnSku.setLayoutParams(linearLayoutParamsColumnSku);
                linearLayoutColumnSku.setOrientation(LinearLayout.VERTICAL);
                linearLayoutColumnSku.setId(i);

                /* TxtView Sku */
                final TextView textViewSku = new TextView(dialogView.getContext());
                textViewSku.setId(i);
                textViewSku.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                textViewSku.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewSku.setEllipsize(TextUtils.TruncateAt.END);
                textViewSku.setLines(1);
                textViewSku.setText(listSku.get(i).toString());

                final TextView textViewCdart = new TextView(dialogView.getContext());
                textViewCdart.setId(Integer.parseInt(i+"00000"));
                textViewCdart.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                textViewCdart.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewCdart.setEllipsize(TextUtils.TruncateAt.END);
                textViewCdart.setLines(1);
                textViewCdart.setText(listSkuCdart.get(i).toString());
                textViewCdart.setVisibility(View.GONE);

                linearLayoutColumnSku.addView(textViewSku);
                linearLayoutColumnSku.addView(textViewCdart);

                /* Linear Layout Cantidad */
                LinearLayout linearLayoutColumnCantidad = new LinearLayout(dialogView.getContext());
                LinearLayout.LayoutParams linearLayoutParamsColumnCantidad = new LinearLayout.LayoutParams(
                        0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
                linearLayoutParamsColumnCantidad.gravity= Gravity.CENTER;
                linearLayoutColumnCantidad.setLayoutParams(linearLayoutParamsColumnCantidad);
                linearLayoutColumnCantidad.setOrientation(LinearLayout.VERTICAL);
                linearLayoutColumnCantidad.setId(i);

                /* EdtxTxt Cantidad */
                final EditText editTextCantidad = new EditText(dialogView.getContext());
                editTextCantidad.setId(i);
                editTextCantidad.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                editTextCantidad.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                editTextCantidad.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editTextCantidad.setEllipsize(TextUtils.TruncateAt.END);
                editTextCantidad.setLines(1);
                // Filled before the TextWatcher is attached, so prefilling does not overwrite
                // totalSku in tv_cajas. listCantidad must be at least as long as listSku here.
                editTextCantidad.setText(listCantidad.get(i).toString());
                editTextCantidad.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        double total = calculateTotal();
                        tvCajas.setText(String.valueOf(total));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                textArrayList.add(editTextCantidad);

                linearLayoutColumnCantidad.addView(editTextCantidad);

                /* Add views to LinearColumnMain */
                linearLayoutRow.addView(linearLayoutColumnSku);
                linearLayoutRow.addView(linearLayoutColumnCantidad);
                lyBodySku.addView(linearLayoutRow);
            }
            builder.setCancelable(false);
            builder.setPositiveButton( "Actualizar", new DialogInterface.OnClickListener() {
                @Override public void onClick( DialogInterface dialog, int which )
                {
                    try {
                        obtainData();
                        String observacion = etObservacion.getText().toString();
                        String cajas = tvCajas.getText().toString();
                        JSONObject jsonParams = new JSONObject();
                        jsonParams.put("id_ruta", idRuta);
                        jsonParams.put("id_cliente", clientObject.getString("id_cliente"));
                        jsonParams.put("programado", clientObject.getString("programado"));
                        jsonParams.put("ruta", clientObject.get("ruta"));
                        jsonParams.put("viaje", clientObject.get("viaje"));
                        jsonParams.put("dni", dni);
                        jsonParams.put("status", 1);
                        jsonParams.put("cajas", cajas);
                        jsonParams.put("observaciones", observacion);
                        jsonParams.put("sku_vendidos", dataItemsSku);

                        Log.d(TAG,"Params "+jsonParams);

                        // Unlike the entry dialog, a total of zero is sent too; only a negative
                        // total gets the toast.
                        if (Double.parseDouble(cajas)>=0) {
                            updateAutoventa(jsonParams);
                        }else {
                            Toast.makeText(appContext, "Debe ingresar la cantidad de cajas", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(appContext, "Error", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton( "Cancelar", new DialogInterface.OnClickListener() {
                @Override public void onClick( DialogInterface dialog, int which )
                {
                    dialog.cancel();
                }
            });

            builder.setView( dialogView );

            AlertDialog ad=builder.create();
            // Fires after either button, because both of them dismiss the dialog.
            ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss( DialogInterface dialog ) {
                    getListSku(idRuta);
                }
            });
            ad.show();
        }else {
            lyHeadSku.setVisibility(View.GONE);
            lyBodySku.setVisibility(View.GONE);
            lyTotal.setVisibility(View.GONE);
            Toast.makeText(appContext,"No cuenta con sku",Toast.LENGTH_SHORT).show();
            // Reloads the route catalogue here too, since no dialog will close to trigger the
            // reload.
            getListSku(idRuta);
        }
    }
    /**
     * Same answer handling and headers as postAutoventa, but posted to the SKU endpoint that
     * getClientsAutoventa reads from. On OK it reloads the full client list and empties the search
     * box.
     */
    public void updateAutoventa(JSONObject jsonData) {
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Config.WS_CLIENTES_SKU_AUTOVENTA, jsonData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if (response.getString("status").equals("OK")) {
                        Toast.makeText(appContext,
                                response.getString("msg") ,
                                Toast.LENGTH_SHORT).show();
                        getClient(idRuta,"");
                        stringSearch.setText("");

                    } else {
                        Toast.makeText(appContext,
                                response.getString("msg") ,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG,e.toString());
                    Toast.makeText(appContext,
                            "Error en el servidor",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG,error.toString());
                Toast.makeText(appContext,
                        "Error en el servidor",
                        Toast.LENGTH_SHORT).show();
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        RequestQueue requestQueue = Network.getRequestQueue(appContext);
        // Same timing as postAutoventa: a 60 s first attempt, then one retry that waits up to 120
        // s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Empties all three parallel lists together, so their indexes stay aligned.
     */
    public void clearLists() {
        listSku.clear();
        listSkuCdart.clear();
        listCantidad.clear();
    }

    /**
     * Turns the quantity fields into JSON text shaped as {articulos: [{descripcion, cdart,
     * cantidad}, ...], total: n} and stores it in dataItemsSku instead of returning it. Field i is
     * paired with listSku at i and listSkuCdart at i.
     */
    public void obtainData() {

        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();
        double total=0.00;
        String result;

        dataItemsSku="";
        // Example: fields "2", "", "1,5" and "." give cantidad 2.0, 0, 1.5 and 0, and a total of
        // 3.5. A decimal comma is read as a point, and a lone "." or "," counts as zero because
        // Double.parseDouble would reject it.
        for(int i = 0; i < textArrayList.size(); i++)
        {
            String cantidad;
            jsonObject = new JSONObject();
            cantidad = textArrayList.get(i).getText().toString().replace(',', '.');
            if (cantidad.equals(".")){
                cantidad="0";
                total+=0;
            }else if (cantidad.length()>0){
                total+=Double.parseDouble(cantidad);
            }

                try {
                    jsonObject.put("descripcion", listSku.get(i));
                    jsonObject.put("cdart", listSkuCdart.get(i));
                    if (cantidad.equals(".")){
                        jsonObject.put("cantidad", 0);
                    }else if (cantidad.length()>0 && !cantidad.equals("0")){
                        jsonObject.put("cantidad", Double.parseDouble(cantidad));
                    }else {
                        jsonObject.put("cantidad", 0);
                    }

                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

        }
        jsonObject = new JSONObject();
        final JSONArray jsonArrayFinal = jsonArray;
        try {
            jsonObject.put("articulos",jsonArrayFinal);
            // This total is the field sum computed in the loop above, separate from the cajas text
            // the dialogs send alongside it.
            jsonObject.put("total",total);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        result = jsonObject.toString();
        dataItemsSku = result;
    }

    /**
     * Sums the fields with the same parsing rules as obtainData but builds no JSON. The
     * TextWatchers call it on every change to refresh tv_cajas.
     */
    public double calculateTotal() {
        double total=0.00;
        for(int i = 0; i < textArrayList.size(); i++){
            String cantidad = textArrayList.get(i).getText().toString().replace(',', '.');
            if (cantidad.equals(".")){
                total+=0;
            }else if (cantidad.length()>0){
                total+=Double.parseDouble(cantidad);
            }
        }
        return total;
    }

    /**
     * Each setText fires that field's TextWatcher, which recomputes the total shown in the old
     * dialog's tv_cajas.
     */
    public void clearTextArray() {
        for(int i = 0; i < textArrayList.size(); i++)
        {
            EditText editText = textArrayList.get(i);
            editText.setText("");
        }
    }

    /**
     * Fetches a registered client's saved sale for this route and dni. It loads the SKU
     * descriptions, cdart codes, quantities and total into the shared fields, then opens
     * updateSkuCliente. A non-OK status or a malformed body is only logged, and no dialog opens.
     */
    public void getClientsAutoventa(String idCliente,final JSONObject clientObject) {
        String endpoint = Config.WS_CLIENTES_SKU_AUTOVENTA+"?id_ruta="+idRuta+"&id_cliente="+idCliente+"&dni="+dni;
        Log.d(TAG, endpoint);
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.GET, endpoint, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    if (response.getString("status").equals("OK")) {

                        Log.d(TAG, "onResponse: " + response.getJSONObject("data"));
                        JSONObject data = response.getJSONObject("data");
                        Log.d(TAG, "onResponse: " + data);

                        JSONArray objectArray = data.getJSONArray("sku_articulo");
                        JSONArray objectArrayCdart = data.getJSONArray("sku_cdart");
                        JSONArray objectArrayCantidad = data.getJSONArray("sku_cantidad");

                        // Replaces the shared SKU lists with this client's saved SKUs and
                        // quantities. The update dialog loads the route's SKUs again once it
                        // closes, for the next new-sale dialog.
                        clearLists();
                        totalSku="";

                        // The three arrays are read at the same index, and the length of
                        // sku_articulo decides how many rows there are.
                        for (int i = 0; i < objectArray.length(); i++) {
                            listSku.add(objectArray.get(i).toString());
                            listSkuCdart.add(objectArrayCdart.get(i).toString());
                            listCantidad.add(objectArrayCantidad.get(i).toString());
                        }
                        // Read after the loop. If sku_total is missing, the catch skips the
                        // dialog, but the lists already hold this client's values.
                        totalSku = data.getString("sku_total");

                        updateSkuCliente(clientObject);

                    } else {
                        Log.d("LOG", "Response  sin datos");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LOG", "Response error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "error: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        }; //Cierre de JsonObjectRequest
        RequestQueue requestQueue = Network.getRequestQueue(appContext);
        requestQueue.add(stringRequest);
    }

    /**
     * A status of 0 opens the entry dialog straight from the route's SKU lists. Any other value
     * fetches the client's saved sale first. A missing status or id_cliente is only logged.
     */
    @Override
    public void onClienteAutoventaClicked(JSONObject object, Integer position) {
        Log.d(TAG, "Object "+object.toString());
        Log.d(TAG, "Position "+position);
        try {
            if (object.getInt("status") == 0) {
                promptDialogDemo(object);
            }else {
                getClientsAutoventa(object.getString("id_cliente"),object);
                Log.d(TAG, "onClienteAutoventaClicked: Ya registrado");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the client's coordinates in the Google Maps app through a geo URI with a query. For
     * example, latitud 10.5 and longitud 20.25 give geo:0,0?q=10.5,20.25. Missing or non-numeric
     * coordinates show a toast.
     */
    @Override
    public void onGoogleMapAutoventaClicked(JSONObject object, Integer position) {
        try {
            Double latitud = object.getDouble("latitud");
            Double longitud = object.getDouble("longitud");

            Uri uri = Uri.parse("geo:0,0?q="+latitud+","+longitud);
            Log.d(TAG,"url: "+uri);
            Intent intent = new Intent(
                    android.content.Intent.ACTION_VIEW, uri);
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(appContext, "Error al abrir mapa", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds nothing to the base behaviour. Reloads come from swipe refresh and from the post and
     * update answers.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
