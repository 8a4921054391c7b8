/*
 * Stand-in for the RS waybill service (SOAP 1.1) that sync/RSService calls: save_waybill keeps the
 * waybill it is sent and answers its new id and number, close_waybill closes a kept one,
 * chek_service_user checks the service user, get_error_codes lists the error codes below.
 * Service users: one a line, "user password un_id s_user_id" (stubs/rs/users.txt by default).
 * Run: java rs.RsWaybillServer PORT [USERS_FILE]; the app finds it through the param
 * rsServiceAddr = http://127.0.0.1:PORT/WayBillService/WayBillService.asmx
 */
package rs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RsWaybillServer {

    private static final Map<Integer, String> ERRORS = new LinkedHashMap<>();
    static {
        ERRORS.put(-1, "Waybill XML can not be read");
        ERRORS.put(-2, "Seller unique id does not belong to the service user");
        ERRORS.put(-3, "Waybill user id does not belong to the service user");
        ERRORS.put(-4, "Buyer tax code is empty");
        ERRORS.put(-5, "Goods list is empty");
        ERRORS.put(-6, "Goods line has no name, a quantity not above zero or an amount other than quantity x price");
        ERRORS.put(-100, "Service user name or password is wrong");
        ERRORS.put(-101, "Waybill not found");
        ERRORS.put(-102, "Waybill is already closed");
    }

    /** A kept waybill: its owner (service user) and whether it is closed. */
    private static final class Waybill {
        final String su;
        boolean closed;

        Waybill(String su) {
            this.su = su;
        }
    }

    /** user name -> {password, un_id, s_user_id} */
    private static final Map<String, String[]> users = new HashMap<>();
    private static final Map<Integer, Waybill> waybills = new HashMap<>();
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/rs/users.txt"));
        System.out.println("RS waybill stand-in on port " + server.getAddress().getPort());
    }

    /** Starts on the port (0 = any free one) with stubs/rs/users.txt; returns the port. */
    public static int start(int port) throws IOException {
        return start(port, Path.of("stubs/rs/users.txt"));
    }

    private static synchronized int start(int port, Path usersFile) throws IOException {
        users.clear();
        // Kept waybills live only in this process's memory and are dropped on every start, so ids
        // and numbers begin again at 1, unlike the real service, which keeps saved waybills.
        waybills.clear();
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !f[0].startsWith("#")) users.put(f[0], new String[]{f[1], f[2], f[3]});
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path goes to the same handler, so a request is answered whatever follows the port,
        // while the real service answers only at its .asmx address.
        server.createContext("/", RsWaybillServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
            Element request = firstElement(child(envelope, "Body"));
            String op = request.getLocalName();
            String[] user = users.get(text(request, "su"));
            if (user != null && !user[0].equals(text(request, "sp"))) user = null;
            String result;
            switch (op) {
                case "save_waybill":
                    result = saveWaybill(text(request, "su"), user, child(child(request, "waybill"), "WAYBILL"));
                    break;
                case "close_waybill":
                    result = "<close_waybillResult>" + closeWaybill(text(request, "su"), user, text(request, "waybill_id"))
                            + "</close_waybillResult>";
                    break;
                case "chek_service_user":
                    result = "<chek_service_userResult>" + (user != null) + "</chek_service_userResult>"
                            + "<un_id>" + (user != null ? user[1] : "-1") + "</un_id>"
                            + "<s_user_id>" + (user != null ? user[2] : "-1") + "</s_user_id>";
                    break;
                case "get_error_codes":
                    StringBuilder sb = new StringBuilder("<get_error_codesResult><ERROR_CODES>");
                    ERRORS.forEach((id, t) -> sb.append("<ERROR_CODE><ID>").append(id).append("</ID><TEXT>").append(t)
                            .append("</TEXT></ERROR_CODE>"));
                    result = sb.append("</ERROR_CODES></get_error_codesResult>").toString();
                    break;
                default:
                    throw new IllegalArgumentException("unknown operation " + op);
            }
            answer = "<" + op + "Response xmlns=\"http://tempuri.org/\">" + result + "</" + op + "Response>";
        } catch (Exception e) {
            code = 500;
            answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e.getClass().getSimpleName()
                    + "</faultstring></soap:Fault>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + answer
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Checks and keeps the waybill; its answer holds STATUS (0 or an error code), ID and WAYBILL_NUMBER. */
    private static synchronized String saveWaybill(String su, String[] user, Element waybill) {
        int status = 0;
        if (user == null) status = -100;
        else if (waybill == null) status = -1;
        else if (!user[1].equals(text(waybill, "SELER_UN_ID"))) status = -2;
        else if (!user[2].equals(text(waybill, "S_USER_ID"))) status = -3;
        else if (text(waybill, "BUYER_TIN").isEmpty()) status = -4;
        else {
            List<Element> goods = children(child(waybill, "GOODS_LIST"), "GOODS");
            if (goods.isEmpty()) status = -5;
            for (Element g : goods) {
                try {
                    double quantity = Double.parseDouble(text(g, "QUANTITY"));
                    double amount = Double.parseDouble(text(g, "AMOUNT"));
                    if (text(g, "W_NAME").isEmpty() || quantity <= 0
                            || Math.abs(quantity * Double.parseDouble(text(g, "PRICE")) - amount) > 0.01) status = -6;
                } catch (NumberFormatException e) {
                    status = -6;
                }
            }
        }
        int id = 0;
        String number = "";
        if (status == 0) {
            id = waybills.size() + 1;
            number = String.format("%010d", id);
            waybills.put(id, new Waybill(su));
        }
        return "<save_waybillResult><RESULT><STATUS>" + status + "</STATUS><ID>" + id + "</ID><WAYBILL_NUMBER>"
                + number + "</WAYBILL_NUMBER></RESULT></save_waybillResult>";
    }

    /** 1 when the user's kept waybill was closed now, else an error code. */
    private static synchronized int closeWaybill(String su, String[] user, String waybillId) {
        if (user == null) return -100;
        Waybill w;
        try {
            w = waybills.get(Integer.parseInt(waybillId.trim()));
        } catch (NumberFormatException e) {
            w = null;
        }
        if (w == null || !w.su.equals(su)) return -101;
        if (w.closed) return -102;
        w.closed = true;
        return 1;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) list.add((Element) n);
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element firstElement(Element parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }
}
