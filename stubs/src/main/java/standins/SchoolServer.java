package standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the school server page that the exchange posts to. getkey=true: a DH key
 * agreement on the client's p, g and public value, answered with this side's public value in
 * Base64. getkey=false: the answer, AES/ECB/PKCS5Padding under the hex MD5 of the shared secret,
 * in Base64: curr_seme gets that semester's transfer records, xcaexchangemsg the message and a
 * reply, anything else the grade records.
 */
public class SchoolServer implements HttpHandler {
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String reply;
        int status = 200;
        try {
            reply = "true".equals(form.get("getkey")) ? agree(form) : encrypt(keys.get(form.get("sid")), answer(form));
        } catch (GeneralSecurityException | RuntimeException e) {
            status = 500;
            reply = e.toString();
        }
        System.out.println("school server: " + form.keySet() + " -> " + status);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String agree(Map<String, String> form) throws GeneralSecurityException {
        BigInteger p = new BigInteger(form.get("serverp"));
        BigInteger g = new BigInteger(form.get("serverg"));
        BigInteger y = new BigInteger(1, Base64.getDecoder().decode(form.get("serverpk")));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(p, g));
        KeyPair pair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(y, p, g)), true);
        String key = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(agreement.generateSecret()));
        keys.put(form.get("sid"), key.getBytes(StandardCharsets.US_ASCII));
        return Base64.getEncoder().encodeToString(((DHPublicKey) pair.getPublic()).getY().toByteArray());
    }

    private String answer(Map<String, String> form) throws IOException {
        if (form.containsKey("curr_seme")) {
            JSONArray semester = new JSONArray();
            for (Object record : records("studmove.json")) {
                if (form.get("curr_seme").equals(((org.json.JSONObject) record).getString("curr_seme"))) {
                    semester.put(record);
                }
            }
            return semester.toString();
        }
        if (form.containsKey("xcaexchangemsg")) {
            return "學校伺服器收到：" + form.get("xcaexchangemsg") + "；回覆：交換測試成功";
        }
        return records("studgrade.json").toString();
    }

    private JSONArray records(String file) throws IOException {
        try (InputStream in = getClass().getResourceAsStream(file)) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String encrypt(byte[] key, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
