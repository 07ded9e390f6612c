package pe.tormeria.sim_acl_operacion.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import pe.tormeria.sim_acl_operacion.R;

/**
 * Location checks shared by the screens that send the device's coordinates, and the app's request
 * queue.
 */
public class Network {

    /**
     * The request code that TradicionalActivity.onActivityResult handles as
     * PETICION_CONFIG_UBICACION.
     */
    public static final int PETICION_CONFIG_UBICACION = 201;

    private static RequestQueue requestQueue;

    /**
     * The one queue every request of the app goes through: its dispatcher threads start once, on
     * the application context, instead of with every request.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks to turn location on and opens the location settings; from an Activity they are opened
     * for result, so the activity learns whether it was turned on.
     */
    public static void showAlert(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.ubicacion_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.configurar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        if (context instanceof Activity) {
                            ((Activity) context).startActivityForResult(intent, PETICION_CONFIG_UBICACION);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }
}
