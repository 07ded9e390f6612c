/*
 * Tests the moderno driver's flow: the login opens ModernoActivity's destination list, tapping a
 * row starts ModernoFormActivity, and a confirmed state change is posted to the stub with the last
 * known coordinates. The static helpers destinations, openForm, location and send are also used by
 * MixtoTest. Other tests check the form's refusals, a destination that is already final and shows
 * read-only, the location permission request, and logout clearing the saved DNI.
 */
package pe.tormeria.sim_acl_operacion.Moderno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pe.tormeria.sim_acl_operacion.AppTestCase;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Login.LoginActivity;
import pe.tormeria.sim_acl_operacion.R;

public class ModernoTest extends AppTestCase {

    /** The destination list of a home, once it shows its rows. */
    public static ListView destinations(Activity home, int rows) {
        ListView list = home.findViewById(R.id.list_moderno);
        // The adapter is null until the service answers, so both the adapter and its count are
        // awaited.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** Taps a destination and opens the form that the tap asks for. */
    public static ModernoFormActivity openForm(Activity home, ListView list, int position) {
        // The dummy view only fills the click's view argument; the list's item click listener does
        // the work.
        list.performItemClick(new View(home), position, 0);
        // Under Robolectric the tap only records the intent, so the form is built from it here,
        // which keeps its extras.
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals(ModernoFormActivity.class.getName(), form.getComponent().getClassName());
        return Robolectric.buildActivity(ModernoFormActivity.class, form).setup().get();
    }

    public static void location(boolean on, Double latitude, Double longitude) {
        // Grants fine location, turns the GPS and network providers on or off together, and sets a
        // GPS last known fix only when a latitude is given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        // When a latitude is given the longitude must not be null, since it is unboxed for
        // setLongitude.
        if (latitude != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
    }

    /** Picks a state, sends and confirms. */
    public static void send(ModernoFormActivity form, int state) {
        ((Spinner) form.findViewById(R.id.spinnerEstados)).setSelection(state);
        // Idles so the spinner's selection listener runs before send is clicked.
        shadowOf(form.getMainLooper()).idle();
        form.findViewById(R.id.btn_enviar).performClick();
        // Every send is first confirmed in this dialog, so the post happens only after the
        // positive button.
        assertEquals("La actualizacion a enviar no podra ser revertida", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aModernoDriverLogsInToTheDestinationList() {
        ModernoActivity home = login(DNI_MODERNO, ModernoActivity.class);
        ListView list = destinations(home, 2);
        // Each item reads as the name, then the code, time window and state separated by bars; the
        // second destination is already final.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Supermercado Plaza\nC004 | 07:00 - 09:00 | Pendiente"));
        assertTrue(list.getAdapter().getItem(1).toString().endsWith("Resultado final"));
    }

    @Test
    public void anUpdateIsPostedWithTheLastKnownCoordinatesAndShowsInTheList() throws Exception {
        location(true, -12.1, -77.1);
        ModernoActivity home = login(DNI_MODERNO, ModernoActivity.class);
        ModernoFormActivity form = openForm(home, destinations(home, 2), 0);
        assertEquals("Supermercado Plaza", ((android.widget.TextView) form.findViewById(R.id.text_cliente_descripcion)).getText().toString());
        assertEquals("Pendiente", ((Spinner) form.findViewById(R.id.spinnerEstados)).getSelectedItem());

        // Spinner position 4 is posted as id_estado 6, so positions and state ids differ.
        send(form, 4);
        // From the moderno home a sent form starts ModernoActivity again with the dni extra.
        Intent back = waitForStartedActivity(form);
        assertEquals(ModernoActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(DNI_MODERNO, back.getStringExtra("dni"));
        JSONObject sent = stub.destino(4);
        assertEquals(6, sent.getInt("id_estado"));
        // The coordinates reach the stub as strings taken from the last known fix.
        assertEquals("-12.1", sent.getString("mobile_latitud"));
        assertEquals("-77.1", sent.getString("mobile_longitud"));

        // A home rebuilt from that intent loads the list again and shows the new state in row 0.
        ModernoActivity again = Robolectric.buildActivity(ModernoActivity.class, back).setup().get();
        assertTrue(destinations(again, 2).getAdapter().getItem(0).toString().endsWith("Resultado final"));
    }

    @Test
    public void theFormRefusesWhatItCannotSendAndLocksAFinalDestination() throws Exception {
        location(true, null, null);
        ModernoActivity home = login(DNI_MODERNO, ModernoActivity.class);
        ListView list = destinations(home, 2);
        ModernoFormActivity form = openForm(home, list, 0);

        // Sending without changing the state is refused with the no-state-change alert.
        form.findViewById(R.id.btn_enviar).performClick();
        assertEquals(form.getString(R.string.alert_nostatechange), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        ((Spinner) form.findViewById(R.id.spinnerEstados)).setSelection(4);
        shadowOf(form.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.input_notacredito)).setText("2");
        form.findViewById(R.id.btn_enviar).performClick();
        // A credit-note quantity without its motive is refused, and the stub's record still holds
        // state 0, so nothing was posted.
        assertEquals(form.getString(R.string.alert_nomotivonotacredito), dialogMessage());
        assertEquals(0, stub.destino(4).getInt("id_estado"));

        // A final destination opens read-only: no send button, a disabled spinner, and the saved
        // rejection quantity and motive.
        ModernoFormActivity locked = openForm(home, list, 1);
        assertEquals(View.GONE, locked.findViewById(R.id.btn_enviar).getVisibility());
        assertFalse(locked.findViewById(R.id.spinnerEstados).isEnabled());
        assertEquals("2.0", ((EditText) locked.findViewById(R.id.input_rechazos)).getText().toString());
        assertEquals("Producto dañado", ((Spinner) locked.findViewById(R.id.spinnerRechazos)).getSelectedItem());
    }

    @Test
    public void theFormAsksForTheLocationPermissionAndThenForLocation() {
        ModernoActivity home = login(DNI_MODERNO, ModernoActivity.class);
        ModernoFormActivity form = openForm(home, destinations(home, 2), 0);
        // This test never grants location, so opening the form requests ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);

        location(false, null, null);
        // The grant is fed back with the form's own request code while both providers are off, so
        // the form asks for location to be turned on.
        form.onRequestPermissionsResult(shadowOf(form).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(form.getString(R.string.ubicacion_msg), dialogMessage());
    }

    @Test
    public void logoutFromTheModernoHome() {
        ModernoActivity home = login(DNI_MODERNO, ModernoActivity.class);
        shadowOf(home).clickMenuItem(R.id.navigation_logout);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The default "x" tells a missing key apart from a cleared one; logout leaves the dni
        // stored as an empty string.
        assertEquals("", home.getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE).getString("dni", "x"));
    }
}
