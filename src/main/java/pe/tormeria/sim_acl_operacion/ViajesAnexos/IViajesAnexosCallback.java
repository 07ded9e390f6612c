/*
 * Callback through which a tapped trip is handed back to the screen that lists it.
 */
package pe.tormeria.sim_acl_operacion.ViajesAnexos;

import pe.tormeria.sim_acl_operacion.ViajesAnexos.Model.ViajesClass;

public interface IViajesAnexosCallback {
    public void onViajeAnexoClicked(ViajesClass vc);
}
