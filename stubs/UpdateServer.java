// Stand-in for the update server: serves a folder over https on 127.0.0.1 (a free port) with a self-signed
// certificate from keytool; missing files answer 404. Callers trust it through its field ssl.
// By hand: java stubs/UpdateServer.java FOLDER
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer {
  public final SSLContext ssl = SSLContext.getInstance("TLS");
  private final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

  public UpdateServer(Path folder) throws Exception {
    File store = File.createTempFile("update-server", ".p12");
    store.delete();
    char[] password = "update-server".toCharArray();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-keystore", store.getPath(), "-storepass", new String(password), "-keyalg", "RSA", "-validity", "2",
      "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
    keytool.waitFor();
    KeyStore keys = KeyStore.getInstance(store, password);
    store.delete();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(keys);
    ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
      boolean found = Files.isRegularFile(file);
      byte[] body = found ? Files.readAllBytes(file) : new byte[0];
      exchange.sendResponseHeaders(found ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  /** The https address of {@code name} in the folder. */
  public String url(String name) {
    return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    System.out.println("Serving " + new UpdateServer(Path.of(args[0])).url(""));
  }
}
