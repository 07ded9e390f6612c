/*
 * Serializable holder for one trip row from the server. When an annex is assigned, id_ruta and
 * viaje are posted back as id_ruta and codigo.
 */
package pe.tormeria.sim_acl_operacion.ViajesAnexos.Model;

import java.io.Serializable;

public class ViajesClass implements Serializable {
    public Integer id_ruta;
    public String viaje;
    public Double cajas;
    public String clientes;

    public ViajesClass(Integer id_ruta, String viaje, Double cajas,String clientes) {
        this.id_ruta = id_ruta;
        this.viaje = viaje;
        this.cajas = cajas;
        this.clientes = clientes;
    }
}
