package pe.tormeria.sim_acl_operacion.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON object read without exceptions: a missing key gives "", 0 or 0.0, and a null or
 * malformed text gives an empty object.
 */
public class DestinyDetailsExtract {

    private final JSONObject object;

    public DestinyDetailsExtract(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            parsed = new JSONObject();
        }
        object = parsed;
    }

    public DestinyDetailsExtract(JSONObject json) {
        object = json != null ? json : new JSONObject();
    }

    public String getString(String key) {
        return object.optString(key, "");
    }

    public int getInt(String key) {
        return object.optInt(key, 0);
    }

    public double getDouble(String key) {
        return object.optDouble(key, 0.0);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
