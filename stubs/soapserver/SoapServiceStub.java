/*
 * Stand-in for the SOAP web service that the app calls, which can't be had here; compiled with
 * the tests only. An HTTPS server on 127.0.0.1 with a certificate for localhost, that computes
 * each answer from its request:
 * - a body that is well-formed XML, or a GET, which has none: 200 and a SOAP envelope that
 *   carries back the request's method, the Cookie header it received and the body's root element;
 * - a body whose root element is OneWay, a one-way message: 202 and no body;
 * - a body that is not: 500 and a SOAP Fault that names the parse error;
 * - a non-empty X-Infor-TenantId header: also a Set-Cookie that opens a session for that tenant.
 * It is a plain SSLServerSocket so that "Set-Cookie" goes out as written.
 */
package soapserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SoapServiceStub implements Closeable {

    private static final String TENANT_HEADER = "X-Infor-TenantId";
    private static final String ONE_WAY = "OneWay";
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";

    private final SSLServerSocket server;
    private final AtomicInteger sessions = new AtomicInteger();

    /**
     * Serves on 127.0.0.1 at port (0 = a free one) with the key in a PKCS12 key store.
     */
    public SoapServiceStub(int port, String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "SoapServiceStub");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                answer(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // A client that refused the certificate or went away: serve the next one.
            }
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        String method = readLine(in).split(" ")[0];
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));

        int status = 200;
        String content;
        try {
            DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            parser.setErrorHandler(new DefaultHandler());
            String root = method.equals("GET") ? ""
                    : parser.parse(new ByteArrayInputStream(body)).getDocumentElement().getTagName();
            if (root.equals(ONE_WAY)) {
                status = 202;
            }
            content = "<EchoResponse><method>" + escape(method) + "</method><cookie>"
                    + escape(headers.getOrDefault("Cookie", "")) + "</cookie><root>" + escape(root) + "</root></EchoResponse>";
        } catch (SAXException | ParserConfigurationException e) {
            status = 500;
            content = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(e.getMessage())
                    + "</faultstring></soap:Fault>";
        }
        byte[] response = status == 202 ? new byte[0] : String.format(ENVELOPE, content).getBytes(StandardCharsets.UTF_8);

        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status)
                .append(status == 200 ? " OK" : status == 202 ? " Accepted" : " Internal Server Error")
                .append("\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: ").append(response.length)
                .append("\r\nConnection: close\r\n");
        String tenant = headers.get(TENANT_HEADER);
        if (tenant != null && !tenant.isEmpty()) {
            head.append("Set-Cookie: SESSIONID=").append(tenant).append('-').append(sessions.incrementAndGet())
                    .append("; Path=/\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("Connection closed inside the request head");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
