/*
 * Exercises the tradicional home through Robolectric against the local web service. It covers the
 * start screen, switching the day and logging out, the vertical client list with its filter and
 * map buttons, the CDA check-out and check-in by QR scan, and the client state form with its
 * location checks. Each test logs in through home, and verticalList then opens the client list and
 * waits for its rows. Robolectric only records started activities, so scanner and settings results
 * are handed back with receiveResult. Fragment changes run only once the main looper is idled.
 */
package pe.tormeria.sim_acl_operacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Login.LoginActivity;
import pe.tormeria.sim_acl_operacion.Tradicional.FragmentTradicionalStart;
import pe.tormeria.sim_acl_operacion.Tradicional.TradicionalActivity;
import pe.tormeria.sim_acl_operacion.Tradicional.Vertical.FragmentTradicionalVerticalClientes;
import pe.tormeria.sim_acl_operacion.Tradicional.Vertical.FragmentTradicionalVerticalForm;
import pe.tormeria.sim_acl_operacion.Tradicional.Vertical.ScannerActivity;

public class TradicionalTest extends AppTestCase {

    private TradicionalActivity home() {
        return login(DNI_TRADICIONAL, TradicionalActivity.class);
    }

    /** Vertical > Clientes: a route header and its three clients. */
    private RecyclerView verticalList(Activity home) {
        drawer(home, 0, 0);
        return waitForRows(home, R.id.container_layout_list_vertical, 4);
    }

    private void allowLocation(boolean on) {
        // Grants fine location and turns both the GPS and the network provider on or off, so
        // tapping a client either opens the form directly or first asks for the location settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void homeShowsTheDriverChangesTheDayAndLogsOut() {
        TradicionalActivity home = home();
        shownFragment(home, FragmentTradicionalStart.class);
        // The driver's name is shown with a leading space.
        assertEquals(" Juan Quispe Mamani", text(home.findViewById(R.id.fragment), R.id.txt_chofer_name));

        // This options item moves to the previous day: the stored day becomes 1 and the drawer
        // label changes with it.
        drawer(home, 3, 1);
        assertEquals(1, home.getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE).getInt("day", 0));
        assertEquals("Día anterior", text(home.findViewById(R.id.navList), R.id.day));

        drawer(home, 0, 0);
        shownFragment(home, FragmentTradicionalVerticalClientes.class);
        // Idling the main looper lets the fragment transaction started by the menu item run before
        // the check.
        shadowOf(home).clickMenuItem(R.id.navigation_start);
        shadowOf(home.getMainLooper()).idle();
        shownFragment(home, FragmentTradicionalStart.class);

        shadowOf(home).clickMenuItem(R.id.navigation_logout);
        assertEquals(home.getString(R.string.logout_msg), dialogMessage());
        // Accepting the logout opens the login screen and stores logeado as "0".
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", home.getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE).getString("logeado", ""));
    }

    @Test
    public void verticalListShowsRoutesAndClientsAndFiltersThem() throws Exception {
        // Destination 2 is changed in the stub before login, so the list built afterwards shows
        // Completo in row 2.
        stub.destino(2).put("comercial_cobranza", "completo");
        TradicionalActivity home = home();
        RecyclerView list = verticalList(home);
        assertEquals("V-101", text(row(list, 0), R.id.titleViaje));
        View rosita = row(list, 1);
        assertEquals("Bodega Rosita", text(rosita, R.id.text_cliente));
        // Client id, then the entry and exit windows taken from the destination's ventana_ingreso
        // and ventana_salida.
        assertEquals("ID: C001 | V.I: 08:00 | V.S: 10:00", text(rosita, R.id.text_datos));
        // The part after the bar is the destination's comercial_cobranza, which row 2 shows as
        // Completo after the change above.
        assertEquals("Sin Confirmar | Parcial", text(rosita, R.id.text_cobranza));
        // The destination's state appears only as the data button's tooltip.
        assertEquals("Pendiente", rosita.findViewById(R.id.dataButton).getTooltipText());
        assertEquals("- | Completo", text(row(list, 2), R.id.text_cobranza));

        rosita.findViewById(R.id.wazeButton).performClick();
        Intent map = shadowOf(home).getNextStartedActivity();
        // The map button opens the client's coordinates as a geo URI; the client in row 3 has none
        // and gets a dialog instead.
        assertEquals("geo:0,0?q=-12.0464,-77.0428", map.getDataString());

        row(list, 3).findViewById(R.id.wazeButton).performClick();
        assertEquals(home.getString(R.string.no_latitud_longitud), dialogMessage());

        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // The filter acts on the query text without a submit; lower-case c002 still leaves a
        // single row, and the route header drops out with the other clients.
        search.setQuery("c002", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Minimarket San Juan", text(row(list, 0), R.id.text_cliente));
    }

    @Test
    public void aDayWithoutDestinationsSaysSo() {
        TradicionalActivity home = home();
        // For the previous day the service returns no destinations, and the list shows its
        // empty-state text.
        drawer(home, 3, 1);
        drawer(home, 0, 0);
        View fragment = home.findViewById(R.id.fragment);
        waitFor(() -> fragment.findViewById(R.id.textNoDestiny).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.no_destinos_programados), text(fragment, R.id.textNoDestiny));
    }

    @Test
    public void qrCheckOutThenCheckInAtTheRoutesCda() throws Exception {
        TradicionalActivity home = home();
        RecyclerView list = verticalList(home);

        // A check-in before any check-out is refused.
        row(list, 0).findViewById(R.id.btnFinalizar).performClick();
        assertEquals("Primero registre la salida del CDA", scan(home, "CDA-LIMA-NORTE-01"));

        // The start button stores salida_cda as the scan's mode in travelData before the scanner
        // opens.
        row(list, 0).findViewById(R.id.btnIniciar).performClick();
        assertEquals("salida_cda", home.getSharedPreferences("travelData", Context.MODE_PRIVATE).getString("mode", ""));
        // A QR code from another CDA is refused and nothing is recorded, so the check-out can be
        // retried with the right code.
        assertEquals("El código QR no corresponde al CDA de la ruta", scan(home, "CDA-LIMA-SUR-02"));
        row(list, 0).findViewById(R.id.btnIniciar).performClick();
        assertEquals("Salida del CDA Lima Norte registrada", scan(home, "CDA-LIMA-NORTE-01"));

        // The check-in is accepted only after the check-out.
        row(list, 0).findViewById(R.id.btnFinalizar).performClick();
        assertEquals("Ingreso al CDA Lima Norte registrado", scan(home, "CDA-LIMA-NORTE-01"));

        row(list, 0).findViewById(R.id.btnIniciar).performClick();
        // Cancelling the scanner only shows a toast.
        ShadowActivity.IntentForResult scanner = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(scanner.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Escaneo cancelado", ShadowToast.getTextOfLatestToast());

        // With an HTML body in place of JSON, the scan ends in the app's generic communication
        // error and the progress dialog is closed.
        serviceAnswers("<html>Service Unavailable</html>");
        row(list, 0).findViewById(R.id.btnIniciar).performClick();
        assertEquals("Hubo un error de comunicación con el servidor, intenta nuevamente.", scan(home, "CDA-LIMA-NORTE-01"));
        assertFalse(latestDialog().isShowing());
    }

    /** Hands back the scanner's result for the scan that the activity started, and waits for the service's msg. */
    static String scan(Activity activity, String code) {
        // The scan must have gone to ScannerActivity with the integrator's request code.
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        // Clearing earlier toasts lets the wait below see only the message that answers this scan.
        ShadowToast.reset();
        // The result carries the code and the QR_CODE format in the scanner's standard extras.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void clientFormUpdatesTheStateAndReturnsToTheList() {
        // With location on, tapping a client opens the form without asking for the settings.
        allowLocation(true);
        TradicionalActivity home = home();
        RecyclerView list = verticalList(home);
        row(list, 1).findViewById(R.id.parent_child_list).performClick();
        // Runs the fragment transaction so that the form is on screen before its fields are read.
        shadowOf(home.getMainLooper()).idle();
        shownFragment(home, FragmentTradicionalVerticalForm.class);
        View form = home.findViewById(R.id.fragment);
        assertEquals("C001", text(form, R.id.text_cliente_id));
        assertEquals("08:00", text(form, R.id.text_cliente_vi));
        Spinner states = form.findViewById(R.id.spinnerEstados);
        assertEquals("Pendiente", states.getSelectedItem());

        // State item 1 is the one the reloaded list shows as Entregado.
        states.setSelection(1);
        form.findViewById(R.id.btn_enviar).performClick();
        assertEquals("La actualizacion a enviar no podra ser revertida", dialogMessage());
        // After the confirmation, the app returns to the clients list, which is rebuilt from the
        // service.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof FragmentTradicionalVerticalClientes);
        RecyclerView reloaded = waitForRows(home, R.id.container_layout_list_vertical, 4);
        // Waits until the reloaded row 1 carries the new state in its tooltip.
        waitFor(() -> "Entregado".equals(row(reloaded, 1).findViewById(R.id.dataButton).getTooltipText()));
    }

    @Test
    public void clientFormRefusesNoChangeAndAQuantityWithoutMotive() {
        allowLocation(true);
        TradicionalActivity home = home();
        RecyclerView list = verticalList(home);
        row(list, 1).findViewById(R.id.parent_child_list).performClick();
        shadowOf(home.getMainLooper()).idle();
        View form = home.findViewById(R.id.fragment);

        // Sending with the state unchanged is refused with an alert.
        form.findViewById(R.id.btn_enviar).performClick();
        assertEquals(home.getString(R.string.alert_nostatechange), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        ((Spinner) form.findViewById(R.id.spinnerEstados)).setSelection(4);
        // Idling lets the spinner's selection callback run, and that callback shows the rejections
        // card for state 4.
        shadowOf(home.getMainLooper()).idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.cv_rechazos).getVisibility());
        ((android.widget.EditText) form.findViewById(R.id.input_rechazos)).setText("3");
        // A rejected quantity without a chosen motive is refused with an alert.
        form.findViewById(R.id.btn_enviar).performClick();
        assertEquals(home.getString(R.string.alert_nomotivorechazo), dialogMessage());
    }

    @Test
    public void locationOffAsksForTheSettingsAndTheirResultOpensTheList() {
        // With both providers off, opening a client first asks the user to turn location on.
        allowLocation(false);
        TradicionalActivity home = home();
        RecyclerView list = verticalList(home);
        row(list, 1).findViewById(R.id.parent_child_list).performClick();
        assertEquals(home.getString(R.string.ubicacion_msg), dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The settings screen is started for a result with request code 201; an OK result shows
        // the clients list again.
        assertEquals(201, settings.requestCode);
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(home.getMainLooper()).idle();
        shownFragment(home, FragmentTradicionalVerticalClientes.class);

        // In the second round the settings result is a cancel, which closes the home activity.
        row(verticalList(home), 1).findViewById(R.id.parent_child_list).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }
}
