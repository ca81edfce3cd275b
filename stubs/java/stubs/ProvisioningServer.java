/*
 * Stand-in for the provisioning server, a licence server that can't be had here. It records the
 * devices that send the join form and always refuses the licence: nothing it answers activates
 * the application.
 */
package stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvisioningServer extends JsonServer {
	/** imei -> the join form it sent */
	public final Map<String, String> registered = new HashMap<String, String>();

	public ProvisioningServer(int port) throws IOException {
		super(port);
	}

	@Override
	protected Object answer(String imei, String[] path, String body) throws Exception {
		switch (path[0]) {
		case "downloadProvisioning":
			JSONArray data = new JSONArray();
			if (registered.containsKey(imei))
				data.put(new JSONObject().put("activated", "0"));
			return response("ok").put("data", data);
		case "registerNewDevice":
			registered.put(imei, body);
			return response("joinFormOK");
		case "activateLicence":
			return response("notActivated");
		default:
			throw new IllegalArgumentException(path[0]);
		}
	}
}
