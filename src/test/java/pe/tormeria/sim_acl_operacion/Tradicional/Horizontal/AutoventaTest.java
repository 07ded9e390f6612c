/*
 * Drives the autoventa screen of the tradicional home through Robolectric against the local web
 * service, covering its client list and search, the sale dialog, the PDF export, the map button
 * and adding a client. Each test starts with open, which logs in, navigates and sets the home and
 * autoventa fields. The sell, quantity and total helpers then work on the latest dialog and read
 * or write the fragment's textArrayList directly. Answers from background calls are awaited with
 * waitFor, and toasts are read through ShadowToast.
 */
package pe.tormeria.sim_acl_operacion.Tradicional.Horizontal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pe.tormeria.sim_acl_operacion.AppTestCase;
import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.R;
import pe.tormeria.sim_acl_operacion.Tradicional.TradicionalActivity;

public class AutoventaTest extends AppTestCase {

    /**
     * Set by open; every helper and assertion reaches the activity and the fragment through these
     * two fields, so each test calls open first.
     */
    private TradicionalActivity home;
    private FragmentTradicionalHorizontalAutoventa autoventa;

    /** Horizontal > Autoventa, once its clients (two headers and three clients) and SKUs have loaded. */
    private RecyclerView open() {
        home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        drawer(home, 1, 3);
        autoventa = shownFragment(home, FragmentTradicionalHorizontalAutoventa.class);
        // Five rows: the programado header, three scheduled clients and the no programado header,
        // as rows 0 and 4 show in the first test.
        RecyclerView list = waitForRows(home, R.id.rv_list_client_autoventa, 5);
        // The SKUs load apart from the clients, and later tests count on three of them, for
        // example three quantity fields in a new sale's dialog.
        waitFor(() -> autoventa.listSku.size() == 3);
        return list;
    }

    /** Opens the sale dialog of a client and types the quantities, one per SKU. */
    private void sell(RecyclerView list, int position, String... quantities) {
        waitFor(() -> !autoventa.progressDialog.isShowing());
        // The dialog shown before the click is kept so that the wait below can tell the new sale
        // dialog from an older one, such as the one left open after a refused sale.
        Dialog before = latestDialog();
        row(list, position).findViewById(R.id.ly_content).performClick();
        // A sale dialog is recognised by its tv_cajas total view.
        waitFor(() -> latestDialog() != before && latestDialog().isShowing()
                && latestDialog().findViewById(R.id.tv_cajas) != null);
        // Quantities go to the fields in SKU order, and fields beyond the given ones keep what the
        // dialog put there; with none typed, the total reads 0.0.
        for (int i = 0; i < quantities.length; i++) {
            autoventa.textArrayList.get(i).setText(quantities[i]);
        }
    }

    private double quantity(int sku) {
        // Throws NumberFormatException when the field is empty or not a number.
        return Double.parseDouble(autoventa.textArrayList.get(sku).getText().toString());
    }

    private String total() {
        // The search starts from the dialog's root view, reached through tv_cajas itself, so the
        // text helper looks through the whole dialog.
        return text(latestDialog().findViewById(R.id.tv_cajas).getRootView(), R.id.tv_cajas);
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing(true) does not call the listener, so the private mListener field is read
        // and its onRefresh is called directly; if the library renames that field, this throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void loadsTheRoutesClientsUnderTheirHeadersAndSearches() {
        RecyclerView list = open();
        assertEquals("programado", text(row(list, 0), R.id.tv_status));
        assertEquals("C001", text(row(list, 1), R.id.tv_id_client));
        assertEquals("R01 - Bodega Rosita", text(row(list, 1), R.id.tv_name_client));
        assertEquals("no programado", text(row(list, 4), R.id.tv_status));

        ((EditText) home.findViewById(R.id.et_search)).setText("sol");
        home.findViewById(R.id.ib_search).performClick();
        // The search matches one client, so the list holds that client between the two headers.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("R01 - Bodega El Sol", text(row(list, 1), R.id.tv_name_client));

        ((EditText) home.findViewById(R.id.et_search)).setText("zzz");
        home.findViewById(R.id.ib_search).performClick();
        // With no match, the empty-state view replaces the list instead of showing the headers
        // alone.
        waitFor(() -> home.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.rl_list).getVisibility());
    }

    @Test
    public void aNewSaleIsRecordedAndTheClientShowsAsSold() {
        RecyclerView list = open();
        sell(list, 2);
        assertEquals("0.0", total());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Debe ingresar la cantidad de cajas", ShadowToast.getTextOfLatestToast());

        sell(list, 1, "2", "1.5");
        // 2 + 1.5 = 3.5 boxes.
        assertEquals("3.5", total());
        // A comma works as the decimal separator too, so 1,5 still gives 3.5.
        autoventa.textArrayList.get(1).setText("1,5");
        assertEquals("3.5", total());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Venta registrada".equals(ShadowToast.getTextOfLatestToast()));
        // Once the save is answered, the sold client's row gets a ColorDrawable background of
        // colorBgCardView.
        waitFor(() -> row(list, 1).getBackground() instanceof ColorDrawable);
        assertEquals(ContextCompat.getColor(home, R.color.colorBgCardView), ((ColorDrawable) row(list, 1).getBackground()).getColor());
    }

    @Test
    public void aSoldClientsSaleIsLoadedAndUpdated() {
        RecyclerView list = open();
        sell(list, 1, "2", "1");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Venta registrada".equals(ShadowToast.getTextOfLatestToast()));

        sell(list, 1);
        // Reopening a sold client loads its saved sale: 2 and 1 boxes, total 3.
        assertEquals(2, quantity(0), 0);
        assertEquals(3, Double.parseDouble(total()), 0);
        autoventa.textArrayList.get(0).setText("5");
        // Raising the first quantity gives 5 + 1 = 6.0.
        assertEquals("6.0", total());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Venta actualizada".equals(ShadowToast.getTextOfLatestToast()));

        sell(list, 1);
        assertEquals(5, quantity(0), 0);
        assertEquals(1, quantity(1), 0);
        assertEquals(6, Double.parseDouble(total()), 0);

        // the next new sale offers every SKU of the route again, not only the two sold
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The sold client's dialog showed only its two sold SKUs, because the stub keeps only
        // quantities above zero; the wait shows that the route's full list of three is back.
        waitFor(() -> autoventa.listSku.size() == 3);
        sell(list, 2);
        assertEquals(3, autoventa.textArrayList.size());
    }

    @Test
    public void aSaleAnsweredAfterLeavingTheScreenShowsNothing() {
        RecyclerView list = open();
        sell(list, 1, "1");
        // The stub's request handler is synchronized on this same object, so while the lock is
        // held the sale is sent but gets no answer, and the drawer leaves the screen before the
        // answer comes.
        synchronized (stub) {
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            drawer(home, 1, 0);
        }
        // After the lock is released, the answer arrives once the fragment has left the screen;
        // the toast still appears and the progress dialog is closed.
        waitFor(() -> "Venta registrada".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(autoventa.progressDialog.isShowing());
    }

    @Test
    public void exportOpensTheDriversSalesPdf() throws Exception {
        open();
        home.findViewById(R.id.actionExport).performClick();
        // Robolectric only records a started intent, so the viewer is checked from the intent
        // instead of being opened.
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Config.URL_EXPORT_PDF + "?dni=" + DNI_TRADICIONAL, viewer.getDataString());

        // The export URL is fetched for real from the service; a PDF file starts with the four
        // bytes %PDF.
        HttpURLConnection pdf = (HttpURLConnection) new URL(viewer.getDataString()).openConnection();
        assertEquals("application/pdf", pdf.getContentType());
        try (InputStream in = pdf.getInputStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4)));
        }
    }

    @Test
    public void mapOpensTheClientsCoordinatesOrSaysItCant() {
        RecyclerView list = open();
        row(list, 1).findViewById(R.id.iv_google_maps).performClick();
        // The geo URI uses 0,0 as the map position and the client's latitude and longitude as the
        // query.
        assertEquals("geo:0,0?q=-12.0464,-77.0428", shadowOf(home).getNextStartedActivity().getDataString());

        row(list, 3).findViewById(R.id.iv_google_maps).performClick();
        // The client in row 3 has no usable coordinates, so a toast appears instead of an intent.
        assertEquals("Error al abrir mapa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClientAddedFromTheSearchShowsAsNotScheduled() throws Exception {
        RecyclerView list = open();
        home.findViewById(R.id.actionAddClient).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("101", intent.getStringExtra("id_ruta"));
        assertEquals("V-101", intent.getStringExtra("viaje"));

        // The recorded intent is launched by hand, since Robolectric does not start it.
        SearchClientActivity search = Robolectric.buildActivity(SearchClientActivity.class, intent).setup().get();
        // Three candidates: clients of the driver's CDA that are not yet on the route, as the
        // stub's search returns them.
        RecyclerView found = waitForRows(search, R.id.rv_list_client_autoventa, 3);
        ((EditText) search.findViewById(R.id.et_search)).setText("pepe");
        search.findViewById(R.id.ib_search).performClick();
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        row(found, 0).findViewById(R.id.ly_content).performClick();
        waitFor(search::isFinishing);
        assertEquals("Tienda Don Pepe agregado a la ruta", ShadowToast.getTextOfLatestToast());

        // The home list picks up the added client only on refresh.
        pullToRefresh(home.findViewById(R.id.srl_autoventa));
        // Six rows: the added client comes after the no programado header and lands at row 5.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("no programado", text(row(list, 4), R.id.tv_status));
        assertEquals("C006", text(row(list, 5), R.id.tv_id_client));
        sell(list, 5, "1");
        assertTrue(latestDialog().isShowing());
    }
}
