package com.syritro.GPSguidance;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

public final class DontPanicAPI {

    public static final String API_INTENT_ACTION = "hr.mireo.dp.api";
    public static final String API_INTENT_RESPONSE = "hr.mireo.dp.api_response";

    public static final String navigate = "navigate";
    public static final String show = "show";
    public static final String search = "search";
    public static final String clear_route = "clear_route";
    public static final String add_shared_location = "add_shared_location";
    public static final String destination_changed = "destination_changed";
    public static final String get_geo_address_response = "get_geo_address_response";

    public static class ApiMessage {
        public int requestId = -1;
        public String operation = "";
        public String data = "";
    }

    public static class Message {
        /**
         * -1 matches the default parseResponse uses when an intent has no "id" extra.
         */
        public int requestId = -1;
        public String action = "";
        public String data = "";

        public Message() {
        }

        public Message(int reqid, String act, String dt) {
            requestId = reqid;
            action = act;
            data = dt;
        }
    }

    public static String formatURI(String command, String city, String pos_code, String street, String poi, String house_number, double lon, double lat) {
        boolean first = true;
        StringBuilder buffer = new StringBuilder();
        buffer.append("dp")
                .append("://")
                .append(command);

        if (city != null && city.length() > 0) {
            buffer.append(first ? "?" : "&")
                    .append("ct=")
                    .append(URLEncoder.encode(city));
            first = false;
        }

        if (pos_code != null && pos_code.length() > 0) {
            buffer.append(first ? "?" : "&")
                    .append("pl=")
                    .append(URLEncoder.encode(pos_code));
            first = false;
        }

        if (street != null && street.length() > 0) {
            buffer.append(first ? "?" : "&")
                    .append("s=")
                    .append(URLEncoder.encode(street));
            first = false;
        }

        if (house_number != null && house_number.length() > 0) {
            buffer.append(first ? "?" : "&")
                    .append("hn=")
                    .append(URLEncoder.encode(house_number));
            first = false;
        }

        if (poi != null && poi.length() > 0) {
            buffer.append(first ? "?" : "&")
                    .append("pn=")
                    .append(URLEncoder.encode(poi));
            first = false;
        }

        // Coordinates are added only when both are non-zero, so 0.0 serves as "no position".
        // Locale.US keeps a dot decimal separator, and %f gives six decimals with the latitude
        // first. Lat 45.8 and lon 15.97 become p=45.800000+15.970000, because encoding turns the
        // space into "+".
        if (lon != 0.0 && lat != 0.0) {
            buffer.append(first ? "?" : "&")
                    .append("p=")
                    .append(URLEncoder.encode(String.format(Locale.US, "%f %f", lat, lon)));
        }
        Log.e("MIREO", buffer.toString());
        return buffer.toString();
    }

    /**
     * Maps short query keys to readable names, e.g. "ct" to "city". A key is present only if its
     * parameter was; getQueryParameter has already decoded its value. Any parse failure yields an
     * empty table, never null.
     */
    public static Hashtable<String, String> parseGeoAddress(String uri) {
        Hashtable<String, String> table = new Hashtable<String, String>();

        try {
            Uri obj = Uri.parse(uri);
            String value;

            value = obj.getQueryParameter("ct");
            if (value != null) {
                table.put("city", value);
            }

            value = obj.getQueryParameter("s");
            if (value != null) {
                table.put("street", value);
            }

            value = obj.getQueryParameter("pn");
            if (value != null) {
                table.put("poi", value);
            }

            value = obj.getQueryParameter("pl");
            if (value != null) {
                table.put("postal_code", value);
            }

            value = obj.getQueryParameter("hn");
            if (value != null) {
                table.put("house_number", value);
            }

            value = obj.getQueryParameter("p");
            if (value != null) {
                table.put("coordinate", value);
            }
        } catch (Exception ex) {
            // ignore
        }
        return table;
    }

    /**
     * The URI goes in the intent's data. The caller's id goes in the "id" extra, the same key
     * createResponse and parseResponse use for responses.
     */
    public static Intent createRequest(int requestId, String command, String city, String pos_code, String street, String poi, String house_number, double lon, double lat) {
        String uri = formatURI(command, city, pos_code, street, poi, house_number, lon, lat);

        Intent intent = new Intent(API_INTENT_ACTION);
        intent.setData(Uri.parse(uri));
        intent.putExtra("id", requestId);
        return intent;
    }

    /**
     * Writes the three Message fields under the keys parseResponse reads, so a Message survives a
     * round trip through these two methods.
     */
    public static Intent createResponse(Message message) {
        Intent intent = new Intent(API_INTENT_RESPONSE);
        intent.putExtra("id", message.requestId);
        intent.putExtra("cmd", message.action);
        intent.putExtra("data", message.data);
        return intent;
    }

    /**
     * Returns null for any intent whose action is not API_INTENT_RESPONSE. A missing "id" extra
     * gives -1, and missing "cmd" or "data" extras leave those fields null rather than empty.
     */
    public static Message parseResponse(Intent data) {
        Message message = null;
        if (data.getAction().equals(API_INTENT_RESPONSE)) {
            message = new Message();
            message.requestId = data.getIntExtra("id", -1);
            message.action = data.getStringExtra("cmd");
            message.data = data.getStringExtra("data");
        }
        return message;
    }


}
