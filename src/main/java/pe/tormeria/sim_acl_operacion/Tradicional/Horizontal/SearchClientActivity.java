/*
 * Takes dni, id_ruta and viaje from its intent and acts as both the screen and the
 * IClienteAutoventaCallback of its adapter. search sends a GET with the typed term to
 * WS_BUSCAR_CLIENTE and fills the adapter with the returned data. A tapped client is POSTed to the
 * same URL, and the screen closes when the reply is OK. The map icon opens a geo: intent. Every
 * request goes through send, which adds the header and the shared error toast.
 */
package pe.tormeria.sim_acl_operacion.Tradicional.Horizontal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Adapters.RecyclerListTradicionalHorizontalAutoventa;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.R;

/**
 * Finds the clients of the driver's CDA that are not on the route, and adds the tapped one to the
 * route's autoventa list as "no programado".
 */
public class SearchClientActivity extends AppCompatActivity implements IClienteAutoventaCallback {

    final String TAG = "SearchClientActivity";

    /**
     * Read once in onCreate. A missing extra is null and ends up as the text "null" in the query
     * and in the POST body.
     */
    String dni, idRuta, viaje;
    EditText stringSearch;
    RecyclerView recyclerView;
    RecyclerListTradicionalHorizontalAutoventa adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_client);
        dni = getIntent().getStringExtra("dni");
        idRuta = getIntent().getStringExtra("id_ruta");
        viaje = getIntent().getStringExtra("viaje");

        stringSearch = findViewById(R.id.et_search);
        // A single adapter is reused by every search; the second this is the callback for taps on
        // its rows.
        adapter = new RecyclerListTradicionalHorizontalAutoventa(this, this);
        recyclerView = findViewById(R.id.rv_list_client_autoventa);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.ib_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that surrounding spaces are not sent as part of the search term.
                search(stringSearch.getText().toString().trim());
            }
        });
        // An empty-term search on open fills the list before the user types anything.
        search("");
    }

    public void search(String term) {
        try {
            // Encoding keeps spaces and '&' from breaking the query, e.g. "san juan" becomes
            // "san+juan".
            term = URLEncoder.encode(term, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        send(Request.Method.GET, Config.WS_BUSCAR_CLIENTE + "?dni=" + dni + "&id_ruta=" + idRuta + "&search=" + term, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Here the status must be exactly "OK", case included.
                        if (response.optString("status").equals("OK")) {
                            // If "data" is missing, updateDate receives null. The adapter is set
                            // again after each update.
                            adapter.updateDate(response.optJSONArray("data"));
                            recyclerView.setAdapter(adapter);
                        } else {
                            Toast.makeText(SearchClientActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onClienteAutoventaClicked(JSONObject object, Integer position) {
        JSONObject params = new JSONObject();
        try {
            params.put("dni", dni);
            params.put("id_ruta", idRuta);
            params.put("viaje", viaje);
            // getString throws if "id_cliente" is missing, and then nothing is sent.
            params.put("id_cliente", object.getString("id_cliente"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        send(Request.Method.POST, Config.WS_BUSCAR_CLIENTE, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The server's msg is shown in every case, but only an OK status closes the
                // screen.
                Toast.makeText(SearchClientActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                if (response.optString("status").equals("OK")) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onGoogleMapAutoventaClicked(JSONObject object, Integer position) {
        try {
            // geo:0,0?q=lat,lng asks a maps app to search that point, e.g.
            // "geo:0,0?q=-12.05,-77.04". Missing or non-numeric coordinates go to the catch.
            Uri uri = Uri.parse("geo:0,0?q=" + object.getDouble("latitud") + "," + object.getDouble("longitud"));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (JSONException e) {
            Toast.makeText(this, "Error al abrir mapa", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null body makes a plain GET. A JSONObject body is sent as the JSON request body, and the
     * reply arrives already parsed.
     */
    private void send(int method, String url, JSONObject body, Response.Listener<JSONObject> listener) {
        Log.d(TAG, url);
        JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure, network or HTTP, shows this one generic toast; the screen stays
                // open.
                Toast.makeText(SearchClientActivity.this, "Error en el servidor", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        Network.getRequestQueue(this).add(request);
    }
}
