/*
 * Constants shared across the app: the name of the preferences file holding session data, and the
 * web service endpoints, each built by appending a path to URL_BASE.
 */
package pe.tormeria.sim_acl_operacion.Helpers;

/**
 * Names of the session preferences file and the web service's addresses. The service runs on
 * this machine: stubs/ serves it on URL_BASE (see README).
 */
public class Config {

    /**
     * DestinyForm reads the cached states and motive catalogs from this file through
     * SP.getStringData.
     */
    public static final String SP_LOGIN_DATA = "login_data";

    public static final String URL_BASE = "http://127.0.0.1:8089/";

    /**
     * URL_BASE ends in a slash, so these paths start without one. Every value is a compile-time
     * constant, so changing URL_BASE takes effect only after recompiling.
     */
    public static final String WS_LOGIN = URL_BASE + "ws/login";
    public static final String WS_TRAVEL_ROUTE_ANNEXED = URL_BASE + "ws/travel_route_annexed";
    public static final String WS_DESTINY_TRADICIONAL_VERTICAL = URL_BASE + "ws/destiny_tradicional_vertical";
    public static final String WS_VALIDATE_QR_ROUTE = URL_BASE + "ws/validate_qr_route";
    public static final String WS_DESTINY_TRADICIONAL = URL_BASE + "ws/destiny_tradicional";
    public static final String WS_DESTINY_MODERNO = URL_BASE + "ws/destiny_moderno";
    public static final String WS_DRIVER_ROUTE = URL_BASE + "ws/driver_route";
    public static final String WS_CLIENTES_TRADICIONAL_AUTOVENTA = URL_BASE + "ws/clientes_tradicional_autoventa";
    public static final String WS_CLIENTES_SKU_AUTOVENTA = URL_BASE + "ws/clientes_sku_autoventa";
    public static final String WS_SKU = URL_BASE + "ws/sku";
    public static final String WS_BUSCAR_CLIENTE = URL_BASE + "ws/buscar_cliente";
    public static final String URL_EXPORT_PDF = URL_BASE + "export/autoventa_pdf";
}
