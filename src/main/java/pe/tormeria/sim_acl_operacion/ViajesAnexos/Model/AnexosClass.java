/*
 * Serializable holder for one annex entry from the server. tipo decides whether the entry is
 * labelled as an annex or a garage, and id is posted as id_geo.
 */
package pe.tormeria.sim_acl_operacion.ViajesAnexos.Model;

import java.io.Serializable;

public class AnexosClass implements Serializable {
    public Integer id;
    public String nombre;
    public String tipo;
    public String cda_id;

    public AnexosClass(Integer id, String nombre, String tipo, String cda) {
        this.id = id;
        this.nombre = nombre;
        this.tipo = tipo;
        this.cda_id = cda;
    }
}
