/*
 * Keeps a configs object and a fetch time, and also packs them with an experiments array into one
 * JSON object under fixed keys; toString returns that JSON text.
 */
package unnamed;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigResponse {
    public static final int DEFAULT_VERSION;
    public final JSONObject configs;
    public final Date fetchTime;
    public final JSONObject json;

    static {
        DEFAULT_VERSION = 0;
        new Date(0L);
    }

    public RemoteConfigResponse(JSONObject jSONObject, Date date, JSONArray jSONArray) throws JSONException {
        JSONObject jSONObject2 = new JSONObject();
        // put can throw JSONException, which the constructor passes on to its caller.
        jSONObject2.put("configs_key", jSONObject);
        // The date is stored as epoch milliseconds; for example, new Date(0L) becomes 0.
        jSONObject2.put("fetch_time_key", date.getTime());
        jSONObject2.put("abt_experiments_key", jSONArray);
        this.configs = jSONObject;
        this.fetchTime = date;
        this.json = jSONObject2;
    }

    @Override
    public final String toString() {
        return this.json.toString();
    }
}
