/*
 * Shows an osmdroid map of the driver's clients for the day saved in preferences. onCreateView
 * sets the tile user agent before the MapView is inflated. onViewCreated sets up the map and
 * builds the request URL from the dni and the stored day. loadMarkers adds one marker per client
 * that has coordinates and centres the map on their mean. onResume and onPause pass the fragment's
 * lifecycle on to the MapView.
 */
package pe.tormeria.sim_acl_operacion.Tradicional.Mapas;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.R;

/**
 * The delivery zone: one marker per client of the driver's destinations for the stored day,
 * centred on them. Clients without coordinates are left out.
 */
public class FragmentTradicionalMapaReparto extends Fragment {

    final String TAG = "F_TMapaReparto";
    private static final String ARG_DATA = "data";

    Context mContext;
    MapView map;
    TextView textNoDestiny;

    public static FragmentTradicionalMapaReparto newInstance(String data) {
        FragmentTradicionalMapaReparto fragment = new FragmentTradicionalMapaReparto();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The user agent must be set before inflating, because the MapView in this layout starts
        // requesting tiles with the configured value.
        Configuration.getInstance().setUserAgentValue(inflater.getContext().getPackageName());
        return inflater.inflate(R.layout.fragment_tradicional_mapa_reparto, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = view.getContext();
        map = view.findViewById(R.id.map);
        map.setMultiTouchControls(true);
        // Zoom stays at 13; loadMarkers changes only the centre.
        map.getController().setZoom(13.0);
        textNoDestiny = view.findViewById(R.id.textNoDestiny);
        String dni = new DestinyDetailsExtract(getArguments().getString(ARG_DATA)).getString("dni");
        // "day" must be stored as an int, since getInt on a value of another type throws. It
        // defaults to 0 when never stored.
        int day = mContext.getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE).getInt("day", 0);
        // E.g. dni 12345678 on day 3 requests "?dni=12345678&day=3".
        loadMarkers(Config.WS_DESTINY_TRADICIONAL_VERTICAL + "?dni=" + dni + "&day=" + day);
    }

    public void loadMarkers(String url) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Any non-OK status shows the no-destinations text, and the server's
                            // msg is not used.
                            if (!response.getString("status").equalsIgnoreCase("OK")) {
                                textNoDestiny.setText(R.string.no_destinos_programados);
                                textNoDestiny.setVisibility(View.VISIBLE);
                                return;
                            }
                            JSONArray data = response.getJSONArray("data");
                            double latitudes = 0, longitudes = 0;
                            int markers = 0;
                            for (int i = 0; i < data.length(); i++) {
                                DestinyDetailsExtract client = new DestinyDetailsExtract(data.getJSONObject(i));
                                // Only tipo 1 entries with both coordinates non-empty become
                                // markers; skipped ones are not counted in the average.
                                if (client.getInt("tipo") != 1 || client.getString("cliente_latitud").isEmpty()
                                        || client.getString("cliente_longitud").isEmpty()) {
                                    continue;
                                }
                                Marker marker = new Marker(map);
                                marker.setPosition(new GeoPoint(client.getDouble("cliente_latitud"), client.getDouble("cliente_longitud")));
                                marker.setTitle(client.getString("cliente_descripcion"));
                                // Overlays accumulate, and loadMarkers runs once per view
                                // creation, so each view gets one set of markers.
                                map.getOverlays().add(marker);
                                // Running sums for the mean, e.g. (-12.0,-77.0) and (-12.1,-77.2)
                                // give a centre of (-12.05,-77.1).
                                latitudes += client.getDouble("cliente_latitud");
                                longitudes += client.getDouble("cliente_longitud");
                                markers++;
                            }
                            // With no markers, the division is skipped and the map keeps its
                            // default centre.
                            if (markers > 0) {
                                map.getController().setCenter(new GeoPoint(latitudes / markers, longitudes / markers));
                            }
                            // Redraws the map so the overlays just added appear.
                            map.invalidate();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "error: " + error);
                        // Network and non-2xx failures show this text over the map.
                        textNoDestiny.setText("ERROR del servidor, contactar el administrador");
                        textNoDestiny.setVisibility(View.VISIBLE);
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

    @Override
    public void onResume() {
        super.onResume();
        // osmdroid's MapView needs the host's onResume and onPause, which resume and pause its
        // tile loading; map is set in onViewCreated, which runs before onResume.
        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map.onPause();
    }
}
