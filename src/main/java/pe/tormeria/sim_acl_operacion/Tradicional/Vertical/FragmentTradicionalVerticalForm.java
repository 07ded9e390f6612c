/*
 * Shows one destination's update form inside a fragment. newInstance keeps the destination's JSON
 * text in the arguments, and onCreateView inflates form_destino. onViewCreated then binds a
 * DestinyForm to that view and to Config.WS_DESTINY_TRADICIONAL, starts its permission and GPS
 * check, and fills the fields from the parsed argument. The anonymous subclass sends the form's
 * permission request through the fragment, so the answer returns to onRequestPermissionsResult,
 * which hands it back to the same form.
 */
package pe.tormeria.sim_acl_operacion.Tradicional.Vertical;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Config;
import pe.tormeria.sim_acl_operacion.Helpers.DestinyForm;
import pe.tormeria.sim_acl_operacion.R;

/**
 * The update form of one tradicional destination from the vertical list: ModernoFormActivity's
 * form, posted to Config.WS_DESTINY_TRADICIONAL. A sent update returns to the list.
 */
public class FragmentTradicionalVerticalForm extends Fragment {

    /**
     * Key under which the raw JSON text travels in the fragment's arguments bundle.
     */
    private static final String ARG_DATA = "data";

    /**
     * Set in onViewCreated and read by onRequestPermissionsResult, so it holds a form only once
     * the view has been created.
     */
    DestinyForm form;

    /**
     * The string goes into the arguments rather than a field, so it is still there when the
     * fragment manager recreates the fragment.
     */
    public static FragmentTradicionalVerticalForm newInstance(String data) {
        FragmentTradicionalVerticalForm fragment = new FragmentTradicionalVerticalForm();
        Bundle args = new Bundle();
        args.putString(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.form_destino, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        form = new DestinyForm(getActivity(), view, Config.WS_DESTINY_TRADICIONAL) {
            @Override
            protected void requestLocationPermission(String[] permissions, int requestCode) {
                // The fragment's own requestPermissions is used, so the grant result comes back to
                // this fragment's onRequestPermissionsResult and not only to the activity.
                requestPermissions(permissions, requestCode);
            }

            @Override
            protected void onUpdateSent() {
                getFragmentManager().popBackStack();
            }
        };
        form.checkPermissionAndGetGPS();
        try {
            // Text that is not valid JSON is only printed by the catch, which leaves the fields
            // unfilled.
            form.fillFormData(new JSONObject(getArguments().getString(ARG_DATA)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the request code and the grant results go to the form; the permission names are
        // dropped.
        form.onRequestPermissionsResult(requestCode, grantResults);
    }
}
