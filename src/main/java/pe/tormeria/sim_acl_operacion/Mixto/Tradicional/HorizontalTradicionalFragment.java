/*
 * Fixes the horizontal clients list to state 0, so mixto screens can build it from the login data
 * alone.
 */
package pe.tormeria.sim_acl_operacion.Mixto.Tradicional;

import pe.tormeria.sim_acl_operacion.Tradicional.Horizontal.FragmentTradicionalHorizontalClientes;

/**
 * Mixto's Tradicional > Horizontal: the clients in reparto (id_estado 0).
 */
public class HorizontalTradicionalFragment extends FragmentTradicionalHorizontalClientes {

    public static HorizontalTradicionalFragment newInstance(String data) {
        HorizontalTradicionalFragment fragment = new HorizontalTradicionalFragment();
        // Uses the parent's bundle keys, so the parent's onCreate reads dni and id_estado 0.
        fragment.setArguments(arguments(data, 0));
        return fragment;
    }
}
