package pe.tormeria.sim_acl_operacion.Tradicional.Horizontal;

import org.json.JSONObject;

/**
 * Lets the autoventa client list hand a tapped client back to its host screen.
 */
public interface IClienteAutoventaCallback {
    void onClienteAutoventaClicked(JSONObject object, Integer position);

    void onGoogleMapAutoventaClicked(JSONObject object, Integer position);
}
