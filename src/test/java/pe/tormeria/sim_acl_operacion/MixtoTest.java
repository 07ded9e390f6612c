/*
 * Tests the mixed home, whose drawer gathers the moderno and tradicional screens of the DNI_MIXTO
 * driver. One test walks every drawer group and checks that each screen is loaded from the stub.
 * It also checks that logout goes back to LoginActivity. Other tests cover back navigation after
 * the activity is recreated, the QR check-out from the vertical list, and a moderno form update
 * that returns to this home instead of opening ModernoActivity.
 */
package pe.tormeria.sim_acl_operacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.android.controller.ActivityController;

import pe.tormeria.sim_acl_operacion.Login.LoginActivity;
import pe.tormeria.sim_acl_operacion.Mixto.MixtoActivity;
import pe.tormeria.sim_acl_operacion.Mixto.Moderno.ViajeModernoMixtoFragment;
import pe.tormeria.sim_acl_operacion.Mixto.Tradicional.HorizontalTradicionalFragment;
import pe.tormeria.sim_acl_operacion.Moderno.ModernoFormActivity;
import pe.tormeria.sim_acl_operacion.Moderno.ModernoTest;
import pe.tormeria.sim_acl_operacion.Tradicional.FragmentTradicionalStart;
import pe.tormeria.sim_acl_operacion.Tradicional.Mapas.FragmentTradicionalMapaReparto;
import pe.tormeria.sim_acl_operacion.Tradicional.Vertical.FragmentTradicionalVerticalClientes;
import pe.tormeria.sim_acl_operacion.ViajesAnexos.ViajesAnexosActivity;

public class MixtoTest extends AppTestCase {

    @Test
    public void eachDrawerEntryOpensItsScreenLoadedFromTheService() {
        MixtoActivity home = login(DNI_MIXTO, MixtoActivity.class);
        // After login the home shows the start fragment with the driver's name, which begins with
        // a space.
        shownFragment(home, FragmentTradicionalStart.class);
        assertEquals(" Carlos Huamán Torres", text(home.findViewById(R.id.fragment), R.id.txt_chofer_name));

        // Group 0 holds the moderno trip, group 1 the vertical and horizontal tradicional lists,
        // group 2 the map, and group 3 starts ViajesAnexosActivity instead of swapping a fragment.
        drawer(home, 0, 0);
        shownFragment(home, ViajeModernoMixtoFragment.class);
        assertTrue(ModernoTest.destinations(home, 1).getAdapter().getItem(0).toString().startsWith("Market Chorrillos"));

        drawer(home, 1, 0);
        shownFragment(home, FragmentTradicionalVerticalClientes.class);
        // Both tradicional lists show the header and this route's one client at row 1.
        assertEquals("Bodega La Esquina", text(row(waitForRows(home, R.id.container_layout_list_vertical, 2), 1), R.id.text_cliente));

        drawer(home, 1, 1);
        shownFragment(home, HorizontalTradicionalFragment.class);
        assertEquals("Bodega La Esquina", text(row(waitForRows(home, R.id.container_layout_list_vertical, 2), 1), R.id.text_cliente));

        drawer(home, 2, 0);
        shownFragment(home, FragmentTradicionalMapaReparto.class);
        MapView map = home.findViewById(R.id.map);
        // The route's one client gives one marker.
        waitFor(() -> MapaTest.markers(map).size() == 1);
        assertEquals("Bodega La Esquina", MapaTest.markers(map).get(0).getTitle());

        drawer(home, 3, 0);
        assertEquals(ViajesAnexosActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.navigation_logout);
        // Logout first asks for confirmation; the positive button leads to LoginActivity.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backReturnsToTheStartScreenAndLeavesFromItAlsoAfterARecreation() {
        ActivityController<MixtoActivity> controller = loginController(DNI_MIXTO, MixtoActivity.class);
        // Recreating before any navigation checks that the back handling still works on a rebuilt
        // activity.
        controller.recreate();
        MixtoActivity home = controller.get();
        drawer(home, 1, 0);
        // The first back goes from the list to the start fragment, after the looper runs the
        // transaction; the second back, from the start screen, finishes the home.
        home.onBackPressed();
        shadowOf(home.getMainLooper()).idle();
        shownFragment(home, FragmentTradicionalStart.class);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void theVerticalListsQrCheckOutIsValidatedInMixto() {
        MixtoActivity home = login(DNI_MIXTO, MixtoActivity.class);
        drawer(home, 1, 0);
        RecyclerView list = waitForRows(home, R.id.container_layout_list_vertical, 2);
        // The header row's btnIniciar starts the QR check-out, and scan returns the text the app
        // shows for the scanned code.
        row(list, 0).findViewById(R.id.btnIniciar).performClick();
        assertEquals("Salida del CDA Lima Sur registrada", TradicionalTest.scan(home, "CDA-LIMA-SUR-02"));
    }

    @Test
    public void aModernoUpdateReturnsToMixtoWhoseListShowsIt() {
        // Location is on and permitted but has no known fix.
        ModernoTest.location(true, null, null);
        ActivityController<MixtoActivity> controller = loginController(DNI_MIXTO, MixtoActivity.class);
        MixtoActivity home = controller.get();
        drawer(home, 0, 0);
        ModernoFormActivity form = ModernoTest.openForm(home, ModernoTest.destinations(home, 1), 0);
        // The home is paused and stopped, as if the form covered it, while the update is sent.
        controller.pause().stop();

        ModernoTest.send(form, 1);
        waitFor(form::isFinishing);
        // From the mixed home a sent form only finishes, and starts no activity.
        assertNull(shadowOf(form).getNextStartedActivity());

        // Bringing the home back reloads its list, which is awaited until the first row ends with
        // the new state.
        controller.restart().start().resume();
        ListView list = home.findViewById(R.id.list_moderno);
        waitFor(() -> list.getAdapter().getItem(0).toString().endsWith("Entregado"));
    }
}
