/*
 * Tests LoginActivity against the stub. A known DNI must start the home of its load type with dni
 * and data extras, and must save a session in SharedPreferences that fills in the DNI on the next
 * start. The refusals are checked in one sequence: an empty DNI, a wrong length, an unknown DNI, a
 * server that is down, and an answer with no load type. Each refusal shows a toast and starts no
 * activity.
 */
package pe.tormeria.sim_acl_operacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Login.LoginActivity;
import pe.tormeria.sim_acl_operacion.Tradicional.TradicionalActivity;

public class LoginTest extends AppTestCase {

    @Test
    public void aKnownDniSavesTheSessionAndOpensTheHomeOfItsLoadType() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.dni)).setText(DNI_TRADICIONAL);
        login.findViewById(R.id.loginButton).performClick();

        Intent next = waitForStartedActivity(login);
        assertEquals(TradicionalActivity.class.getName(), next.getComponent().getClassName());
        // The home gets the DNI and the service's data object as extras; the data's nombres field
        // is read back to check this.
        assertEquals(DNI_TRADICIONAL, next.getStringExtra("dni"));
        assertEquals("Juan", new JSONObject(next.getStringExtra("data")).getString("nombres"));
        SharedPreferences session = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Config.SP_LOGIN_DATA, Context.MODE_PRIVATE);
        // The session stores the flag logeado as "1", the DNI, and the data JSON, which holds
        // tipo_carga.
        assertEquals("1", session.getString("logeado", ""));
        assertEquals(DNI_TRADICIONAL, session.getString("dni", ""));
        assertEquals("tradicional", new JSONObject(session.getString("data", "")).getString("tipo_carga"));

        // the next start shows the saved DNI
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(DNI_TRADICIONAL, ((EditText) again.findViewById(R.id.dni)).getText().toString());
    }

    @Test
    public void refusedLogins() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText dni = login.findViewById(R.id.dni);

        // The empty and wrong-length checks run before any request, so their toasts are read at
        // once without waitFor.
        dni.setText("");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Debe ingresar su DNI", ShadowToast.getTextOfLatestToast());

        // Seven digits are refused; the message allows 8, or 9 for PTP.
        dni.setText("1234567");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("El DNI debe contener 8 digitos o 9 para PTP", ShadowToast.getTextOfLatestToast());

        dni.setText("87654321");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "El DNI no está registrado".equals(ShadowToast.getTextOfLatestToast()));
        // After the service refuses the DNI, the button must be enabled, so the user can try
        // again.
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());

        // With the stub stopped nothing answers on the port, so the request fails and the server
        // error toast is shown.
        stub.stop();
        dni.setText(DNI_TRADICIONAL);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "ERROR del servidor, contactar el administrador".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());

        // an answer without the load type
        serviceAnswers("{\"status\":\"OK\",\"data\":{\"dni\":\"" + DNI_TRADICIONAL + "\"}}");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "Hubo un error de comunicación con el servidor, intenta nuevamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
