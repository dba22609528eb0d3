/*
 * Stand-in for the app's content server: the PrestaShop-style webservice (/Site/api/...) and the
 * phpThumb image script, which can't be had here. JDK only:
 *
 *     java stubs/ContentServer.java PORT [DATA_DIR]
 *
 * It listens on 127.0.0.1:PORT for proxy-style requests, so the app's own URLs (events.example,
 * content-host.example, youthcapital.example) reach it when the JVM runs with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -Djsoup.useHttpClient=false. DATA_DIR
 * (stubs/content by default) holds products.xml and the source images img/ID.jpg. The ws_key is
 * not checked.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ContentServer {

	private static final String XLINK = "http://www.w3.org/1999/xlink";

	private static File dataDir;
	private static Document store;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		dataDir = new File(args.length > 1 ? args[1] : "stubs/content");
		store = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataDir, "products.xml"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ContentServer::handle);
		server.start();
		System.out.println("ContentServer on 127.0.0.1:" + args[0] + ", data " + dataDir);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			// Only single categories and products by id are served here; list endpoints and every
			// other resource of the real webservice get a plain-text 404 instead.
			if (path.startsWith("/Site/api/categories/"))
				category(ex, host, path.substring("/Site/api/categories/".length()));
			else if (path.startsWith("/Site/api/products/"))
				product(ex, path.substring("/Site/api/products/".length()));
			else if (path.endsWith("/phpThumb.php"))
				thumb(ex, query(ex.getRequestURI().getRawQuery()));
			else
				send(ex, 404, "text/plain", "not found".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes());
		} finally {
			ex.close();
		}
	}

	/** The products whose categories hold the id, as the category's product associations. */
	private static void category(HttpExchange ex, String host, String id) throws Exception {
		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) out.appendChild(out.createElement("prestashop"));
		root.setAttribute("xmlns:xlink", XLINK);
		// The real webservice fills the category element with the category's own fields, such as
		// its name; here it carries only the id and the product associations.
		Element category = (Element) root.appendChild(out.createElement("category"));
		category.appendChild(out.createElement("id")).setTextContent(id);
		Element products = (Element) category.appendChild(out.createElement("associations"))
				.appendChild(out.createElement("products"));
		NodeList all = store.getDocumentElement().getElementsByTagName("product");
		for (int i = 0; i < all.getLength(); i++) {
			Element p = (Element) all.item(i);
			NodeList categories = ((Element) p.getElementsByTagName("categories").item(0)).getElementsByTagName("id");
			for (int j = 0; j < categories.getLength(); j++) {
				if (categories.item(j).getTextContent().trim().equals(id)) {
					String pid = text(p, "id");
					Element link = (Element) products.appendChild(out.createElement("product"));
					link.setAttribute("xlink:href", "http://" + host + "/Site/api/products/" + pid);
					link.setTextContent(pid);
				}
			}
		}
		sendXml(ex, root);
	}

	private static void product(HttpExchange ex, String id) throws Exception {
		NodeList all = store.getDocumentElement().getElementsByTagName("product");
		for (int i = 0; i < all.getLength(); i++) {
			Element p = (Element) all.item(i);
			if (text(p, "id").equals(id)) {
				Element root = p.getOwnerDocument().createElement("prestashop");
				root.setAttribute("xmlns:xlink", XLINK);
				root.appendChild(p.cloneNode(true));
				sendXml(ex, root);
				return;
			}
		}
		// PrestaShop reports an unknown id as an XML errors document, while this stub answers with
		// plain text.
		send(ex, 404, "text/plain", ("no product " + id).getBytes());
	}

	/** src names the image by its last path segment; w and h scale it, zc=1 crops it to fill w by h. */
	private static void thumb(HttpExchange ex, Map<String, String> q) throws IOException {
		String src = q.getOrDefault("src", "");
		File file = new File(new File(dataDir, "img"), src.substring(src.lastIndexOf('/') + 1));
		if (src.isEmpty() || !file.isFile()) {
			send(ex, 404, "text/plain", ("no image " + src).getBytes());
			return;
		}
		int w = Integer.parseInt(q.getOrDefault("w", "0"));
		int h = Integer.parseInt(q.getOrDefault("h", "0"));
		if (w == 0 && h == 0) {
			send(ex, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
			return;
		}
		BufferedImage in = ImageIO.read(file);
		double sw = (double) w / in.getWidth(), sh = (double) h / in.getHeight();
		boolean crop = "1".equals(q.get("zc")) && w > 0 && h > 0;
		double s = crop ? Math.max(sw, sh) : (w == 0 ? sh : h == 0 ? sw : Math.min(sw, sh));
		int outW = crop ? w : (int) Math.round(in.getWidth() * s);
		int outH = crop ? h : (int) Math.round(in.getHeight() * s);
		int drawW = (int) Math.round(in.getWidth() * s), drawH = (int) Math.round(in.getHeight() * s);
		BufferedImage out = new BufferedImage(Math.max(outW, 1), Math.max(outH, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(in, (outW - drawW) / 2, (outH - drawH) / 2, drawW, drawH, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The output is always JPEG, whatever the source format, and any f parameter is ignored,
		// whereas phpThumb uses f to pick the output format.
		ImageIO.write(out, "jpg", bytes);
		send(ex, 200, "image/jpeg", bytes.toByteArray());
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static void sendXml(HttpExchange ex, Element root) throws Exception {
		StringWriter xml = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// One element a line, as the webservice writes it: a list's text() then reads "2 6".
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(root), new StreamResult(xml));
		send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
