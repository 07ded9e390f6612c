/*
 * Gives the Robolectric tests a fresh web service stub for each test and helpers that drive the
 * screens as a user would. Volley delivers its answers on the main looper, so the helpers idle
 * that looper and poll with waitFor until a condition holds. login and loginController type a DNI
 * into LoginActivity and build the home from the intent that the login starts. drawer,
 * waitForRows, row and the dialog helpers then navigate and read that home. serviceAnswers swaps
 * the stub for a fixed-answer server on the same port, which stopStub also closes.
 */
package pe.tormeria.sim_acl_operacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Login.LoginActivity;
import stubs.WebServiceStub;

/**
 * Runs the app in Robolectric against the stub web service, started anew for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * DNIs the stub knows, one per load type; the tests expect each one to open a different home
     * activity.
     */
    public static final String DNI_TRADICIONAL = "12345678";
    public static final String DNI_MODERNO = "23456789";
    public static final String DNI_MIXTO = "34567890";

    /**
     * Started anew by startStub, so data changed in one test does not reach the next.
     */
    protected WebServiceStub stub;
    /**
     * Set only by serviceAnswers and null otherwise, which is why stopStub checks it.
     */
    private HttpServer broken;

    @Before
    public void startStub() throws Exception {
        // Turns off persistent connections in the JDK HTTP stack, so each request opens a new
        // connection to whichever server holds the port at that moment.
        System.setProperty("http.keepAlive", "false");
        stub = WebServiceStub.start();
    }

    @After
    public void stopStub() {
        stub.stop();
        if (broken != null) {
            broken.stop(0);
        }
    }

    /** Puts a service that answers every call with this body in the stub's place. */
    protected void serviceAnswers(String body) throws IOException {
        stub.stop();
        // The stub is stopped first to free its port, then this server binds to the port of
        // Config.URL_BASE, so the app reaches it without any change to its configuration.
        broken = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Config.URL_BASE).getPort()), 0);
        broken.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so a body with
            // non-ASCII text is still sent whole.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        broken.start();
    }

    /** Idles the main looper, where Volley delivers its answers, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives a deadline of 15 seconds; each pass idles the looper, checks the condition, then
        // sleeps 20 ms, so the condition is tried roughly 750 times before the assertion fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs what is queued on the main looper, including Volley deliveries, before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through LoginActivity and returns the home screen that it opens. */
    public static <T extends Activity> T login(String dni, Class<T> home) {
        return loginController(dni, home).get();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive the home's lifecycle,
     * such as pause, stop or recreate.
     */
    public static <T extends Activity> ActivityController<T> loginController(String dni, Class<T> home) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.dni)).setText(dni);
        login.findViewById(R.id.loginButton).performClick();
        // The login request is asynchronous, so this waits until LoginActivity has started its
        // next activity.
        Intent next = waitForStartedActivity(login);
        assertEquals(home.getName(), next.getComponent().getClassName());
        // Builds the home from the intent the login really sent, so the home sees the extras the
        // login put in it.
        return Robolectric.buildActivity(home, next).setup();
    }

    public static Intent waitForStartedActivity(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent out of the queue, so the one-element array keeps
        // the first non-null intent for the caller.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Clicks a child of a home's drawer menu. */
    public static void drawer(Activity home, int group, int child) {
        ExpandableListView menu = home.findViewById(R.id.navList);
        // The group is expanded first because the children of a collapsed group have no flat list
        // position to click.
        menu.expandGroup(group);
        menu.performItemClick(new View(home), menu.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // Runs the fragment transaction that the click posted, so the new screen is in place when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public static <F extends Fragment> F shownFragment(FragmentActivity activity, Class<F> type) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertNotNull(fragment);
        assertEquals(type, fragment.getClass());
        return (F) fragment;
    }

    /** Waits for a list to show its rows, laid out so that they can be read and clicked. */
    public static RecyclerView waitForRows(Activity activity, int listId, int rows) {
        RecyclerView list = activity.findViewById(listId);
        // The adapter is null until the first answer arrives, so both the adapter and its row
        // count are awaited.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        layout(list);
        return list;
    }

    public static void layout(View view) {
        // Measures and lays out at a fixed 1080 by 4000 pixels, so the rows get view holders that
        // can be found by position and clicked.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    public static View row(RecyclerView list, int position) {
        layout(list);
        // Lays the list out again first, because the adapter may have changed since the last
        // layout.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static Dialog latestDialog() {
        // Idles first, so a dialog shown from a posted task is already the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    public static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a button of the latest AlertDialog: DialogInterface.BUTTON_POSITIVE and so on. */
    public static void clickDialogButton(int which) {
        Dialog dialog = latestDialog();
        // The app may show either AlertDialog class, and they do not share a getButton method, so
        // each is cast on its own.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
