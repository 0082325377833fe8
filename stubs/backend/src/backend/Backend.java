// Stands in for the shop's SOAP web service (Service.asmx), its project upload handler (Upload.ashx)
// and its web server (pages, images, theme files). Start it with start(), or run main() on its own.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int port;
    /** http://127.0.0.1:port, what {base} stands for in the data files. */
    public final String base;
    public final Store store;
    /** Uploaded pictures go to uploadDir/orderheaderid/. */
    public final Path uploadDir;
    private final Path www;
    private final Methods methods;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    private Backend(Path home) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(home.resolve("backend.properties").toFile())) {
            props.load(in);
        }
        port = Integer.parseInt(System.getProperty("backend.port", props.getProperty("port")).trim());
        base = "http://127.0.0.1:" + port;
        store = new Store(home.resolve("data"), base);
        www = home.resolve("www").toAbsolutePath().normalize();
        uploadDir = Files.createTempDirectory("backend-upload");
        methods = new Methods(store);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Service.asmx", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { soap(ex); }
        });
        server.createContext("/Upload.ashx", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { upload(ex); }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { file(ex); }
        });
        server.setExecutor(executor);
    }

    public static Backend start() throws IOException {
        Backend backend = new Backend(Paths.get(System.getProperty("backend.home", "stubs/backend")));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start();
        System.out.println("Backend stand-in listening on " + backend.base + " (SOAP at " + backend.base + "/Service.asmx)");
    }

    private void soap(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder().parse(ex.getRequestBody())
                    .getElementsByTagNameNS("*", "Body").item(0);
            Element call = firstElement(body.getFirstChild());
            Map<String, String> params = new LinkedHashMap<String, String>();
            for (Element e = firstElement(call.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
                params.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent());
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            action = action == null ? "" : action.replace("\"", "");
            String name = action.isEmpty() ? call.getLocalName() : action.substring(action.lastIndexOf('/') + 1);
            System.out.println("[backend] " + name + " " + params);
            Method method;
            try {
                method = Methods.class.getMethod(name, Map.class);
            } catch (NoSuchMethodException e) {
                fault(ex, "Unknown method " + name);
                return;
            }
            String result;
            synchronized (store) {
                result = (String) method.invoke(methods, params);
            }
            send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"" + XSI
                    + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><" + name
                    + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + escape(result) + "</" + name
                    + "Result></" + name + "Response></soap:Body></soap:Envelope>");
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            fault(ex, String.valueOf(cause));
        }
    }

    private static Element firstElement(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
            n = n.getNextSibling();
        return (Element) n;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void fault(HttpExchange ex, String message) throws IOException {
        send(ex, 500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
    }

    /** The project upload: a URL-encoded project JSON part, then the pictures, stored for the project's order. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(ex.getRequestMethod()) || type == null || !type.contains("boundary=")) {
            send(ex, 400, "text/plain", "multipart/form-data POST expected");
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String project = null;
        Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next)
                break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name"), fileName = attribute(head, "filename");
            if (fileName != null)
                pictures.put(Paths.get(fileName).getFileName().toString(), content);
            else if ("projectinfo".equals(name))
                project = URLDecoder.decode(new String(content, StandardCharsets.UTF_8).trim(), "UTF-8");
            at = next;
        }
        if (project == null) {
            send(ex, 400, "text/plain", "projectinfo missing");
            return;
        }
        int orderId = new Gson().fromJson(project, JsonObject.class).get("orderHeaderId").getAsInt();
        System.out.println("[backend] Upload order " + orderId + " " + pictures.keySet());
        synchronized (store) {
            Store.Order order = store.order(orderId);
            if (order == null) {
                send(ex, 404, "text/plain", "No order " + orderId);
                return;
            }
            Path dir = Files.createDirectories(uploadDir.resolve(String.valueOf(orderId)));
            List<String> names = new ArrayList<String>();
            for (Map.Entry<String, byte[]> picture : pictures.entrySet()) {
                Files.write(dir.resolve(picture.getKey()), picture.getValue());
                names.add(picture.getKey());
            }
            order.files = names;
            order.project = project;
        }
        send(ex, 200, "text/plain", "OK");
    }

    private static String attribute(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0)
            i = head.indexOf(";" + key + "=\"");
        if (i < 0)
            return null;
        int from = i + key.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** Pages, images and theme files under www/. */
    private void file(HttpExchange ex) throws IOException {
        Path file = www.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String name = file.getFileName().toString().toLowerCase();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".xml") ? "text/xml" : name.endsWith(".zip")
                ? "application/zip" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
