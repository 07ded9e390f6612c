/*
 * Hosts the traditional section: a toolbar, a navigation drawer with an expandable menu, and a
 * container whose fragment is swapped by short code strings. onCreate builds the menu data, adds a
 * header view, resets the stored "day" preference to 0 and maps menu clicks to setFragment codes.
 * It then sets up the drawer toggle, reads "dni" and "data" from the launching intent and shows
 * the start fragment. Every fragment receives the same data string, and the horizontal list also
 * receives id_estado, which the two-argument setFragment stores first. Activity results handle a
 * location-settings request and QR scans; scans are posted to the server together with route
 * values from the "travelData" preferences.
 */
package pe.tormeria.sim_acl_operacion.Tradicional;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Adapters.ExpandableListAdapter;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.Login.LoginActivity;
import pe.tormeria.sim_acl_operacion.R;
import pe.tormeria.sim_acl_operacion.Tradicional.Horizontal.FragmentTradicionalHorizontalAutoventa;
import pe.tormeria.sim_acl_operacion.Tradicional.Horizontal.FragmentTradicionalHorizontalClientes;
import pe.tormeria.sim_acl_operacion.Tradicional.Mapas.FragmentTradicionalMapaReparto;
import pe.tormeria.sim_acl_operacion.Tradicional.Vertical.FragmentTradicionalVerticalClientes;
import pe.tormeria.sim_acl_operacion.ViajesAnexos.ViajesAnexosActivity;

public class TradicionalActivity extends AppCompatActivity {

    private static final String LOGTAG = "android-localizacion";
    private static final int PETICION_PERMISO_LOCALIZACION = 101;
    /**
     * Request code matched in onActivityResult to recognise the location-settings result.
     */
    private static final int PETICION_CONFIG_UBICACION = 201;

    static final String TAG = "TradicionalActivity";
    //para recibir instancias usamos esta variable
    String data;
    /**
     * dni and data are filled only by getIntentValues and only when the intent has a "dni" extra;
     * otherwise both stay null and fragments receive a null data string.
     */
    String dni;
    //recibe informe para fragment progreso
    int id_estado = -1;

    /**
     * ++++++++++++++++++++ Propiedadas de menú
     **/
    Toolbar toolbar;
    ActionBarDrawerToggle mDrawerToggle;
    DrawerLayout mDrawerLayout;

    /**
     * listHeader order sets the group positions, and listChild maps each header text to that
     * group's children; the click handler relies on both.
     */
    ExpandableListAdapter adapterList;
    ExpandableListView expandableListView;
    List<String> listHeader;
    HashMap<String, List<String>> listChild;

    /**
     * Shared preferences and editor reused by the click handler to store the "day" value (0 today,
     * 1 previous day).
     */
    SharedPreferences sPrefs;
    SharedPreferences.Editor editor;

    //ids para la opción 'Hoy' y 'Ayer'
    //0: hoy
    //1: ayer
    TextView day;

    ProgressDialog progressDialog;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tradicional);

        mContext = this;
        progressDialog = new ProgressDialog(mContext);

        /**
         * +++++++++++++++++++++ Configurando Toolbar y ActionBar;
         **/
        toolbar = findViewById(R.id.toolbar);

        mDrawerLayout = findViewById(R.id.traditional_layout);
        expandableListView = findViewById(R.id.navList);


        // showToolbar calls setSupportActionBar on the toolbar, which has to happen before
        // setupDrawer attaches the drawer toggle to the same toolbar.
        showToolbar(R.string.title_menu_toolbar, false);

        // Must run before the adapter is created, because it fills listHeader and listChild.
        prepareListMenu();


        // The header holds the "day" label, and the reference is kept so menu clicks can change
        // its text.
        View header = getLayoutInflater().inflate(R.layout.header_menu_traditional, null, false);
        day = header.findViewById(R.id.day);

        sPrefs = mContext.getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE);
        editor = sPrefs.edit();
        // Every creation of the activity resets the stored day to 0 (current day), whatever was
        // chosen earlier.
        editor.putInt("day", 0);
        editor.apply();

        // Added before setAdapter, because older Android versions only accept header views before
        // an adapter is set.
        expandableListView.addHeaderView(header);

        adapterList = new ExpandableListAdapter(this, listHeader, listChild);
        expandableListView.setAdapter(adapterList);

        // Positions follow the order built in prepareListMenu; for example group 1, child 2 is
        // "Rechazados" and leads to setFragment("13", 2).
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Stays false, so the click is never reported as consumed.
                Boolean result = false;

                if (groupPosition == 0) {
                    /**
                     * Opciones de menú Vertical
                     */
                    Log.d(TAG, "Menu Vertical");

                    if (childPosition == 0) {
                        Log.d(TAG, "  -- Vertical: Clientes");
                        setFragment("00");
                    }

                } else if (groupPosition == 1) {
                    /**
                     * Opciones de menú Horizontal
                     */

                    Log.d(TAG, "Menu Horizontal");
                    if (childPosition == 0) {
                        Log.d(TAG, "  -- Horizontal: Reparto");
                        // Codes 10, 12 and 13 open the same horizontal list; only the id_estado
                        // passed (0, 1 or 2) sets which group of clients it shows.
                        setFragment("10", 0);

                    } else if (childPosition == 1) {
                        Log.d(TAG, "  -- Horizontal: Entregados");
                        setFragment("12", 1);

                    } else if (childPosition == 2) {
                        Log.d(TAG, "  -- Horizontal: Rechazados");
                        setFragment("13", 2);

                    } else if (childPosition == 3) {
                        Log.d(TAG, "  -- Horizontal: Autoventa");
                        // Uses the one-argument setFragment, so id_estado keeps whatever value the
                        // last horizontal choice left in it.
                        setFragment("14");
                    }

                } else if (groupPosition == 2) {
                    /**
                     * Opciones de mapas
                     */
                    Log.d(TAG, "Menu Mapas");
                    if (childPosition == 0) {
                        Log.d(TAG, "  -- Mapas: Zona reparto");
                        setFragment("20");
                    }
                } else if (groupPosition == 3) {
                    /**
                     * Lista opciones
                     * @child 0  Día actual
                     * @child 1  Día anterior
                     * @child 2  Viajes
                     */
                    Log.d(TAG, "Opciones");
                    if (childPosition == 0) {
                        Log.d(TAG, "Positición 0 Hoy");
                        // Stores day 0, clears the label and reloads the start fragment; the empty
                        // code falls to the default branch of setFragment.
                        editor.putInt("day", 0);
                        editor.apply();
                        day.setText("");
                        setFragment("");

                    } else if (childPosition == 1) {
                        Log.d(TAG, "Positición 1 Ayer");
                        editor.putInt("day", 1);
                        editor.apply();
                        day.setText("Día anterior");
                        setFragment("");

                    } else if (childPosition == 2) {
                        Log.d(TAG, "Viajes");
                        // Changes the label and opens the trips activity but leaves the stored day
                        // value as it was.
                        day.setText("Viajes");
                        Intent i = new Intent(TradicionalActivity.this, ViajesAnexosActivity.class);
                        startActivity(i);
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    }
                }

                // Runs for every child click, including positions that match no branch.
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }

                return result;
            }
        });


        setupDrawer();
        // Must come before setFragment(""), or the start fragment would receive a null data
        // string.
        getIntentValues();
        setFragment("");

    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            Log.d(TAG, "presionado BACK");
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_navigation_no_search, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_logout:
                Log.i(TAG, "presionado boton de salida del sistema");

                // setCancelable(false) means only the yes and no buttons close the dialog; yes
                // calls logOut.
                AlertDialog.Builder builder = new AlertDialog.Builder(TradicionalActivity.this);
                builder.setMessage(R.string.logout_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                logOut();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                return true;

            case R.id.navigation_start:
                Log.i(TAG, "volviendo a la vista inicial");
                // Shows the start fragment again with the same data string.
                setFragment("");
                return true;

            default:
                // En caso de que ninguna de las anteriores se ejecute
                return super.onOptionsItemSelected(item);
        }
    }

    public void getIntentValues() {

        // Both extras are read only when "dni" is present; data can still be null if the intent
        // has "dni" without "data".
        if (getIntent().hasExtra("dni")) {
            dni = getIntent().getStringExtra("dni");
            data = getIntent().getStringExtra("data");
            Log.i(TAG, "getIntentValues on Traditional - DNI: " + dni);
        }
    }

    /**
     * Marks the session as logged out by storing "logeado" as "0" and blanking dni and data in the
     * login preferences, then opens the login screen.
     */
    public void logOut() {
        try {
            SharedPreferences.Editor editor =
                    getSharedPreferences(Config.SP_LOGIN_DATA, MODE_PRIVATE).edit();
            editor.putString("logeado", "0");
            editor.putString("dni", "");
            editor.putString("data", "");
            editor.apply();

            Toast.makeText(this, R.string.logout_success, Toast.LENGTH_SHORT).show();
            goLoginActivity();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void goLoginActivity() {
        Intent loginIntent = new Intent(mContext, LoginActivity.class);
        startActivity(loginIntent);

        // finishAffinity closes this activity and the activities below it in the task, so back
        // from the login screen does not return here.
        finishAffinity();
        finish();
    }

    /**
     * Función para extraer y mostrar el mensaje desde el idres
     *
     * @param titleId ID del recurso con el título
     * @param active  Muestra el botón de retroceso en el toolbar
     */
    public void showToolbar(int titleId, Boolean active) {
        try {
            // A missing resource id lands in the catch and leaves the toolbar unchanged.
            showToolbar(getResources().getString(titleId), active);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the title and makes the toolbar the action bar; upButton controls both the home-as-up
     * arrow and the home button.
     */
    public void showToolbar(String tittleToolbar, Boolean upButton) {
        try {
            toolbar.setTitle(tittleToolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(upButton);
            getSupportActionBar().setHomeButtonEnabled(upButton);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    private void setupDrawer() {
        // Links the drawer to the toolbar's navigation icon; the open and close overrides only
        // call super.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Updates the toolbar icon to match the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }


    /**
     * Header texts are map keys, so two equal headers would leave only the last child list in
     * listChild.
     */
    public void prepareListMenu() {
        listHeader = new ArrayList<>();
        listChild = new HashMap<>();

        this.listHeader.add("Vertical");
        this.listHeader.add("Horizontal");
        this.listHeader.add("Mapas");
        this.listHeader.add("Opciones");

        // Cargando items del grupo 1 'Vertical'
        List<String> vertical = new ArrayList<>();
        vertical.add("Clientes");

        // Cargando items del grupo 2 'Horizontal'
        List<String> horizontal = new ArrayList<>();
        horizontal.add("En Reparto");
        horizontal.add("Entregados");
        horizontal.add("Rechazados");
        horizontal.add("Autoventa");

        List<String> mapas = new ArrayList<>();
        mapas.add("Zona reparto");

        List<String> options = new ArrayList<>();
        options.add("Día actual");
        options.add("Día anterior");
        options.add("Viajes");


        this.listChild.put(this.listHeader.get(0), vertical);
        this.listChild.put(this.listHeader.get(1), horizontal);
        this.listChild.put(this.listHeader.get(2), mapas);
        this.listChild.put(this.listHeader.get(3), options);
    }

    /**
     * Stores id_estado before delegating, so the horizontal fragment built by the one-argument
     * version receives it.
     */
    public void setFragment(String fragment_code, int id_estado) {
        this.id_estado = id_estado;
        setFragment(fragment_code);
    }


    /**
     * Codes: "00" vertical clients, "10" to "13" horizontal clients with id_estado, "14"
     * self-sale, "20" delivery map, and any other code (including "") the start screen.
     */
    public void setFragment(String fragment_code) {
        Fragment myFragment = null;

        switch (fragment_code) {
            case "00":
                // Asignando fragment de datos verticales
                myFragment = FragmentTradicionalVerticalClientes.newInstance(this.data);
                break;

            case "10":
            case "11":
            case "12":
            case "13":
                // Asignando fragment de datos horizontales
                myFragment = FragmentTradicionalHorizontalClientes.newInstance(this.data, id_estado);
                break;

            case "14":
                // Asignando fragment de autoventa
                myFragment = FragmentTradicionalHorizontalAutoventa.newInstance(this.data);
                break;

            case "20":
                // Asignando fragment de mapas
                myFragment = FragmentTradicionalMapaReparto.newInstance(this.data);
                break;

            default:
                myFragment = FragmentTradicionalStart.newInstance(this.data);
                break;
        }

        if (myFragment != null) {
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();

            // replace removes the fragment currently in the container; nothing is added to the
            // back stack, so back leaves the activity instead of returning to the previous
            // fragment.
            fragmentTransaction.replace(R.id.fragment, myFragment);
            fragmentTransaction.commit();
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the vertical clients screen opens; on RESULT_CANCELED the activity
        // finishes; other result codes do nothing in the switch.
        if (requestCode == PETICION_CONFIG_UBICACION) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    setFragment("00");
                    // El usuario ha activado la configuración necesaria para recibir
                    // notificaciones acerca de la localización física del dispositivo.
                    Toast.makeText(this, "GPS Activado correctamente",
                            Toast.LENGTH_LONG).show();
                    break;
                case Activity.RESULT_CANCELED:
                    Log.i(LOGTAG,
                            "El usuario no ha realizado los cambios de configuración necesarios");
                    Toast.makeText(this, "Es necesario activar el GPS",
                            Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }

        // Every result is also offered to onScanResult, and only results it does not claim go to
        // super.
        if (!onScanResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The result of the QR scan that a route header of the vertical list starts; MixtoActivity
     * hands its results here too. Returns false for a result that is not the scanner's.
     */
    public static boolean onScanResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Runs on every result; IntentIntegrator returns null when the request code is not the
        // scanner's, which sends other results to the caller's super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // A null contents value means the user closed the scanner without reading a code.
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(activity.getApplicationContext(), "Escaneo cancelado", Toast.LENGTH_LONG).show();
            } else {
                SharedPreferences travelSesion = activity.getSharedPreferences("travelData", Context.MODE_PRIVATE);
                // Each value defaults to "0" when the "travelData" preferences lack the key.
                String id_ruta = travelSesion.getString("id_ruta", "0");
                String mode = travelSesion.getString("mode", "0");
                String cda = travelSesion.getString("cda", "0");
                String qr = result.getContents();

                validateQuickResponse(activity, id_ruta, mode, cda, qr);
            }
        }
        return result != null;
    }


    /**
     * Shows a progress dialog that cannot be cancelled and posts the scanned code with the route
     * values to the QR validation address on the shared queue from Network. An OK status, checked
     * case-insensitively, shows the server's msg; any other status logs and shows msg; unparsable
     * JSON shows a generic retry message. A network error only logs and closes the dialog, with no
     * toast.
     */
    public static void validateQuickResponse(final Context mContext, String id_ruta, String mode, String cda, String code_data) {

        Log.d(TAG, "id_ruta " + id_ruta);

        // The dialog cannot be cancelled, so each response path has to dismiss it, which every
        // branch below does.
        final ProgressDialog progressBarLogin = new ProgressDialog(mContext);
        progressBarLogin.setMessage("Validando QR");
        progressBarLogin.setCancelable(false);
        progressBarLogin.show();
        RequestQueue queue = Network.getRequestQueue(mContext);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Config.WS_VALIDATE_QR_ROUTE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject obj_result;

                        try {
                            obj_result = new JSONObject(response);
                            Log.d(TAG, "json data: " + obj_result);

                            // getString throws JSONException when "status" or "msg" is missing,
                            // which sends that case to the catch.
                            if (obj_result.getString("status").equalsIgnoreCase("OK")) {
                                Toast.makeText(mContext, obj_result.getString("msg"),
                                        Toast.LENGTH_LONG).show();

                                progressBarLogin.dismiss();

                            } else {

                                Log.e(TAG, "msg data error: " + obj_result.getString("msg"));
                                progressBarLogin.dismiss();
                                Toast.makeText(mContext, obj_result.getString("msg"),
                                        Toast.LENGTH_LONG).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBarLogin.dismiss();
                            Toast.makeText(mContext, "Hubo un error de comunicación con el servidor, intenta nuevamente.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null error message into the text "null" for the log.
                Log.d("Error.Response", String.valueOf(error.getMessage()));
                progressBarLogin.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                // String.valueOf sends a null argument as the text "null" instead of failing.
                params.put("code_data", String.valueOf(code_data));
                params.put("id_ruta", String.valueOf(id_ruta));
                params.put("cda", String.valueOf(cda));
                params.put("mode", String.valueOf(mode));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                return headers;
            }
        };

        // Queues the request and returns at once; Volley runs the listeners later on the main
        // thread.
        queue.add(stringRequest);
    }
}
