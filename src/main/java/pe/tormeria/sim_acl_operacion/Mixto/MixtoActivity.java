/*
 * Hosts a navigation drawer whose expandable list swaps fragments in one container. Every fragment
 * is built from the "data" JSON string that the login screen passes along. prepareListMenu fills
 * the group titles and child lists before the adapter is made. The child click handler turns group
 * and child positions into setFragment type names, or into a separate activity for the last group.
 * setFragment picks a fragment factory by type name and replaces the container, using the back
 * stack once a fragment is shown. The options menu either returns to the start fragment or, after
 * confirmation, clears the stored login and goes back to LoginActivity.
 */
package pe.tormeria.sim_acl_operacion.Mixto;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pe.tormeria.sim_acl_operacion.Helpers.Adapters.ExpandableListAdapter;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Login.LoginActivity;
import pe.tormeria.sim_acl_operacion.Mixto.Moderno.ViajeModernoMixtoFragment;
import pe.tormeria.sim_acl_operacion.Mixto.Tradicional.HorizontalTradicionalFragment;
import pe.tormeria.sim_acl_operacion.R;
import pe.tormeria.sim_acl_operacion.Tradicional.FragmentTradicionalStart;
import pe.tormeria.sim_acl_operacion.Tradicional.TradicionalActivity;
import pe.tormeria.sim_acl_operacion.Tradicional.Mapas.FragmentTradicionalMapaReparto;
import pe.tormeria.sim_acl_operacion.Tradicional.Vertical.FragmentTradicionalVerticalClientes;
import pe.tormeria.sim_acl_operacion.ViajesAnexos.ViajesAnexosActivity;

public class MixtoActivity extends AppCompatActivity{
    final String TAG = "MixtoActivity";

    Toolbar toolbar;
    Context mContext;
    List<String> listHeader;
    HashMap<String, List<String>> listChild;
    TextView day;
    ExpandableListAdapter adapterList;
    ExpandableListView expandableListView ;
    ProgressDialog progressBarLogin, progressDialog;
    /**
     * Both are read from the intent by getIntentValues and stay null when it has no "dni" extra.
     * data is the string every fragment factory receives.
     */
    String dni, data;

    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;

    SharedPreferences.Editor editor;
    SharedPreferences sPrefs;

    /**
     * Stays -1 until setFragment(type, id_estado) stores a value.
     */
    int id_estado = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mixto);

        mContext = this;
        progressDialog = new ProgressDialog(mContext);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.mixto_layout);
        expandableListView = (ExpandableListView) findViewById(R.id.navList);

        showToolbar( R.string.title_menu_toolbar, false );
        prepareListMenu();

        // The header is added before setAdapter, which older ListView versions require. The
        // positions passed to the click listener count only adapter items, so the header does not
        // shift them.
        View viewHeader = getLayoutInflater().inflate(R.layout.header_menu_mixto, null, false );
        expandableListView.addHeaderView( viewHeader );

        adapterList = new ExpandableListAdapter(this, listHeader, listChild);
        expandableListView.setAdapter(adapterList);

        //setting the list view with the customized list

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Positions follow the order in prepareListMenu: group 0 child 0 is "Viaje"; group
                // 1 has "Vertical" at 0 and "Horizontal" at 1; group 2 child 0 is "Mapa"; group 3
                // child 0 opens ViajesAnexosActivity. Reordering those lists changes what each tap
                // opens.
                if( groupPosition == 0 ) {

                    if( childPosition == 0 ) {
                        setFragment("Viaje");
                    }

                } else if ( groupPosition == 1 ){

                    if( childPosition==0 ) {
                        setFragment("Vertical");
                    } else if( childPosition == 1) {
                        setFragment("Horizontal");
                    }
                } else if ( groupPosition == 2 ) {

                    if( childPosition==0 ) {
                        setFragment("Mapa");
                    }
                } else if ( groupPosition == 3 ) {

                    if( childPosition == 0 ) {

                        // Started with no extras and stacked above this activity, so back returns
                        // here.
                        Intent intent = new Intent( MixtoActivity.this, ViajesAnexosActivity.class );
                        MixtoActivity.this.startActivity(intent);
                        MixtoActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    }
                }
                // The drawer closes after every child tap, including positions that map to no
                // action.
                if( mDrawerLayout.isDrawerOpen(Gravity.START) ) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });

        //Menu Options
        setupDrawer();

        //get Bundle values
        getIntentValues();
        // An empty type falls to the default branch and shows the start fragment. This runs after
        // getIntentValues so the fragment receives data, which stays null when the intent has no
        // "dni" extra. A recreated activity keeps the fragments that it restored.
        if (savedInstanceState == null) {
            setFragment("");
        }
    }

    /**
     * The toggle links the drawer to the toolbar's navigation button. It relies on showToolbar
     * having set the toolbar as the action bar earlier in onCreate. syncState draws the indicator
     * to match the drawer's current state. The two overridden callbacks only call super.
     */
    private void setupDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(
                this,mDrawerLayout,toolbar,R.string.drawer_open,R.string.drawer_close
        ) {
            //called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            //called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        //Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /**
     * data is read only when "dni" is present, and it can still be null if the "data" extra is
     * missing.
     */
    public void getIntentValues() {
        if( getIntent().hasExtra( "dni" ) ) {
            dni = getIntent().getStringExtra( "dni" );
            data= getIntent().getStringExtra( "data" );
            Log.i(TAG, "getIntentValues on Traditional - DNI: " + dni );
        }
    }

    /**
     * listChild is keyed by group title, so two equal titles would share one child list in the
     * HashMap.
     */
    public void prepareListMenu() {

        listHeader = new ArrayList<>();
        listChild = new HashMap<>();

        listHeader.add("Moderno");
        listHeader.add("Tradicional");
        listHeader.add("Zona Reparto");
        listHeader.add("Opciones");

        List<String> headerModerno = new ArrayList<>();
        headerModerno.add("Viajes");

        List<String> headerTradicional = new ArrayList<>();
        headerTradicional.add("Vertical");
        headerTradicional.add("Horizontal");

        List<String> headerZonaReparto = new ArrayList<>();
        headerZonaReparto.add("Mapa");

        List<String> headerOpciones = new ArrayList<>();
        headerOpciones.add("Viajes");

        listChild.put( listHeader.get(0), headerModerno );
        listChild.put( listHeader.get(1), headerTradicional );
        listChild.put( listHeader.get(2), headerZonaReparto );
        listChild.put( listHeader.get(3), headerOpciones );
    }

    /**
     * An unknown resource id is caught and printed, and the toolbar is left untouched.
     */
    public void showToolbar( int title, Boolean upButton ) {
        try {
            showToolbar( getResources().getString(title), upButton );
        } catch ( Resources.NotFoundException e ) {
            e.printStackTrace();
        }
    }

    /**
     * setSupportActionBar has to run before getSupportActionBar returns the bar. If the toolbar
     * view is missing, the NullPointerException is caught and printed. onCreate passes false, so
     * no up arrow competes with the drawer toggle.
     */
    public void showToolbar( String title, Boolean upButton ) {
        try {
            toolbar.setTitle( title );
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled( upButton );
            getSupportActionBar().setHomeButtonEnabled( upButton );
        } catch ( NullPointerException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the three keys that LoginActivity writes: "logeado" becomes "0", and "dni" and
     * "data" become "". The next login screen therefore starts with an empty field.
     */
    public void logOut() {
        try {
            SharedPreferences sP = getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sP.edit();
            edit.putString("logeado", "0");
            edit.putString("dni", "");
            edit.putString("data", "");
            edit.apply();
            Toast.makeText(this, R.string.logout_success, Toast.LENGTH_SHORT).show();
            goLoginActivity();
        } catch ( NullPointerException e ) {
            e.printStackTrace();
        }
    }

    /**
     * finishAffinity closes this activity and those below it, so back from the login screen cannot
     * return here.
     */
    public void goLoginActivity() {
        final Intent mainIntent = new Intent( mContext, LoginActivity.class );
        MixtoActivity.this.startActivity(mainIntent);
        MixtoActivity.this.finishAffinity();
        MixtoActivity.this.finish();
    }

    public void setFragment(String type, int id_estado ) {
        this.id_estado = id_estado;
        setFragment( type );
    }

    /**
     * Type names come from the drawer handler and the menu. Any other string, including "", gives
     * the start fragment. Each call builds a new instance from data; for example, "Vertical" calls
     * FragmentTradicionalVerticalClientes.newInstance(data).
     */
    public void setFragment(String type) {
        Log.d(TAG,"setFragment: " + type);
        Fragment frg = null;

        switch ( type ) {
            case "Viaje":
                frg = ViajeModernoMixtoFragment.newInstance( data );
                break;
            case "Vertical":
                frg = FragmentTradicionalVerticalClientes.newInstance( data );
                break;
            case "Horizontal":
                frg =  HorizontalTradicionalFragment.newInstance( data );
                break;
            case "Mapa":
                frg = FragmentTradicionalMapaReparto.newInstance( data );
                break;
            default:
                frg = FragmentTradicionalStart.newInstance( data );
                break;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace (R.id.fragment, frg);
        // Every swap after the first goes on the back stack, so back steps through earlier
        // fragments before leaving the activity from the first one.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment) != null) {
            transaction.addToBackStack(null);
        }
        // commit schedules the transaction to run later on the main thread rather than before this
        // method returns.
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The QR scan of a route header in the vertical list is validated as in TradicionalActivity.
        if (!TradicionalActivity.onScanResult(this, requestCode, resultCode, data)) {
            // Reached only when onScanResult did not handle this request code.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // An open drawer takes the first back press. After that, back pops the fragment back
        // stack, then leaves the activity.
        if( mDrawerLayout.isDrawerOpen(GravityCompat.START) ) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            Log.d(TAG,"presionado BACK");
            super.onBackPressed();
        }
    }

    // ------------------------------------------------------//
    //             Override Methods for Menu Actions         //
    //-------------------------------------------------------//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // This menu supplies the navigation_start and navigation_logout items handled below.
        inflater.inflate(R.menu.menu_navigation_no_search, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_start:
                Log.i(TAG, "volviendo a la vista inicial");
                // Because a fragment is already shown, this replacement goes on the back stack
                // like a drawer choice.
                setFragment("");
                return true;

            case R.id.navigation_logout:
                Log.i(TAG, "presionado boton de salida del sistema");
                AlertDialog.Builder alBuilder =new AlertDialog.Builder(this);
                // Not cancellable, so the dialog closes only through its buttons: "si" logs out
                // and "no" just cancels.
                alBuilder.setMessage(R.string.logout_msg).setCancelable(false).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logOut();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert =  alBuilder.create();
                alert.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
