package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.tormeria.sim_acl_operacion.Helpers.Config;

/**
 * Stand-in for the app's backend web service, which can't be had here (its contract, read off the
 * app's code: ../shared/API.md). It serves Config.URL_BASE on this machine, keeps its data in
 * memory, seeded from stub-data.json, and answers every call from that data and from what the app
 * sent. Run alone: see README.
 */
public class WebServiceStub {

    private final HttpServer server;
    private final JSONObject db;
    /** Recorded autoventa sales, with the SKUs sold (quantity above zero), keyed by id_ruta/id_cliente. */
    private final Map<String, JSONObject> sales = new HashMap<>();
    /** Clients added to a route's autoventa list, keyed by id_ruta. */
    private final Map<String, JSONArray> added = new HashMap<>();

    private WebServiceStub() throws IOException, JSONException {
        try (InputStream in = WebServiceStub.class.getResourceAsStream("/stub-data.json")) {
            db = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Config.URL_BASE).getPort()), 0);
        server.createContext("/", this::handle);
    }

    public static WebServiceStub start() throws IOException, JSONException {
        WebServiceStub stub = new WebServiceStub();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** A destination as the service holds it, with what the app last sent for it. */
    public synchronized JSONObject destino(int id) throws JSONException {
        return find("destinos", "id", String.valueOf(id));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Web service stub on " + Config.URL_BASE + " (Ctrl+C stops it)");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> p = params(exchange);
            boolean post = exchange.getRequestMethod().equals("POST");
            if (path.equals("export/autoventa_pdf")) {
                body = exportPdf(p.get("dni"));
                type = "application/pdf";
            } else {
                body = route(path, post, p).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            body = ("{\"status\":\"ERROR\",\"msg\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject route(String path, boolean post, Map<String, String> p) throws JSONException {
        switch (path) {
            case "ws/login": return login(p);
            case "ws/travel_route_annexed": return post ? assignAnnex(p) : travels(p);
            case "ws/destiny_tradicional_vertical": return vertical(p);
            case "ws/validate_qr_route": return validateQr(p);
            case "ws/destiny_tradicional": return post ? updateDestiny(p) : horizontal(p);
            case "ws/destiny_moderno": return post ? updateDestiny(p) : moderno(p);
            case "ws/driver_route": return driverRoute(p);
            case "ws/clientes_tradicional_autoventa": return post ? recordSale(p, false) : autoventaClients(p);
            case "ws/clientes_sku_autoventa": return post ? recordSale(p, true) : saleSkus(p);
            case "ws/sku": return skus(p);
            case "ws/buscar_cliente": return post ? addClient(p) : searchClients(p);
            default: return error("Servicio no encontrado");
        }
    }

    // ---- calls

    private JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject driver = find("drivers", "dni", p.get("dni"));
        return driver == null ? error("El DNI no está registrado") : ok().put("data", driver);
    }

    private JSONObject travels(Map<String, String> p) throws JSONException {
        JSONObject driver = find("drivers", "dni", p.get("dni"));
        JSONArray trips = new JSONArray();
        for (JSONObject route : routesOf(p.get("dni"), null, null)) {
            double cajas = 0;
            int clientes = 0;
            for (JSONObject destino : destinosOf(route, null)) {
                cajas += destino.getDouble("cajas");
                clientes++;
            }
            trips.put(new JSONObject().put("id_ruta", route.getInt("id_ruta")).put("viaje", route.getString("viaje"))
                    .put("cajas", cajas).put("clientes", clientes + " clientes"));
        }
        if (trips.length() == 0) {
            return error("No hay viajes");
        }
        return ok().put("data", trips).put("anexos", filter("anexos", "cda_id", driver.getString("cda_id")));
    }

    private JSONObject assignAnnex(Map<String, String> p) throws JSONException {
        JSONObject route = find("routes", "id_ruta", p.get("id_ruta"));
        JSONObject anexo = find("anexos", "id", p.get("id_geo"));
        if (route == null || anexo == null || !route.getString("viaje").equals(p.get("codigo"))) {
            return error("Viaje o anexo no válido");
        }
        route.put("id_geo", anexo.getInt("id"));
        return ok().put("msg", "Viaje " + route.getString("viaje") + " asignado a " + anexo.getString("nombre"));
    }

    private JSONObject vertical(Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject route : routesOf(p.get("dni"), "tradicional", p.get("day"))) {
            JSONArray clients = new JSONArray();
            for (JSONObject destino : destinosOf(route, null)) {
                clients.put(destinyRow(destino, route));
            }
            if (clients.length() > 0) {
                data.put(new JSONObject().put("tipo", 0).put("viaje", route.getString("viaje"))
                        .put("id_ruta", route.getInt("id_ruta")).put("cda", route.getString("cda")));
                append(data, clients);
            }
        }
        return data.length() == 0 ? error("Sin destinos programados") : catalogs(ok().put("data", data));
    }

    private JSONObject validateQr(Map<String, String> p) throws JSONException {
        JSONObject route = find("routes", "id_ruta", p.get("id_ruta"));
        JSONObject cda = find("cdas", "id", p.get("cda"));
        if (route == null || cda == null || !route.getString("cda").equals(cda.getString("id"))
                || !cda.getString("qr").equals(p.get("code_data"))) {
            return error("El código QR no corresponde al CDA de la ruta");
        }
        String mode = String.valueOf(p.get("mode"));
        if (mode.equals("salida_cda") && !route.has("salida_cda")) {
            route.put("salida_cda", true);
            return ok().put("msg", "Salida del " + cda.getString("nombre") + " registrada");
        }
        if (mode.equals("ingreso_cda") && route.has("salida_cda") && !route.has("ingreso_cda")) {
            route.put("ingreso_cda", true);
            return ok().put("msg", "Ingreso al " + cda.getString("nombre") + " registrado");
        }
        return error(mode.equals("ingreso_cda") && !route.has("salida_cda")
                ? "Primero registre la salida del CDA" : "Ese paso ya fue registrado");
    }

    private JSONObject horizontal(Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject route : routesOf(p.get("dni"), "tradicional", "0")) {
            JSONArray clients = new JSONArray();
            for (JSONObject destino : destinosOf(route, p.get("id_estado"))) {
                clients.put(destinyRow(destino, route));
            }
            if (clients.length() > 0) {
                data.put(new JSONObject().put("tipo", 0).put("viaje", route.getString("viaje")));
                append(data, clients);
            }
        }
        return ok().put("data", data).put("motivo_rechazo", db.getJSONArray("motivo_rechazo"));
    }

    private JSONObject moderno(Map<String, String> p) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject route : routesOf(p.get("dni"), "moderno", null)) {
            for (JSONObject destino : destinosOf(route, null)) {
                data.put(destinyRow(destino, route));
            }
        }
        return data.length() == 0 ? error("Sin destinos programados") : catalogs(ok().put("data", data));
    }

    private JSONObject updateDestiny(Map<String, String> p) throws JSONException {
        JSONObject destino = find("destinos", "id", p.get("id"));
        if (destino == null || find("states", "id", p.get("id_estado")) == null) {
            return error("Destino o estado no válido");
        }
        destino.put("id_estado", Integer.parseInt(p.get("id_estado")));
        for (String key : new String[]{"id_repaso", "rechazos", "id_rechazo", "notacredito", "id_notacredito",
                "mobile_latitud", "mobile_longitud"}) {
            if (p.containsKey(key)) {
                destino.put(key, p.get(key));
            }
        }
        return ok().put("msg", "Destino actualizado");
    }

    private JSONObject driverRoute(Map<String, String> p) throws JSONException {
        for (JSONObject route : routesOf(p.get("dni"), "tradicional", "0")) {
            return ok().put("data", new JSONObject().put("id_ruta", route.getString("id_ruta")).put("viaje", route.getString("viaje")));
        }
        return error("No tiene ruta asignada hoy");
    }

    private JSONObject autoventaClients(Map<String, String> p) throws JSONException {
        JSONObject route = find("routes", "id_ruta", p.get("id_ruta"));
        if (route == null) {
            return error("Ruta no encontrada");
        }
        String search = p.getOrDefault("search", "");
        JSONArray data = new JSONArray().put(new JSONObject().put("type", 1).put("description", "programado"));
        for (JSONObject destino : destinosOf(route, null)) {
            addIfMatches(data, route, find("clientes", "id", destino.getString("cliente_id")), "1", search);
        }
        data.put(new JSONObject().put("type", 1).put("description", "no programado"));
        JSONArray extra = added.getOrDefault(route.getString("id_ruta"), new JSONArray());
        for (int i = 0; i < extra.length(); i++) {
            addIfMatches(data, route, find("clientes", "id", extra.getString(i)), "0", search);
        }
        return data.length() == 2 ? error("No se encontraron clientes") : ok().put("data", data);
    }

    private JSONObject recordSale(Map<String, String> p, boolean update) throws JSONException {
        String key = p.get("id_ruta") + "/" + p.get("id_cliente");
        if (update != sales.containsKey(key)) {
            return error(update ? "No hay venta registrada para el cliente" : "La venta ya fue registrada");
        }
        JSONObject sold = new JSONObject(p.get("sku_vendidos"));
        JSONArray articulos = new JSONArray();
        for (JSONObject articulo : objects(sold.getJSONArray("articulos"))) {
            if (articulo.getDouble("cantidad") > 0) {
                articulos.put(articulo);
            }
        }
        sales.put(key, new JSONObject().put("dni", p.get("dni")).put("id_ruta", p.get("id_ruta"))
                .put("id_cliente", p.get("id_cliente")).put("cajas", p.get("cajas"))
                .put("observaciones", p.get("observaciones")).put("articulos", articulos)
                .put("total", sold.getDouble("total")));
        return ok().put("msg", update ? "Venta actualizada" : "Venta registrada");
    }

    private JSONObject saleSkus(Map<String, String> p) throws JSONException {
        JSONObject sale = sales.get(p.get("id_ruta") + "/" + p.get("id_cliente"));
        if (sale == null) {
            return error("No hay venta registrada para el cliente");
        }
        JSONArray articulos = sale.getJSONArray("articulos");
        JSONArray descripcion = new JSONArray(), cdart = new JSONArray(), cantidad = new JSONArray();
        for (int i = 0; i < articulos.length(); i++) {
            descripcion.put(articulos.getJSONObject(i).getString("descripcion"));
            cdart.put(articulos.getJSONObject(i).getString("cdart"));
            cantidad.put(articulos.getJSONObject(i).get("cantidad"));
        }
        return ok().put("data", new JSONObject().put("sku_articulo", descripcion).put("sku_cdart", cdart)
                .put("sku_cantidad", cantidad).put("sku_total", sale.get("total")));
    }

    private JSONObject skus(Map<String, String> p) throws JSONException {
        JSONArray descripcion = new JSONArray(), cdart = new JSONArray();
        for (JSONObject sku : objects(filter("skus", "cda_id", p.get("cda_id")))) {
            if (sku.getString("canal").equals(p.get("canal_id"))) {
                descripcion.put(sku.getString("descripcion"));
                cdart.put(sku.getString("cdart"));
            }
        }
        return ok().put("data", descripcion).put("data_cdart", cdart);
    }

    private JSONObject searchClients(Map<String, String> p) throws JSONException {
        JSONObject driver = find("drivers", "dni", p.get("dni"));
        JSONObject route = find("routes", "id_ruta", p.get("id_ruta"));
        if (driver == null || route == null) {
            return error("Ruta no encontrada");
        }
        JSONArray data = new JSONArray();
        for (JSONObject client : objects(filter("clientes", "cda_id", driver.getString("cda_id")))) {
            if (!onRoute(route, client.getString("id"))) {
                addIfMatches(data, route, client, "0", p.getOrDefault("search", ""));
            }
        }
        return ok().put("data", data);
    }

    private JSONObject addClient(Map<String, String> p) throws JSONException {
        JSONObject route = find("routes", "id_ruta", p.get("id_ruta"));
        JSONObject client = find("clientes", "id", p.get("id_cliente"));
        if (route == null || client == null || onRoute(route, client.getString("id"))) {
            return error("El cliente no se puede agregar a la ruta");
        }
        added.computeIfAbsent(route.getString("id_ruta"), k -> new JSONArray()).put(client.getString("id"));
        return ok().put("msg", client.getString("nombre") + " agregado a la ruta");
    }

    private byte[] exportPdf(String dni) throws IOException, JSONException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                text.setLeading(16);
                text.newLineAtOffset(50, 740);
                text.showText("Autoventa - DNI " + dni);
                for (JSONObject sale : sales.values()) {
                    if (!sale.getString("dni").equals(dni)) {
                        continue;
                    }
                    JSONObject client = find("clientes", "id", sale.getString("id_cliente"));
                    text.newLine();
                    text.showText("Ruta " + sale.getString("id_ruta") + " - " + client.getString("id") + " "
                            + client.getString("nombre") + ": " + sale.getString("cajas") + " cajas");
                    JSONArray articulos = sale.getJSONArray("articulos");
                    for (int i = 0; i < articulos.length(); i++) {
                        text.newLine();
                        text.showText("    " + articulos.getJSONObject(i).getString("cdart") + " "
                                + articulos.getJSONObject(i).getString("descripcion") + ": "
                                + articulos.getJSONObject(i).get("cantidad"));
                    }
                }
                text.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    // ---- data

    private JSONObject destinyRow(JSONObject destino, JSONObject route) throws JSONException {
        JSONObject client = find("clientes", "id", destino.getString("cliente_id"));
        JSONObject driver = find("drivers", "dni", route.getString("dni"));
        return new JSONObject().put("tipo", 1).put("id", destino.getInt("id"))
                .put("cliente_id", client.getString("id")).put("cliente_descripcion", client.getString("nombre"))
                .put("ventana_ingreso", destino.getString("ventana_ingreso"))
                .put("ventana_salida", destino.getString("ventana_salida"))
                .put("comercial_cobranza", destino.getString("comercial_cobranza"))
                .put("id_estado", destino.getInt("id_estado"))
                .put("estado_desc", find("states", "id", destino.getString("id_estado")).getString("descripcion"))
                .put("cliente_latitud", client.getString("latitud")).put("cliente_longitud", client.getString("longitud"))
                .put("cajas", destino.getDouble("cajas"))
                .put("motivo_rechazo_desc", find("motivo_rechazo", "id", destino.optString("id_rechazo")).getString("descripcion"))
                .put("motivo_notacredito_desc", find("motivo_notacredito", "id", destino.optString("id_notacredito")).getString("descripcion"))
                .put("cajas_rechazadas", destino.optDouble("rechazos", 0))
                .put("cajas_nota_credito", destino.optDouble("notacredito", 0))
                .put("tipo_carga", driver.getString("tipo_carga"));
    }

    private void addIfMatches(JSONArray data, JSONObject route, JSONObject client, String programado, String search)
            throws JSONException {
        String term = search.toLowerCase();
        if (!client.getString("nombre").toLowerCase().contains(term) && !client.getString("id").toLowerCase().contains(term)) {
            return;
        }
        data.put(new JSONObject().put("type", 0).put("id_cliente", client.getString("id"))
                .put("cliente", client.getString("nombre")).put("ruta", route.getString("ruta"))
                .put("viaje", route.getString("viaje")).put("programado", programado)
                .put("status", sales.containsKey(route.getString("id_ruta") + "/" + client.getString("id")) ? 1 : 0)
                .put("latitud", client.getString("latitud")).put("longitud", client.getString("longitud")));
    }

    private boolean onRoute(JSONObject route, String clientId) throws JSONException {
        for (JSONObject destino : destinosOf(route, null)) {
            if (destino.getString("cliente_id").equals(clientId)) {
                return true;
            }
        }
        return added.getOrDefault(route.getString("id_ruta"), new JSONArray()).toString().contains("\"" + clientId + "\"");
    }

    private Iterable<JSONObject> routesOf(String dni, String tipo, String day) throws JSONException {
        JSONArray routes = new JSONArray();
        for (JSONObject route : objects(filter("routes", "dni", dni))) {
            if ((tipo == null || route.getString("tipo").equals(tipo)) && (day == null || route.getString("day").equals(day))) {
                routes.put(route);
            }
        }
        return objects(routes);
    }

    private Iterable<JSONObject> destinosOf(JSONObject route, String idEstado) throws JSONException {
        JSONArray destinos = new JSONArray();
        for (JSONObject destino : objects(filter("destinos", "id_ruta", route.getString("id_ruta")))) {
            if (idEstado == null || destino.getString("id_estado").equals(idEstado)) {
                destinos.put(destino);
            }
        }
        return objects(destinos);
    }

    private JSONObject find(String table, String key, String value) throws JSONException {
        for (JSONObject row : objects(filter(table, key, value))) {
            return row;
        }
        return null;
    }

    private JSONArray filter(String table, String key, String value) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray all = db.getJSONArray(table);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString(key).equals(value)) {
                rows.put(all.getJSONObject(i));
            }
        }
        return rows;
    }

    private static Iterable<JSONObject> objects(JSONArray array) {
        return () -> new Iterator<JSONObject>() {
            int next = 0;

            public boolean hasNext() {
                return next < array.length();
            }

            public JSONObject next() {
                return array.optJSONObject(next++);
            }
        };
    }

    private static void append(JSONArray data, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            data.put(rows.get(i));
        }
    }

    private JSONObject catalogs(JSONObject answer) throws JSONException {
        return answer.put("states", db.getJSONArray("states")).put("motivo_rechazo", db.getJSONArray("motivo_rechazo"))
                .put("motivo_notacredito", db.getJSONArray("motivo_notacredito"));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    private static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("status", "ERROR").put("msg", msg);
    }

    /** The query's and the body's parameters: a form, or a JSON object whose values are read as text. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.getString(key));
            }
        } else {
            decode(body, params);
        }
        return params;
    }

    private static void decode(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }
}
