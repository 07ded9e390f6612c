/*
 * Shows the opening screen of the traditional section: a ListView of four fixed rule texts and the
 * driver's full name read from the data string the fragment was created with. newInstance stores
 * that string in the arguments bundle, and onCreate copies it into mParamData. onActivityCreated
 * then builds the rule list, binds it through an ArrayAdapter and reads "nombres" and "apellidos"
 * from a DestinyDetailsExtract built over the same string. The view lookups depend on the layout
 * returned by onCreateView, so they belong in onActivityCreated and not in onCreate.
 */
package pe.tormeria.sim_acl_operacion.Tradicional;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import pe.tormeria.sim_acl_operacion.Helpers.DestinyDetailsExtract;
import pe.tormeria.sim_acl_operacion.R;

public class FragmentTradicionalStart extends Fragment {

    final String TAG = "F_TradicionalStart";

    /**
     * Rebuilt by prepareList on every onActivityCreated; the adapter holds this list reference.
     */
    ArrayList<String> lista_reglas;

    ListView lv;
    TextView chofer;

    private static final String ARG_DATA = "data";

    private String mParamData;


    /**
     * The framework needs an empty public constructor to recreate the fragment, so the data
     * travels only through the arguments bundle.
     */
    public FragmentTradicionalStart() {

    }


    public static FragmentTradicionalStart newInstance(String data) {
        FragmentTradicionalStart fragment = new FragmentTradicionalStart();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, data);
        // Arguments set here survive recreation, and onCreate reads them back.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when the fragment is built with the constructor instead
        // of newInstance, mParamData stays null.
        if (getArguments() != null) {
            mParamData = getArguments().getString(ARG_DATA);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tradicional_start, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before the adapter is built, because the adapter receives lista_reglas.
        prepareList();

        // A null from getView, getActivity or a view lookup ends up in the catch, which skips the
        // remaining steps and leaves the driver name unset.
        try {
            chofer = getView().findViewById(R.id.txt_chofer_name);
            lv = getView().findViewById(R.id.lista_reglas_tradicional);
            ArrayAdapter adapter = new ArrayAdapter(
                    getActivity().getApplicationContext(),
                    R.layout.list_tradicional_item_reglas, lista_reglas);

            lv.setAdapter(adapter);

            //Teniendo acceso a los datos
            Log.i(TAG, "mParamData: " + mParamData);
            DestinyDetailsExtract details = new DestinyDetailsExtract(mParamData);

            Log.i(TAG, "Nombres: "+details.getString("nombres"));
            Log.i(TAG, "Apellidos: "+details.getString("apellidos"));

            // The name starts with a space, so nombres "X" and apellidos "Y" give " X Y".
            String nombre_chofer = " " + details.getString("nombres") +
                    " " + details.getString("apellidos");
            chofer.setText(nombre_chofer);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates a new list on each call instead of appending to the old one, so repeated calls never
     * duplicate the rules.
     */
    public void prepareList() {
        lista_reglas = new ArrayList<>();

        lista_reglas.add("Cada camión saldrá cargado con un mix de productos, para lo cual necesitamos tu apoyo para vender estas CF durante tu ruta de reparto.");
        lista_reglas.add("La venta se deberá realizar sólo a clientes que cuenten actualmente con código de cliente.");
        lista_reglas.add("La liquidación se tendrá que realizar durante el día y al código que se vendió el producto.");
        lista_reglas.add("Las boletas o facturas se enviarán vía mail al supervisor de ventas.");

    }
}
