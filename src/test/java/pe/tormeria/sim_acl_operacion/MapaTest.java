/*
 * Checks that the tradicional delivery-zone map, opened from drawer group 2, child 0, places one
 * osmdroid Marker per reparto client with coordinates, titled with the client name and centred
 * between them. markers collects the Marker overlays for MixtoTest too.
 */
package pe.tormeria.sim_acl_operacion;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

import pe.tormeria.sim_acl_operacion.Tradicional.Mapas.FragmentTradicionalMapaReparto;
import pe.tormeria.sim_acl_operacion.Tradicional.TradicionalActivity;

public class MapaTest extends AppTestCase {

    /**
     * Keeps only Marker overlays, in overlay order, because the map can hold other kinds of
     * overlay as well.
     */
    static List<Marker> markers(MapView map) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    @Test
    public void theDeliveryZoneHasAMarkerPerClientWithCoordinates() {
        TradicionalActivity home = login(DNI_TRADICIONAL, TradicionalActivity.class);
        drawer(home, 2, 0);
        shownFragment(home, FragmentTradicionalMapaReparto.class);
        MapView map = home.findViewById(R.id.map);
        // Markers are added after the service answers, so the test waits for both to appear.
        waitFor(() -> markers(map).size() == 2);

        List<Marker> markers = markers(map);
        assertEquals("Bodega Rosita", markers.get(0).getTitle());
        assertEquals(-12.0464, markers.get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(-77.0428, markers.get(0).getPosition().getLongitude(), 1e-9);
        assertEquals("Minimarket San Juan", markers.get(1).getTitle());
        assertEquals(-12.05, markers.get(1).getPosition().getLatitude(), 1e-9);
        // The centre latitude is the midpoint of the two markers: (-12.0464 + -12.05) / 2 =
        // -12.0482, checked to within 0.001.
        assertEquals(-12.0482, map.getMapCenter().getLatitude(), 1e-3);
    }
}
