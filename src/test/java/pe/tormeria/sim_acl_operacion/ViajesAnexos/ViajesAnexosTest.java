/*
 * Checks the trips screen reached from the tradicional home's options. A trip is listed with its
 * client count and boxes, one entry is picked for it from a list dialog and assigned, and a driver
 * without trips gets a toast before the screen closes. open builds the activity from the intent
 * that the home recorded, because Robolectric does not start it.
 */
package pe.tormeria.sim_acl_operacion.ViajesAnexos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pe.tormeria.sim_acl_operacion.AppTestCase;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.R;
import pe.tormeria.sim_acl_operacion.Tradicional.TradicionalActivity;

public class ViajesAnexosTest extends AppTestCase {

    /** Opciones > Viajes of the tradicional home. */
    private ViajesAnexosActivity open(TradicionalActivity home) {
        drawer(home, 3, 2);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ViajesAnexosActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ViajesAnexosActivity.class, intent).setup().get();
    }

    @Test
    public void anAnnexOrAGarageIsAssignedToATrip() throws Exception {
        ViajesAnexosActivity viajes = open(login(DNI_TRADICIONAL, TradicionalActivity.class));
        RecyclerView list = waitForRows(viajes, R.id.rv_list_viajes_anexos, 1);
        // The row sums the trip's destinations: 3 clients and 25.0 boxes in all.
        assertEquals("V-101", text(row(list, 0), R.id.tv_travel_anexo_travel));
        assertEquals("3 clientes", text(row(list, 0), R.id.tv_travel_anexo_clients));
        assertEquals("25.0", text(row(list, 0), R.id.tv_travel_anexo_box));

        row(list, 0).findViewById(R.id.ly_travel_anexo_item).performClick();
        ListView choices = ((AlertDialog) latestDialog()).getListView();
        // Each choice reads as its type, a dash, then its name.
        assertEquals("Anexo - Anexo Norte", choices.getAdapter().getItem(0));
        assertEquals("Cochera - Cochera Central", choices.getAdapter().getItem(1));
        // Item 1 is picked before accepting, so the assignment message names that entry.
        choices.performItemClick(choices, 1, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Viaje V-101 asignado a Cochera Central".equals(ShadowToast.getTextOfLatestToast()));

        // accepting the next dialog without a choice sends nothing
        row(list, 0).findViewById(R.id.ly_travel_anexo_item).performClick();
        // The stub's handler is synchronized on this object, so no answer can arrive while the
        // lock is held; the dialog is found closed before any call could finish.
        synchronized (stub) {
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            assertFalse(latestDialog().isShowing());
        }

        viajes.findViewById(R.id.rl_toolbar_travel_annexed_back).performClick();
        assertTrue(viajes.isFinishing());
    }

    @Test
    public void aDriverWithoutTripsIsToldSoAndTheScreenCloses() {
        TradicionalActivity home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        // The DNI stored at login is replaced by one that has no trips in the service's data, so
        // the trips call answers with an error.
        home.getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE).edit().putString("dni", "99999999").apply();
        ViajesAnexosActivity viajes = open(home);
        // With no trips, the screen shows a toast and finishes itself.
        waitFor(viajes::isFinishing);
        assertEquals("No hay viajes disponibles", ShadowToast.getTextOfLatestToast());
    }
}
