/*
 * Loads the driver's clients for one id_estado into a RecyclerView with pull-to-refresh.
 * arguments() packs the login JSON and the state, and onCreate reads them back. onViewCreated
 * binds the views and calls loadData. Each response replaces the adapter. The search listener and
 * the menu toggles act only on the adapter that is current at that moment, and do nothing before
 * the first response has arrived.
 */
package pe.tormeria.sim_acl_operacion.Tradicional.Horizontal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Adapters.RecyclerListTradicionalHorizontalClientViewAdapter;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.R;

/**
 * The driver's clients in one state (0 En Reparto, 1 Entregados, 2 Rechazados), each marked from
 * its row; the menu filters them and shows their code or their map button.
 */
public class FragmentTradicionalHorizontalClientes extends Fragment {

    final String TAG = "F_THorizontalClientes";
    private static final String ARG_DATA = "data";
    private static final String ARG_ID_ESTADO = "id_estado";

    Context mContext;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    TextView textNoData;
    /**
     * Null until the first response arrives. Every load replaces it, so earlier filter or toggle
     * settings are not carried over.
     */
    RecyclerListTradicionalHorizontalClientViewAdapter adapter;
    String dni;
    /**
     * The state code sent to the server and passed to the adapter; subclasses fix it through
     * arguments().
     */
    int id_estado;

    public static FragmentTradicionalHorizontalClientes newInstance(String data, int id_estado) {
        FragmentTradicionalHorizontalClientes fragment = new FragmentTradicionalHorizontalClientes();
        fragment.setArguments(arguments(data, id_estado));
        return fragment;
    }

    /**
     * Protected and static so subclass factories build the bundle with the same keys that onCreate
     * reads.
     */
    protected static Bundle arguments(String data, int id_estado) {
        Bundle args = new Bundle();
        args.putString(ARG_DATA, data);
        args.putInt(ARG_ID_ESTADO, id_estado);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance, before any view exists, because loadData needs dni and
        // id_estado every time the view is created.
        dni = new DestinyDetailsExtract(getArguments().getString(ARG_DATA)).getString("dni");
        id_estado = getArguments().getInt(ARG_ID_ESTADO);
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ids looked up below (list, label, refresh layout) come from this layout.
        return inflater.inflate(R.layout.fragment_tradicional_vertical_clientes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = view.getContext();
        textNoData = view.findViewById(R.id.textNoDestiny);
        // loadData sets whether this label is shown, based on the row count.
        textNoData.setText(R.string.no_data);
        recyclerView = view.findViewById(R.id.container_layout_list_vertical);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutVertical);
        // Pull-to-refresh reuses loadData, and both of its listeners turn the spinner off.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        // Loads once per view creation; later loads happen only through pull-to-refresh.
        loadData();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Both menus go into the same Menu: the search item, plus the checkable show_cliente_id
        // and show_marker_map items.
        inflater.inflate(R.menu.menu_navigation_only_search, menu);
        inflater.inflate(R.menu.menu_horizontal_clientes, menu);
        // The search item must declare a SearchView action view, or this cast and the listener
        // call fail.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String filter) {
                if (adapter != null) {
                    adapter.filter(filter);
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any other item goes to super. So do the two toggles before data has loaded, which leaves
        // their checked state unchanged.
        if (adapter == null || (item.getItemId() != R.id.show_cliente_id && item.getItemId() != R.id.show_marker_map)) {
            return super.onOptionsItemSelected(item);
        }
        // The framework does not flip checkable items by itself, so the new state is set here and
        // then read back.
        item.setChecked(!item.isChecked());
        if (item.getItemId() == R.id.show_cliente_id) {
            // The adapter takes 1 for shown and 0 for hidden.
            adapter.showClienteID(item.isChecked() ? 1 : 0);
        } else {
            adapter.showMarkerMap(item.isChecked() ? 1 : 0);
        }
        return true;
    }

    public void loadData() {
        // For dni 12345678 and state 1, the query part is "?dni=12345678&id_estado=1".
        String url = Config.WS_DESTINY_TRADICIONAL + "?dni=" + dni + "&id_estado=" + id_estado;
        Log.d(TAG, url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner is stopped before parsing, so it stops even when parsing
                        // throws.
                        swipeRefreshLayout.setRefreshing(false);
                        try {
                            // A non-OK status becomes an empty array, which clears old rows and
                            // shows the "no data" label instead of leaving stale clients.
                            JSONArray data = response.getString("status").equalsIgnoreCase("OK")
                                    ? response.getJSONArray("data") : new JSONArray();
                            adapter = new RecyclerListTradicionalHorizontalClientViewAdapter(mContext, data,
                                    id_estado, response.optJSONArray("motivo_rechazo"));
                            recyclerView.setAdapter(adapter);
                            // E.g. 0 clients shows the label, and 3 clients hides it.
                            textNoData.setVisibility(data.length() == 0 ? View.VISIBLE : View.GONE);
                        } catch (JSONException e) {
                            // A missing status or data key ends here, and the adapter and label
                            // stay as they were.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefreshLayout.setRefreshing(false);
                        // On failure the list keeps its previous rows, and only a toast reports
                        // the error.
                        Toast.makeText(mContext, "ERROR del servidor, contactar el administrador", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };
        Network.getRequestQueue(mContext).add(request);
    }
}
