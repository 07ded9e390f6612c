/*
 * Shows a form screen for one destination record and hands its work to a DestinyForm bound to this
 * activity's root view and the Config.WS_DESTINY_MODERNO service. onCreate reads the record from
 * the "data" intent extra, starts the GPS permission check and fills the form. Permission requests
 * and results pass between the form and the activity. When the form reports a sent update, the
 * "tipo_carga" value decides whether to simply close or to restart at ModernoActivity.
 */
package pe.tormeria.sim_acl_operacion.Moderno;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.Helpers.DestinyForm;
import pe.tormeria.sim_acl_operacion.Helpers.SP;
import pe.tormeria.sim_acl_operacion.R;

public class ModernoFormActivity extends AppCompatActivity {
    Context mContext;
    final String TAG = "ModernoFormActivity";
    Toolbar toolbar;
    DestinyForm form;

    DestinyDetailsExtract details;
    JSONObject data;
    String dataInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moderno_form);
        mContext = this;
        toolbar = findViewById(R.id.toolbar);
        // The anonymous subclass gives the form two hooks: asking for permissions through this
        // activity, and reporting a sent update.
        form = new DestinyForm(mContext, findViewById(android.R.id.content), Config.WS_DESTINY_MODERNO) {
            @Override
            protected void requestLocationPermission(String[] permissions, int requestCode) {
                ActivityCompat.requestPermissions(ModernoFormActivity.this, permissions, requestCode);
            }

            @Override
            protected void onUpdateSent() {
                // Reads the dni saved under Config.SP_LOGIN_DATA, with "" if none is stored.
                String dni = SP.getStringData(mContext,Config.SP_LOGIN_DATA,"dni","");
                goModernoActivity(dni);
            }
        };

        showToolbar(R.string.title_menu_toolbar, true);

        // This must run before fillFormData, since it is what sets data; with no extra or bad
        // JSON, data and details stay null.
        getIntentValues();
        form.checkPermissionAndGetGPS();

        form.fillFormData(data);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled by showToolbar, closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  @NonNull String[] permissions, @NonNull int[] grantResults){

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to the form so it can go on with its GPS step.
        form.onRequestPermissionsResult(requestCode, grantResults);
    }

    public void getIntentValues(){
        if(getIntent().hasExtra("data")) {
            try {
                data = new JSONObject(getIntent().getStringExtra("data"));
                dataInstance = getIntent().getStringExtra("data");
                details = new DestinyDetailsExtract(data);
                Log.i(TAG,"getIntentValues - data: "+ data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Resolves the string resource and delegates; a missing resource is only logged and leaves the
     * toolbar unset.
     */
    public void showToolbar(int tittleId, Boolean home) {
        try {
            String title = getResources().getString(tittleId);
            showToolbar(title, home);
        }catch(Resources.NotFoundException e){
            e.printStackTrace();
        }
    }

    public void showToolbar(String title, Boolean home){
        try {
            toolbar.setTitle(title);
            // setSupportActionBar must come before the getSupportActionBar calls, or they return
            // no action bar.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(home);
            getSupportActionBar().setHomeButtonEnabled(home);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    public void goModernoActivity(String dni){


        String tipo_carga = details.getString("tipo_carga");
        // For "mixto" the form just closes, returning to the previous screen in the task.
        if(tipo_carga.equals("mixto")){
            finish();
        }else {
            Intent i = new Intent(mContext, ModernoActivity.class);
            i.putExtra("dni", dni);
            startActivity(i);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            // finishAffinity closes the activities below this one in the task, so Back from
            // ModernoActivity does not return here.
            finishAffinity();
            finish();
        }
    }

}
