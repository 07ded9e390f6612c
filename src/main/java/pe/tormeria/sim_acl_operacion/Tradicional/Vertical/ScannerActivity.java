package pe.tormeria.sim_acl_operacion.Tradicional.Vertical;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner that IntentIntegrator starts for the route's CDA check-out and check-in.
 */
public class ScannerActivity extends CaptureActivity {
}
