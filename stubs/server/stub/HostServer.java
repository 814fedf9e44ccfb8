/*
 * Stand-in for the outside web hosts the app talks to (the app host in UpdateCheck, the engine host
 * in Engine, a trip's api): one small HTTPS server on this machine, 127.0.0.1:443, which the JVM
 * reaches through its hosts file (target/hosts) and trusts through target/truststore.p12, both made
 * by the build. It serves and records only what it is given: each host is a subfolder of its root
 * (<root>/app-host.example/android/version.json answers GET https://app-host.example/android/version.json),
 * a POST appends its body as one line to <root>/<host>/<path>.posted and answers 200, and a host
 * with no folder answers 404.
 *
 * java -cp target/test-classes stub.HostServer <root> [port]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HostServer {
    private final HttpsServer server;
    private final Path root;

    public HostServer(Path root, int port, Path keystore) throws Exception {
        this.root = root;
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public HostServer start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Path dir = root.resolve(host).normalize();
        Path file = dir.resolve(x.getRequestURI().getPath().substring(1)).normalize();
        byte[] body = x.getRequestBody().readAllBytes();
        int code;
        byte[] out = new byte[0];
        if (!dir.startsWith(root) || !file.startsWith(dir) || !Files.isDirectory(dir)) {
            code = 404;
        } else if ("POST".equals(x.getRequestMethod())) {
            Path log = Paths.get(file + ".posted");
            Files.createDirectories(log.getParent());
            Files.write(log, (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            code = 200;
        } else if (Files.isRegularFile(file)) {
            out = Files.readAllBytes(file);
            code = 200;
        } else {
            code = 404;
        }
        System.out.println(x.getRequestMethod() + " https://" + host + x.getRequestURI() + " -> " + code);
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        new HostServer(root, port, Paths.get("target/stub-keystore.p12")).start();
        System.out.println("serving " + root + " on https://127.0.0.1:" + port);
    }
}
