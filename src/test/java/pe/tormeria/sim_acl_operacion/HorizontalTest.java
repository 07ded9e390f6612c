/*
 * Tests the tradicional driver's Horizontal lists against the stub. Each test logs in, opens En
 * Reparto, Entregados or Rechazados through drawer group 1, marks a row's radio button, and checks
 * the dialog that follows, the row leaving the list and the row arriving in another list. Row 0 of
 * a non-empty list is the trip header, so a count of 3 in reparto means the header plus two
 * clients. An empty list has no header either.
 */
package pe.tormeria.sim_acl_operacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pe.tormeria.sim_acl_operacion.Tradicional.TradicionalActivity;

public class HorizontalTest extends AppTestCase {

    /**
     * Child positions inside drawer group 1, in menu order.
     */
    private static final int EN_REPARTO = 0, ENTREGADOS = 1, RECHAZADOS = 2;

    /** Horizontal > En Reparto, Entregados or Rechazados, once the list shows that many rows. */
    private RecyclerView open(TradicionalActivity home, int child, int rows) {
        drawer(home, 1, child);
        return waitForRows(home, R.id.container_layout_list_vertical, rows);
    }

    /**
     * setChecked calls the row's change listener just as a tap would, so the app reacts without a
     * real touch.
     */
    private void mark(RecyclerView list, int position, int radio) {
        ((RadioButton) row(list, position).findViewById(radio)).setChecked(true);
    }

    private void waitForRemoval(RecyclerView list, int rows) {
        waitFor(() -> list.getAdapter().getItemCount() == rows);
    }

    /** The network threads of the app's request queues, which run until the process ends. */
    private static long dispatchers() {
        // Counts the live Volley network threads; a new request queue adds its own dispatchers, so
        // an unchanged count shows that an action started no new queue.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void listsTheClientsOfEachState() {
        TradicionalActivity home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        RecyclerView reparto = open(home, EN_REPARTO, 3);
        // Row 0 is the trip header, read through titleViaje; the clients start at row 1.
        assertEquals("V-101", text(row(reparto, 0), R.id.titleViaje));
        assertEquals("Bodega Rosita", text(row(reparto, 1), R.id.text_cliente));
        assertEquals("Minimarket San Juan", text(row(reparto, 2), R.id.text_cliente));
        assertEquals("Bodega El Sol", text(row(open(home, ENTREGADOS, 2), 1), R.id.text_cliente));

        // An empty state shows no rows, not even the header, and shows the no-data text in the
        // fragment instead.
        open(home, RECHAZADOS, 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.textNoDestiny).getVisibility());
        assertEquals(home.getString(R.string.no_data), text(home.findViewById(R.id.fragment), R.id.textNoDestiny));
    }

    @Test
    public void deliveredAsksAboutTheRepasoAndMovesTheClientToEntregados() {
        TradicionalActivity home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        RecyclerView reparto = open(home, EN_REPARTO, 3);
        // Marking Entregado first asks about the repaso; after the answer, reparto drops from 3 to
        // 2 rows and the other client moves up to row 1.
        mark(reparto, 1, R.id.radioEN);
        assertEquals("¿Realizó repaso en este cliente?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForRemoval(reparto, 2);
        assertEquals("Minimarket San Juan", text(row(reparto, 1), R.id.text_cliente));

        // Entregados grows from 2 to 3 rows, with the newly delivered client at row 1, ahead of
        // the one already there.
        RecyclerView entregados = open(home, ENTREGADOS, 3);
        assertEquals("Bodega Rosita", text(row(entregados, 1), R.id.text_cliente));
    }

    @Test
    public void twoClientsMarkedBeforeEitherAnswerBothLeave() throws Exception {
        TradicionalActivity home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        RecyclerView reparto = open(home, EN_REPARTO, 3);
        for (int position = 1; position <= 2; position++) {
            mark(reparto, position, R.id.radioEN);
            // While this thread holds the stub's monitor the stub cannot answer, so the click's
            // queued work runs on the main looper before any reply exists.
            synchronized (stub) { // the service answers once the main looper has run the click
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // the service saves it, and its answer waits on the main looper, which is not run
            for (int wait = 0; stub.destino(position).getInt("id_estado") != 1 && wait < 500; wait++) {
                Thread.sleep(20);
            }
            Thread.sleep(300);
        }
        // Once both answers are delivered only the header is left, so both clients have left the
        // list.
        waitForRemoval(reparto, 1);
    }

    @Test
    public void rejectedNeedsAQuantityAndAMotive() {
        TradicionalActivity home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        RecyclerView reparto = open(home, EN_REPARTO, 3);
        mark(reparto, 2, R.id.radioRE);
        // The spinner's root view is the dialog's content, which gives access to its other fields.
        View dialog = latestDialog().findViewById(R.id.spinnerMotivos).getRootView();

        ((Spinner) dialog.findViewById(R.id.spinnerMotivos)).setSelection(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Debes introducir la cantidad de rechazo/motivo para poder proceder", ShadowToast.getTextOfLatestToast());

        ((SwitchCompat) dialog.findViewById(R.id.switchRechazoCantidad)).setChecked(true);
        // Turning the switch on fills the quantity field, here with 8.0.
        assertEquals("8.0", ((EditText) dialog.findViewById(R.id.input_rechazo_cantidad)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinnerMotivos)).setSelection(0);
        // Clearing the toasts makes the next assertion read a new toast rather than the earlier
        // one.
        ShadowToast.reset();
        // With a quantity but the spinner back at position 0, the same toast appears, so position
        // 0 counts as no motive.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Debes introducir la cantidad de rechazo/motivo para poder proceder", ShadowToast.getTextOfLatestToast());

        ((Spinner) dialog.findViewById(R.id.spinnerMotivos)).setSelection(2);
        // With both a quantity and a motive set, the dialog closes and the client leaves reparto.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForRemoval(reparto, 2);
        assertTrue(!latestDialog().isShowing());

        // Rechazados, empty before, now shows the header and this client.
        RecyclerView rechazados = open(home, RECHAZADOS, 2);
        assertEquals("Minimarket San Juan", text(row(rechazados, 1), R.id.text_cliente));
    }

    @Test
    public void pendienteSendsADeliveredClientBackToReparto() {
        TradicionalActivity home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        RecyclerView entregados = open(home, ENTREGADOS, 2);
        // In Entregados the Entregado radio is hidden, so a delivered client can only be moved to
        // another state.
        assertEquals(View.GONE, row(entregados, 1).findViewById(R.id.radioEN).getVisibility());
        long dispatchers = dispatchers();
        mark(entregados, 1, R.id.radioPE);
        waitForRemoval(entregados, 1);
        // Equal thread counts show that the Pendiente request went through an existing queue.
        assertEquals(dispatchers, dispatchers());
        // The client returns to reparto as its last row, at position 3 of 4.
        assertEquals("Bodega El Sol", text(row(open(home, EN_REPARTO, 4), 3), R.id.text_cliente));
    }

    @Test
    public void menuFiltersAndShowsTheCodeAndTheMapButton() {
        TradicionalActivity home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        RecyclerView entregados = open(home, ENTREGADOS, 2);
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery("rosita", false);
        // The filter finds no client named rosita among the delivered ones and shows not even the
        // header.
        assertEquals(0, entregados.getAdapter().getItemCount());
        search.setQuery("", false);
        assertEquals(2, entregados.getAdapter().getItemCount());

        View row = row(entregados, 1);
        // The client code is hidden until the show_cliente_id menu item turns it on; it then shows
        // in brackets.
        assertEquals(View.GONE, row.findViewById(R.id.text_cliente_id).getVisibility());
        shadowOf(home).clickMenuItem(R.id.show_cliente_id);
        row = row(entregados, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_cliente_id).getVisibility());
        assertEquals("[C003]", text(row, R.id.text_cliente_id));

        shadowOf(home).clickMenuItem(R.id.show_marker_map);
        row = row(entregados, 1);
        // The map option hides the row's radio buttons and leaves the map button to be clicked.
        assertEquals(View.GONE, row.findViewById(R.id.rbtn_ly).getVisibility());
        row.findViewById(R.id.wazeButton).performClick();
        // This delivered client has no coordinates, so the click shows a message instead of
        // starting an app.
        assertEquals(home.getString(R.string.no_latitud_longitud), dialogMessage());

        row(open(home, EN_REPARTO, 3), 1).findViewById(R.id.wazeButton).performClick();
        // A client with coordinates starts a geo: intent whose query is its latitude and
        // longitude.
        assertEquals("geo:0,0?q=-12.0464,-77.0428", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void aClientMarkedWhileFilteredLeavesOnlyItselfOut() {
        TradicionalActivity home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        RecyclerView reparto = open(home, EN_REPARTO, 3);
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery("rosita", false);
        // The filter leaves one row, the matching client with no header, so that client is at
        // position 0.
        assertEquals(1, reparto.getAdapter().getItemCount());
        mark(reparto, 0, R.id.radioEN);
        // Any answer to the repaso question, here the neutral button, still sends the client out
        // of the list.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        waitForRemoval(reparto, 0);

        search.setQuery("", false);
        // With the filter cleared the list has the header and the other client, so only the marked
        // client is gone from the full list.
        assertEquals(2, reparto.getAdapter().getItemCount());
        assertEquals("Minimarket San Juan", text(row(reparto, 1), R.id.text_cliente));
    }
}
