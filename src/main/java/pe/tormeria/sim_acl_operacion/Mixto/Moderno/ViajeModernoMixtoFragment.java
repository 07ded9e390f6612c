/*
 * Lists the driver's moderno destinations, fetched from the server by dni. newInstance stores the
 * login JSON as an argument. onViewCreated takes the dni from it and binds the list, and onResume
 * calls loadData. A successful response stores three catalog arrays in the login preferences,
 * fills the list with one text row per destination, and makes a tap start ModernoFormActivity with
 * that destination's JSON. The request goes through the app-wide Volley queue, and its listeners
 * update the views directly.
 */
package pe.tormeria.sim_acl_operacion.Mixto.Moderno;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.Helpers.SP;
import pe.tormeria.sim_acl_operacion.Moderno.ModernoFormActivity;
import pe.tormeria.sim_acl_operacion.R;

/**
 * The driver's moderno destinations. It saves the catalogs that ModernoFormActivity reads, and a
 * tap opens that form for the destination. It loads each time it shows, so a sent update shows.
 */
public class ViajeModernoMixtoFragment extends Fragment {

    final String TAG = "F_ViajeModernoMixto";
    private static final String ARG_DATA = "data";

    Context mContext;
    ListView listView;
    TextView textNoDestiny;
    String dni;

    /**
     * data is the saved login JSON string; of its fields, only "dni" is read, in onViewCreated.
     */
    public static ViajeModernoMixtoFragment newInstance(String data) {
        ViajeModernoMixtoFragment fragment = new ViajeModernoMixtoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_moderno_viajes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = view.getContext();
        // getArguments is only non-null when the fragment was built through newInstance; the dni
        // read here is sent with every later loadData call.
        dni = new DestinyDetailsExtract(getArguments().getString(ARG_DATA)).getString("dni");
        listView = view.findViewById(R.id.list_moderno);
        textNoDestiny = view.findViewById(R.id.textNoDestiny);
        // While the adapter has no rows, the list is hidden and textNoDestiny shows instead, so
        // that one view serves as the empty label, the server's message and the error text.
        listView.setEmptyView(textNoDestiny);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated, so dni and the views are already set when the first
        // request is built.
        loadData();
    }

    public void loadData() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Config.WS_DESTINY_MODERNO + "?dni=" + dni, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A non-OK status leaves the previous rows in place and only puts the
                            // server's msg into the empty view, which is visible only when the
                            // list has no rows.
                            if (!response.getString("status").equalsIgnoreCase("OK")) {
                                textNoDestiny.setText(response.getString("msg"));
                                return;
                            }
                            // The catalogs are saved as JSON array strings under fixed keys. If
                            // any of the three arrays or "data" is missing, a JSONException skips
                            // everything after it, so the list is not rebuilt.
                            SP.putStringData(mContext, Config.SP_LOGIN_DATA, "states", response.getJSONArray("states").toString());
                            SP.putStringData(mContext, Config.SP_LOGIN_DATA, "motivo_rechazo", response.getJSONArray("motivo_rechazo").toString());
                            SP.putStringData(mContext, Config.SP_LOGIN_DATA, "motivo_notacredito", response.getJSONArray("motivo_notacredito").toString());
                            // Final because the click listener below captures it and looks up the
                            // tapped destination by position.
                            final JSONArray data = response.getJSONArray("data");
                            ArrayList<String> rows = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++) {
                                DestinyDetailsExtract destiny = new DestinyDetailsExtract(data.getJSONObject(i));
                                // One row per destination: description on the first line, then id,
                                // entry and exit window, and state, e.g. "Bodega\n1020 | 08:00 -
                                // 10:00 | Pendiente".
                                rows.add(destiny.getString("cliente_descripcion") + "\n" + destiny.getString("cliente_id")
                                        + " | " + destiny.getString("ventana_ingreso") + " - " + destiny.getString("ventana_salida")
                                        + " | " + destiny.getString("estado_desc"));
                            }
                            // Resets the empty-view text so that an earlier msg or error is not
                            // shown over an empty but valid result.
                            textNoDestiny.setText(R.string.no_destinos_programados);
                            // rows is built in the same order as data, so a list position is also
                            // the index into data.
                            listView.setAdapter(new ArrayAdapter<>(mContext, R.layout.list_tradicional_item_reglas, rows));
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent intent = new Intent(mContext, ModernoFormActivity.class);
                                    // The whole destination object travels as a JSON string in the
                                    // "data" extra.
                                    intent.putExtra("data", data.optJSONObject(position).toString());
                                    startActivity(intent);
                                }
                            });
                        } catch (JSONException e) {
                            // A parse error is only logged, and the screen keeps what it showed
                            // before.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "error: " + error);
                        // Volley calls this for network failures and for non-2xx replies; the text
                        // is only seen when the list is empty.
                        textNoDestiny.setText("ERROR del servidor, contactar el administrador");
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        // Volley delivers both listeners on the main thread, which is why they can touch views
        // without posting.
        Network.getRequestQueue(mContext).add(request);
    }
}
