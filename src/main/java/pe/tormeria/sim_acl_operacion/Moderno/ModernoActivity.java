/*
 * Hosts the moderno destinations list under a toolbar, with a menu to reload it or log out.
 * showList reads the saved login JSON from preferences and swaps a new ViajeModernoMixtoFragment
 * into the fragment container. onCreate and the start menu item both call it. Logging out, after a
 * confirmation dialog, clears the stored session and restarts at LoginActivity.
 */
package pe.tormeria.sim_acl_operacion.Moderno;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.SP;
import pe.tormeria.sim_acl_operacion.Login.LoginActivity;
import pe.tormeria.sim_acl_operacion.Mixto.Moderno.ViajeModernoMixtoFragment;
import pe.tormeria.sim_acl_operacion.R;

/**
 * Home of the moderno load type: the destination list, built from the saved login data since
 * ModernoFormActivity reopens this screen with only the dni.
 */
public class ModernoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout set here holds both R.id.toolbar and the R.id.fragment container, so it must
        // come before the toolbar setup and showList.
        setContentView(R.layout.content_toolbar_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_menu_toolbar);
        setSupportActionBar(toolbar);
        showList();
    }

    public void showList() {
        // If nothing is saved, the fragment receives an empty string, not null.
        String data = SP.getStringData(this, Config.SP_LOGIN_DATA, "data", "");
        // replace instead of add, so repeated calls from the start item leave exactly one list
        // fragment, and its onResume loads fresh data.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, ViajeModernoMixtoFragment.newInstance(data))
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_navigation_no_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Rebuilding the fragment makes it reload the destinations from the server.
            case R.id.navigation_start:
                showList();
                return true;

            case R.id.navigation_logout:
                // The dialog is not cancelable, so only Sí or No closes it.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.logout_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                logOut();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void logOut() {
        // Marks the session as logged out and clears the stored dni and login JSON, so no screen
        // can rebuild the list from old data.
        SP.putStringData(this, Config.SP_LOGIN_DATA, "logeado", "0");
        SP.putStringData(this, Config.SP_LOGIN_DATA, "dni", "");
        SP.putStringData(this, Config.SP_LOGIN_DATA, "data", "");
        Toast.makeText(this, R.string.logout_success, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, LoginActivity.class));
        // Runs after startActivity and closes every activity of this task below it, so Back from
        // the login screen does not return to this screen.
        finishAffinity();
    }
}
