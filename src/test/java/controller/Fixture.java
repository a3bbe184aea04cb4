/*
 * Shared test setup: up() starts the local servers from StandIns, points the exchange and OIDC
 * system properties at them, launches three openssl OCSP responders and JavaFX, then builds the
 * two applications whose page bridge the controllers call. press() loads a window from its FXML on
 * the FX thread, injects webparams and a PIN, fires the button and returns the label plus the page
 * lines captured from stdout. signedBy() checks a signature against a reader folder's card
 * keystore, and reader() selects that folder through a system property.
 */
package controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import app.FXSmartCardVerify;
import app.FXStudMoveUpload;
import standins.StandIns;

/**
 * Starts what the jobs need once per test JVM: the stand-in servers, the openssl OCSP responders,
 * JavaFX and the two applications that own the page bridge; presses a window's button.
 */
final class Fixture {
    /**
     * A JSON fragment with no braces, so tests splice it into larger objects, e.g. "{" + SCHOOL +
     * "}".
     */
    static final String SCHOOL = "\"url\":\"" + StandIns.SCHOOL_URL + "\",\"sessionid\":\"s1\",\"useragent\":\"JUnit\"";
    /**
     * Each row is a folder under stubs/pki and the port its responder listens on; the ports must
     * match those the ss check waits for.
     */
    private static final String[][] RESPONDERS = {{"xca2", "9881"}, {"moica", "9882"}, {"gca", "9883"}};
    private static final List<Process> responders = new ArrayList<>();
    /**
     * Guards the one-time start; Platform.startup throws when called a second time in the same
     * JVM.
     */
    private static boolean up;

    /** What a window showed after its button was pressed, and what the page was handed. */
    record Shown(String label, String page) {
    }

    static synchronized void up() throws Exception {
        if (up) {
            return;
        }
        StandIns.start();
        // Set before anything is built, because Xcaexchange_Service reads xcaexchange.url when it
        // is constructed.
        System.setProperty("xcaexchange.url", StandIns.EXCHANGE_URL);
        System.setProperty("oidc.api", StandIns.OIDC_API);
        System.setProperty("oidc.api.user", "api");
        System.setProperty("oidc.api.password", "oidcuser");
        startResponders();
        // Kills the openssl children when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(Fixture::stopResponders));
        Platform.startup(() -> { });
        // The controllers reach these through getInstance(), so both exist before any press.
        new FXSmartCardVerify();
        new FXStudMoveUpload();
        up = true;
    }

    /** Whether the sign certificate of the card in that reader folder signed data. */
    static boolean signedBy(String folder, String data, String signed) throws Exception {
        KeyStore card = KeyStore.getInstance("PKCS12");
        // Takes the first file in the folder, so each reader folder is expected to hold one
        // keystore; an empty or missing folder fails here.
        try (InputStream in = new FileInputStream(new File("stubs/readers", folder).listFiles()[0])) {
            card.load(in, null);
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(card.getCertificate("sign"));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(signed));
    }

    static void reader(String folder) {
        System.setProperty("chttl.reader", "stubs/readers/" + folder);
    }

    static void startResponders() throws Exception {
        for (String[] responder : RESPONDERS) {
            String dir = "stubs/pki/" + responder[0] + "/";
            // Output is discarded so a full pipe never blocks a responder, and -ignore_err keeps
            // it serving after a bad request.
            responders.add(new ProcessBuilder("openssl", "ocsp", "-index", dir + "index.txt", "-CA", dir + "ca.pem",
                "-rsigner", dir + "ocsp.pem", "-rkey", dir + "ocsp.key", "-port", responder[1], "-ignore_err")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        }
        // Waits for the ports with ss: a bare connect would hang openssl's responder.
        for (int i = 0; i < 100; i++) {
            // The trailing space keeps ":9881" from matching a longer port; up to 100 polls of 100
            // ms, about ten seconds.
            String ports = new String(new ProcessBuilder("ss", "-ltn").start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (ports.contains(":9881 ") && ports.contains(":9882 ") && ports.contains(":9883 ")) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("OCSP responders did not start");
    }

    static void stopResponders() {
        for (Process responder : responders) {
            responder.destroy();
            try {
                // Waits for exit so the port is free when RulesTest calls startResponders again.
                responder.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Emptied so a later stop does not touch dead processes and restarts do not pile up
        // entries.
        responders.clear();
    }

    /** Loads the window's FXML, hands it the webparams, types the PIN and presses the button. */
    static Shown press(String fxml, String webparams, String pin) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        CompletableFuture<String> label = new CompletableFuture<>();
        // Loading FXML and firing the button must happen on the FX thread; the future carries the
        // label or the failure back.
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(Fixture.class.getResource("/ui/" + fxml + ".fxml"));
                loader.load();
                Object controller = loader.getController();
                controller.getClass().getMethod("setWebparams", String.class).invoke(controller, webparams);
                ((PasswordField) loader.getNamespace().get("pincode")).setText(pin);
                // stdout is swapped only around fire(), and restored in finally even when loading
                // or firing throws.
                System.setOut(new PrintStream(page, true, StandardCharsets.UTF_8));
                ((Button) loader.getNamespace().get("button")).fire();
                // fire() runs the handler synchronously, so the label already holds the result
                // here.
                label.complete(((Label) loader.getNamespace().get("message")).getText());
            } catch (Throwable e) {
                label.completeExceptionally(e);
            } finally {
                System.setOut(out);
            }
        });
        // Two minutes bound card access, OCSP and HTTP before the test fails.
        String shown = label.get(2, TimeUnit.MINUTES);
        // The stand-in servers in this JVM print too; the page's lines are those it evaluated.
        return new Shown(shown, page.toString(StandardCharsets.UTF_8).lines()
            .filter(line -> line.startsWith("page eval: ")).collect(Collectors.joining("\n")));
    }

    private Fixture() {
    }
}
