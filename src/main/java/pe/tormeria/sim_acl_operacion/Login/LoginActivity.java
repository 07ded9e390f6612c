/*
 * Takes a DNI, checks only its length, then posts it as JSON to the login web service through the
 * queue that Network provides. When the reply has status "OK", its "data" object is stored in
 * shared preferences together with the DNI and a logged-in flag. The "tipo_carga" field of that
 * object then picks which of three activities opens. The button press disables the form, and a
 * progress dialog stays up while the request runs. Each failure goes through loginFails, which
 * enables the form again, closes the dialog and shows a toast.
 */
package pe.tormeria.sim_acl_operacion.Login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.Network;
import pe.tormeria.sim_acl_operacion.Mixto.MixtoActivity;
import pe.tormeria.sim_acl_operacion.Moderno.ModernoActivity;
import pe.tormeria.sim_acl_operacion.R;
import pe.tormeria.sim_acl_operacion.Tradicional.TradicionalActivity;

public class LoginActivity extends AppCompatActivity {

    final String TAG = "LoginActivity";
    private final static int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 4;

    Context mContext;
    private AppCompatButton button_login;
    private EditText input_dni;
    /**
     * Modal spinner shown by logInUser; only hideProgress closes it, from loginFails or
     * loginSuccess.
     */
    private ProgressDialog progressBarLogin;

    //Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = this;
        input_dni = findViewById(R.id.dni);
        button_login = findViewById(R.id.loginButton);
        progressBarLogin = new ProgressDialog(this);
        progressBarLogin.setIndeterminate(true);
        // Not cancellable, so back cannot close the dialog while a request is still pending.
        progressBarLogin.setCancelable(false);
        progressBarLogin.setMessage("Verificando...");

        //show saved dni if any.
        getSavedDNI();
        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

    }

    /**
     * Disabling first stops repeated taps from sending a second request. The form comes back only
     * through loginFails; on success the screen is left instead. Only the length is checked, not
     * whether the characters are digits: "1234567" is rejected, while "12345678" and "123456789"
     * are sent.
     */
    public void login() {

        disable(); // form is enabled again by loginFails()
        String dni = input_dni.getText().toString();

        if (dni.isEmpty()) {
            loginFails("Debe ingresar su DNI");
        } else if (dni.length() > 9 || dni.length() < 8) {// 8 digits for DNI, 9 for PTP
            loginFails("El DNI debe contener 8 digitos o 9 para PTP");
        } else {
            // Clears any error icon left on the field before the request goes out.
            input_dni.setError(null);
            logInUser(dni);
        }
    }


    /**
     * Fills the field with the DNI saved by the last successful login. The default "" leaves it
     * empty, as does the "" that MixtoActivity.logOut writes.
     */
    public void getSavedDNI() {
        SharedPreferences sp = getSharedPreferences( Config.SP_LOGIN_DATA, Context.MODE_PRIVATE );
        String dni = sp.getString("dni","") ;
        input_dni.setText(dni);
    }

    //Control Methods
    public void enable() {
        input_dni.setEnabled(true);
        button_login.setEnabled(true);
    }

    public void disable() {
        input_dni.setEnabled(false);
        button_login.setEnabled(false);
    }

    public void showProgress() {
        progressBarLogin.show();
    }

    public void hideProgress() {
        progressBarLogin.dismiss();
    }

    //Render messages
    public void loginFails(String msg) {
        enable();
        hideProgress();
        loginError(msg);
    }

    public void loginError(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * response is only the inner "data" object, not the whole reply. It is passed on unchanged as
     * the "data" extra of the next activity.
     */
    public void loginSuccess(String dni, JSONObject response) {

        hideProgress();
        Log.d("LoginActivity",  "loginSuccess: " + dni );
        Log.d("LoginActivity",  "json: " + response.toString());
        Class classReceived = null;

        try {
            // Any value other than "moderno" or "tradicional" (case ignored) opens MixtoActivity.
            // If "tipo_carga" is missing, no activity is started and the form is enabled again.
            if( response.getString("tipo_carga").equalsIgnoreCase("moderno") ) {
                classReceived = ModernoActivity.class;
            } else if( response.getString("tipo_carga").equalsIgnoreCase("tradicional") ){
                classReceived = TradicionalActivity.class;
            } else {
                classReceived = MixtoActivity.class;
            }
            goStartActivity( classReceived, dni, response);
        } catch (JSONException e) {
            e.printStackTrace();
            loginFails( "Hubo un error de comunicación con el servidor, intenta nuevamente." );
        }
    }

    /**
     * Posts {"dni": dni}. A reply with status "OK" in any case is stored and routed. Any other
     * status shows the server's "msg". A missing "status", "msg" or "data" raises JSONException
     * and shows the generic message. Network and HTTP failures reach the error listener instead.
     */
    public void logInUser( String dni ) {

        showProgress();
        HashMap<String, String> params = new HashMap<>();
        params.put("dni",dni);
        Log.d("LoginActivity",   "URL LOGIN:"+ Config.WS_LOGIN );

        RequestQueue MyRequestQueue =Network.getRequestQueue(mContext);
        JsonObjectRequest jsonOblig=new JsonObjectRequest(
                Request.Method.POST,
                Config.WS_LOGIN,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try
                        {
                            Log.i(TAG, response.toString());
                            String status = response.getString("status");

                            if( status.equalsIgnoreCase("OK") ) {
                                // saving local user data,.
                                SharedPreferences sP = mContext.getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = sP.edit();
                                edit.putString("logeado","1");
                                edit.putString("dni",dni);
                                // Saved as a JSON string; MixtoActivity.logOut overwrites it with
                                // "".
                                edit.putString("data",response.getJSONObject("data").toString());
                                // apply writes to disk in the background, but the new values are
                                // visible at once to later reads in this process.
                                edit.apply();
                                loginSuccess(dni, response.getJSONObject("data") );
                            } else {
                                loginFails( response.getString("msg") );
                            }
                        }
                        catch ( JSONException e)
                        {
                            e.printStackTrace();
                            loginFails( "Hubo un error de comunicación con el servidor, intenta nuevamente." );
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Error.Response", String.valueOf(error.getMessage()));
                        loginFails( "ERROR del servidor, contactar el administrador" );
                    }
                }
        ) {
            @Override
            @SuppressWarnings("unchecked")
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("X-Requested-With","XMLHttpRequest");
                return headers;
            }


            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Adding to the queue returns at once; the result arrives later through one of the two
        // listeners above.
        MyRequestQueue.add(jsonOblig);
    }

    /**
     * The extras match the "dni" and "data" keys that MixtoActivity.getIntentValues reads.
     * finishAffinity also closes any activities below this one in the task, so back from the new
     * screen does not return to the login form.
     */
    public void goStartActivity( Class startActivity, String dni, JSONObject response) {
        final Intent mainIntent = new Intent( mContext, startActivity );
        mainIntent.putExtra("dni", dni);
        mainIntent.putExtra("data", response.toString() );
        LoginActivity.this.startActivity(mainIntent);
        LoginActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        LoginActivity.this.finishAffinity();
        LoginActivity.this.finish();
    }
}
