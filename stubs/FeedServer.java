// Stand-in for the comic service: a small HTTPS feed server, JDK only, that answers the app's
// fixed hosts (www.strip-reader.example, www.strips-reader.example) on this machine. Every answer
// is computed from a data file (stubs/feed.xml by default), read again whenever it changes.
//
//   java stubs/FeedServer.java [data.xml] [keystore.p12] [port]
//
// The keystore (password "changeit") is made with keytool when it does not exist; the app's JVM
// trusts it through -Djavax.net.ssl.trustStore and reaches this machine through a hosts file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedServer {
    private static final String PASSWORD = "changeit";
    private static final String HOSTS = "dns:www.strip-reader.example,dns:www.strips-reader.example";

    private final File dataFile;
    private long loadedAt = -1;
    private Element data;

    FeedServer(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/feed.xml");
        File keystore = new File(args.length > 1 ? args[1] : "target/feed-server.p12");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "feed",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.strip-reader.example",
                "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        FeedServer feed = new FeedServer(data);
        server.createContext("/", feed::handle);
        server.start();
        System.out.println("Feed server on port " + port + " serving " + data);
    }

    private synchronized Element data() throws Exception {
        if (dataFile.lastModified() != loadedAt) {
            loadedAt = dataFile.lastModified();
            data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        }
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "text/xml; charset=utf-8";
        try {
            Matcher m;
            if (path.equals("/comic/comiclist")) {
                body = comicList();
            } else if ((m = match("/comic/episodecount/(\\d+)/xml", path)) != null) {
                body = yearCounts(m.group(1));
            } else if ((m = match("/comic/episodes/(\\d+)/(\\d+)/(\\d+)/(\\d+)", path)) != null) {
                body = episodes(m.group(1), m.group(2), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
            } else if (path.equals("/product/all/xml")) {
                body = products();
            } else if ((m = match("/images/(banner|episode|thumb|product)/(\\d+)\\.png", path)) != null) {
                body = image(m.group(1), m.group(2));
                type = "image/png";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "max-age=300");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Matcher match(String pattern, String path) {
        Matcher m = Pattern.compile(pattern).matcher(path);
        return m.matches() ? m : null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static boolean shown(Element e) {
        return !"false".equals(e.getAttribute("show"));
    }

    private static String year(Element episode) {
        return episode.getAttribute("date").substring(0, 4);
    }

    private Element comic(String id) throws Exception {
        for (Element c : children(data(), "comic")) {
            if (c.getAttribute("id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** The comic's visible episodes, oldest first. */
    private static List<Element> visibleEpisodes(Element comic) {
        List<Element> result = new ArrayList<>();
        for (Element e : children(comic, "episode")) {
            if (shown(e)) {
                result.add(e);
            }
        }
        result.sort(Comparator.comparing(e -> e.getAttribute("date")));
        return result;
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
    }

    private static byte[] xml(StringBuilder s) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] comicList() throws Exception {
        StringBuilder s = new StringBuilder("<comics" + attr("ts", data().getAttribute("date")) + ">\n");
        for (Element c : children(data(), "comic")) {
            List<Element> visible = visibleEpisodes(c);
            if (!shown(c) || visible.isEmpty()) {
                continue;
            }
            Element latest = visible.get(visible.size() - 1);
            s.append("  <c").append(attr("i", c.getAttribute("id"))).append(attr("t", c.getAttribute("title")))
                .append(attr("s", "show")).append(attr("u", c.getAttribute("website")))
                .append(attr("z", c.getAttribute("zoom"))).append(">\n")
                .append("    <a").append(attr("d", c.getAttribute("author"))).append("/>\n")
                .append("    <le").append(attr("i", latest.getAttribute("id")))
                .append(attr("d", latest.getAttribute("date"))).append(attr("t", latest.getAttribute("title")))
                .append("/>\n  </c>\n");
        }
        return xml(s.append("</comics>\n"));
    }

    private byte[] yearCounts(String comicId) throws Exception {
        Element comic = comic(comicId);
        if (comic == null) {
            return null;
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (Element e : visibleEpisodes(comic)) {
            counts.merge(year(e), 1, Integer::sum);
        }
        StringBuilder s = new StringBuilder("<years>\n");
        counts.forEach((year, count) -> s.append("  <y").append(attr("y", year)).append(attr("k", "" + count)).append("/>\n"));
        return xml(s.append("</years>\n"));
    }

    private byte[] episodes(String comicId, String year, int offset, int limit) throws Exception {
        Element comic = comic(comicId);
        if (comic == null) {
            return null;
        }
        StringBuilder s = new StringBuilder("<episodes>\n");
        children(comic, "episode").stream().filter(e -> year(e).equals(year)).skip(offset).limit(limit).forEach(e -> {
            s.append("  <e").append(attr("i", e.getAttribute("id"))).append(attr("n", e.getAttribute("n")))
                .append(attr("u", "https://www.strip-reader.example/comic/" + comicId + "/" + e.getAttribute("id")))
                .append(attr("d", e.getAttribute("date"))).append(attr("t", e.getAttribute("title")))
                .append(attr("s", shown(e) ? "show" : "hide"));
            for (String[] a : new String[][] {{"a", "alt"}, {"f", "focus"}, {"w", "w"}, {"h", "h"}}) {
                if (e.hasAttribute(a[1])) {
                    s.append(attr(a[0], e.getAttribute(a[1])));
                }
            }
            s.append("/>\n");
        });
        return xml(s.append("</episodes>\n"));
    }

    private byte[] products() throws Exception {
        StringBuilder s = new StringBuilder("<products>\n");
        for (Element p : children(data(), "product")) {
            s.append("  <product").append(attr("id", p.getAttribute("id")))
                .append(attr("comic_id", p.getAttribute("comic"))).append(attr("url", p.getAttribute("url")))
                .append(attr("title", p.getAttribute("title"))).append("/>\n");
        }
        return xml(s.append("</products>\n"));
    }

    /** A plain PNG in a colour of its id; an episode's image has that episode's own size. */
    private byte[] image(String kind, String id) throws Exception {
        int width = 64, height = 64;
        if (kind.equals("banner")) {
            width = 400;
            height = 100;
        } else if (kind.equals("episode")) {
            Element episode = null;
            for (Element e : children(data(), "episode")) {
                if (e.getAttribute("id").equals(id)) {
                    episode = e;
                }
            }
            if (episode == null || !episode.hasAttribute("w") || !episode.hasAttribute("h")) {
                return null;
            }
            width = Integer.parseInt(episode.getAttribute("w"));
            height = Integer.parseInt(episode.getAttribute("h"));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((Integer.parseInt(id) * 0.137f) % 1f, 0.5f, 0.9f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
