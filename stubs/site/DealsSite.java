// Stand-in for the deals site (www.deals.example), which can't be reached here: a loopback HTTP server
// that serves, from its own changeable lists, only the pages and API the alert engine reads.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public final class DealsSite {
    private static final String PORT_PROPERTY = "deals.site.port";

    public static final class Product {
        final String slug, title, description, keywords;

        public Product(String slug, String title, String description, String keywords) {
            this.slug = slug;
            this.title = title;
            this.description = description;
            this.keywords = keywords;
        }
    }

    public static final class Coupon {
        final String title, code;
        public volatile int views;

        public Coupon(String title, String code, int views) {
            this.title = title;
            this.code = code;
            this.views = views;
        }
    }

    public final List<Product> products = new CopyOnWriteArrayList<>();
    public final List<Coupon> coupons = new CopyOnWriteArrayList<>();
    /** False serves a listing page with no product links, as when the site renders it by script. */
    public volatile boolean listing = true;
    /** Every request's path and query, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
    private final HttpServer server;

    private DealsSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a site and points every https URL on a *.example host in this JVM at it; other
     * https URLs keep the JDK's own handler.
     */
    public static DealsSite start() throws IOException {
        DealsSite site = new DealsSite();
        System.setProperty(PORT_PROPERTY, String.valueOf(site.server.getAddress().getPort()));
        // The factory can be set once per JVM, while each Robolectric sandbox loads this class again.
        if (System.getProperty(PORT_PROPERTY + ".routed") == null) {
            System.setProperty(PORT_PROPERTY + ".routed", "true");
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().endsWith(".example")) return new URL(jdkHttps, url.toExternalForm()).openConnection();
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                            Integer.parseInt(System.getProperty(PORT_PROPERTY)), url.getFile()).openConnection();
                }
            });
        }
        return site;
    }

    /** The next `times` requests answer `status` with an empty body; 200 serves them as usual. */
    public void answer(int status, int times) {
        for (int i = 0; i < times; i++) statuses.add(status);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        Integer forced = statuses.poll();
        if (forced != null && forced == 200) forced = null;
        String body = forced != null ? null
                : path.equals("/products/") ? listingPage()
                : path.equals("/cupones/") ? couponsPage()
                : path.equals("/api/search-suggestions/") ? search(query)
                : path.startsWith("/product/") ? productPage(path.substring("/product/".length()).replace("/", ""))
                : null;
        int status = forced != null ? forced : body == null ? 404 : 200;
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) { gzip.write(bytes); }
            bytes = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type",
                path.startsWith("/api/") ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private String listingPage() {
        StringBuilder html = new StringBuilder("<html><body><main>");
        if (listing) {
            for (Product product : products) {
                html.append("<a href=\"/product/").append(product.slug).append("/\" class=\"card\"><img alt=\"")
                        .append(html(product.title)).append("\"><h3>").append(html(product.title)).append("</h3></a>\n");
            }
        }
        return html.append("</main></body></html>").toString();
    }

    private String productPage(String slug) {
        for (Product product : products) {
            if (!product.slug.equals(slug)) continue;
            return "<html><head><title>" + html(product.title) + "</title>"
                    + "<meta name=\"description\" content=\"" + html(product.description) + "\">"
                    + "<meta name=\"keywords\" content=\"" + html(product.keywords) + "\">"
                    + "</head><body><h1>" + html(product.title) + "</h1></body></html>";
        }
        return null;
    }

    private String couponsPage() {
        StringBuilder html = new StringBuilder("<html><body>");
        for (Coupon coupon : coupons) {
            html.append("<article class=\"coupon\"><h2>").append(html(coupon.title)).append("</h2>")
                    .append("<span class=\"copyable-code\">").append(html(coupon.code)).append("</span>")
                    .append("<span class=\"views\">").append(coupon.views).append(" vistas</span></article>\n");
        }
        return html.append("</body></html>").toString();
    }

    /** Products whose title or slug holds every word of the query. */
    private String search(String query) {
        String[] words = decode(query).toLowerCase(Locale.ROOT).trim().split("\\s+");
        StringBuilder json = new StringBuilder("{\"products\":[");
        for (Product product : products) {
            String text = (product.title + " " + product.slug.replace('-', ' ')).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= text.contains(word);
            if (!all) continue;
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append("{\"url\":\"/product/").append(product.slug).append("/\",\"name\":\"")
                    .append(product.title.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        return json.append("]}").toString();
    }

    private static String decode(String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("q=")) return URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
