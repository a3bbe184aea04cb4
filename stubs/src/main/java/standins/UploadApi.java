package standins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the upload API (POST /api/stud-move-upload, /api/stud-grade-upload): 401 without
 * Basic api:oidcuser, 400 when a field is missing, else it keeps the upload and answers 200.
 */
public class UploadApi implements HttpHandler {
    private static final String[] FIELDS = {"signserial", "datetime", "zipori", "currseme", "submit_ip",
        "upload_id", "md5", "signedmd5", "schoolid", "schoolname"};
    private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("api:oidcuser".getBytes(StandardCharsets.UTF_8));

    /** What the API got, with "path" added. */
    public static final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String path = exchange.getRequestURI().getPath();
        if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            try {
                JSONObject upload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (String field : FIELDS) {
                    upload.getString(field);
                }
                byte[] zipped = Base64.getDecoder().decode(upload.getString("zipori"));
                JSONArray records = new JSONArray(new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8));
                System.out.println("upload API " + path + ": " + upload.getString("schoolid") + " " + upload.getString("schoolname")
                    + ", md5 " + upload.getString("md5") + ", signed " + upload.getString("signedmd5").length() + " Base64 characters, "
                    + records.length() + " records");
                received.add(upload.put("path", path));
            } catch (JSONException | IllegalArgumentException | IOException e) {
                status = 400;
            }
        }
        System.out.println("upload API " + path + " -> " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
