/*
 * Stand-in for the back-office HTTP service that sync.SyncModule talks to through
 * sync.WCFConnect; for tests and local runs only. GET "/<Op>/param=<company code>/<args...>"
 * answers are computed from the data file and from the documents the app posts
 * ("POST /<Service>", kept in memory while it runs). The licence check always refuses.
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackOfficeServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String END = "9999-12-31";
    private static HttpServer server;
    private static Map<String, Object> data;
    private static List<Map<String, Object>> docs;
    private static int nextId, nextLine, nextWaybill;

    /** args: port [data file, default stubs/backoffice/data.json] */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/backoffice/data.json"));
        System.out.println("Back-office stand-in listening on port " + args[0]);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void start(int port, File dataFile) throws IOException {
        data = JSON.readValue(dataFile, LinkedHashMap.class);
        docs = new ArrayList<>(table("documents"));
        nextId = 1;
        nextLine = 1;
        nextWaybill = 200;
        for (Map<String, Object> doc : docs) {
            nextId = Math.max(nextId, i(doc, "id") + 1);
            for (Map<String, Object> line : lines(doc))
                nextLine = Math.max(nextLine, i(line, "id") + 1);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", BackOfficeServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String[] parts = exchange.getRequestURI().getPath().substring(1).split("/", -1);
            if (exchange.getRequestMethod().equals("POST")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> body = JSON.readValue(exchange.getRequestBody(), LinkedHashMap.class);
                answer = post(parts[0], body);
            } else {
                String code = parts.length > 1 && parts[1].startsWith("param=") ? parts[1].substring(6) : "";
                if (!code.equals("none") && !code.equals(s(obj(data.get("company")), "org_code")))
                    throw new IllegalArgumentException("unknown company " + code);
                answer = JSON.writeValueAsString(get(parts[0], Arrays.copyOfRange(parts, Math.min(2, parts.length), parts.length)));
            }
        } catch (Exception e) {
            // An empty body makes every WCFConnect POST method report a failure.
            status = exchange.getRequestMethod().equals("POST") ? 500 : 404;
            answer = exchange.getRequestMethod().equals("POST") ? "" : String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /*------------------------------------------ values ------------------------------------------*/

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static List<Map<String, Object>> table(String name) {
        return list(data.get(name));
    }

    // Whole numbers print without ".0", so ids read the same from the data file and from the app.
    private static String s(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue()))
            return String.valueOf(((Number) v).longValue());
        return v == null ? "" : String.valueOf(v);
    }

    private static double d(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int i(Map<String, Object> m, String key) {
        return (int) d(m, key);
    }

    private static boolean flag(Map<String, Object> m, String key) {
        return Boolean.TRUE.equals(m.get(key)) || s(m, key).equals("1") || s(m, key).equals("true");
    }

    private static Double money(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int k = 0; k < pairs.length; k += 2)
            row.put((String) pairs[k], pairs[k + 1]);
        return row;
    }

    private static Map<String, Object> byId(String tableName, int id) {
        for (Map<String, Object> r : table(tableName))
            if (i(r, "id") == id) return r;
        return new LinkedHashMap<>();
    }

    // "0" or "" lets everything through; otherwise a comma list of accepted ids.
    private static boolean in(String filter, String value) {
        return filter.isEmpty() || filter.equals("0") || Arrays.asList(filter.split(",")).contains(value);
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    /*----------------------------------------- documents ----------------------------------------*/

    private static List<Map<String, Object>> lines(Map<String, Object> doc) {
        return list(doc.get("lines"));
    }

    private static String day(Map<String, Object> doc) {
        String tdate = s(doc, "tdate");
        return tdate.length() > 10 ? tdate.substring(0, 10) : tdate;
    }

    private static boolean between(Map<String, Object> doc, String from, String to) {
        return day(doc).compareTo(from) >= 0 && day(doc).compareTo(to) <= 0;
    }

    private static List<Map<String, Object>> docs(String kind) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> doc : docs)
            if (s(doc, "kind").equals(kind)) result.add(doc);
        return result;
    }

    private static Map<String, Object> doc(int id) {
        for (Map<String, Object> doc : docs)
            if (i(doc, "id") == id) return doc;
        return null;
    }

    private static String customerName(Map<String, Object> doc) {
        return s(byId("customers", i(doc, "customer")), "name");
    }

    private static String number(Map<String, Object> doc) {
        return s(doc, "waybill").isEmpty() ? "#" + s(doc, "id") : s(doc, "waybill");
    }

    private static String rsWaybill(Map<String, Object> body) {
        return s(body, "rs").equals("1") ? String.format("%07d", nextWaybill++) : "";
    }

    // The stock of a store: the data file's opening stock, less sales and moves out, plus returns
    // and approved moves in. A sub-account > 0 narrows it to that sub-account of a lotto store.
    private static double stock(int store, int product, int sub) {
        double amount = 0;
        for (Map<String, Object> r : table("stock"))
            if (i(r, "store") == store && i(r, "product") == product && (sub <= 0 || i(r, "sub") == sub))
                amount += d(r, "amount");
        for (Map<String, Object> doc : docs) {
            if (sub > 0 && i(doc, "sub") != sub) continue;
            String kind = s(doc, "kind");
            int sign = 0;
            if ((kind.equals("out") || kind.equals("move")) && i(doc, "store") == store) sign = -1;
            else if (kind.equals("return") && i(doc, "store") == store) sign = 1;
            else if (kind.equals("move") && i(doc, "to_store") == store && flag(doc, "approved")) sign = 1;
            for (Map<String, Object> line : lines(doc))
                if (i(line, "product") == product) amount += sign * d(line, "amount");
        }
        return amount;
    }

    private static double sold(Map<String, Object> doc, int product) {
        double amount = 0;
        for (Map<String, Object> line : lines(doc))
            if (i(line, "product") == product) amount += d(line, "amount");
        return amount;
    }

    // Sales and services raise a customer's debt, returns and money received lower it. Documents
    // dated before upTo count (upTo included when inclusive).
    private static double balance(int customer, String upTo, boolean inclusive) {
        double debt = d(byId("customers", customer), "start_debt");
        for (Map<String, Object> doc : docs) {
            int cmp = day(doc).compareTo(upTo);
            if (i(doc, "customer") != customer || cmp > 0 || (cmp == 0 && !inclusive)) continue;
            switch (s(doc, "kind")) {
                case "out":
                case "serviceout":
                    debt += d(doc, "amount");
                    break;
                case "return":
                case "moneyin":
                    debt -= d(doc, "amount");
                    break;
            }
        }
        return debt;
    }

    private static double unpaid(Map<String, Object> sale) {
        double rest = d(sale, "amount");
        for (Map<String, Object> moneyIn : docs("moneyin"))
            for (Map<String, Object> pay : list(moneyIn.get("paydocs")))
                if (i(pay, "doc") == i(sale, "id")) rest -= d(pay, "amount");
        return rest;
    }

    private static List<Map<String, Object>> payDocuments(int customer) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> sale : docs("out")) {
            double rest = unpaid(sale);
            if (i(sale, "customer") != customer || rest < 0.005) continue;
            long days = ChronoUnit.DAYS.between(LocalDate.parse(day(sale)), LocalDate.now());
            result.add(row("id", i(sale, "id"), "doc_num", number(sale), "due_days", (int) days, "rest", money(rest), "pay_date", s(sale, "pay_date")));
        }
        return result;
    }

    private static double price(int customer, int product, int priceId) {
        for (Map<String, Object> r : table("customer_prices"))
            if (i(r, "customer") == customer && i(r, "product") == product) return d(r, "price");
        for (Map<String, Object> r : table("prices"))
            if (i(r, "product") == product && i(r, "price_id") == priceId && s(r, "stdate").isEmpty()) return d(r, "price");
        return 0;
    }

    // Rows with a period count only when periods are asked for and today is inside it.
    private static boolean current(Map<String, Object> r, String periods) {
        return s(r, "stdate").isEmpty()
                || periods.equals("1") && today().compareTo(s(r, "stdate")) >= 0 && today().compareTo(s(r, "etdate")) <= 0;
    }

    private static Map<String, Object> product(int id) {
        return byId("products", id);
    }

    // Quantity the distributor sold of a product over the schedule's period.
    private static double done(Map<String, Object> schedule, int product, String distributor) {
        double amount = 0;
        for (Map<String, Object> sale : docs("out"))
            if (s(sale, "distributor").equals(distributor) && between(sale, s(schedule, "stdate"), s(schedule, "etdate")))
                amount += sold(sale, product);
        return amount;
    }

    /*-------------------------------------------- GET -------------------------------------------*/

    private static Object get(String op, String[] a) {
        List<Map<String, Object>> rows = new ArrayList<>();
        switch (op) {
            case "GetCompanyRs":
                return data.get("company");
            case "GetSettings": {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String serial : new String[]{"*", a[0]})
                    for (Map<String, Object> r : table("settings"))
                        if (s(r, "serial").equals(serial)) values.put(s(r, "name"), s(r, "value"));
                for (Map.Entry<String, Object> e : values.entrySet())
                    rows.add(row("name", e.getKey(), "value", e.getValue()));
                return rows;
            }
            case "GetCustomers":
                return row("customers", table("customers"), "groups", table("customer_groups"), "sub_accounts", table("sub_accounts"),
                        "addresses", table("customer_addresses"), "consignment_terms", table("consignment_terms"));
            case "GetSyncStores":
                return table("stores");
            case "GetLottoInventoryStores":
            case "GetDistributors":
            case "GetCashes":
            case "GetGroupProducts": {
                String name = op.equals("GetLottoInventoryStores") ? "lotto_stores" : op.equals("GetDistributors") ? "distributors"
                        : op.equals("GetCashes") ? "cashes" : "product_groups";
                for (Map<String, Object> r : table(name))
                    rows.add(op.equals("GetGroupProducts") ? r : row("id", i(r, "id"), "name", s(r, "name")));
                return rows;
            }
            case "GetDistributor":
                return byId("distributors", Integer.parseInt(a[0]));
            case "GetProducts":
                return row("products", table("products"), "services", table("services"));
            case "GetProductsAmounts":
                for (Map<String, Object> p : table("products"))
                    for (String store : a[1].split(","))
                        if (in(a[0], s(p, "id")))
                            rows.add(row("prod_id", i(p, "id"), "store_id", Integer.parseInt(store), "amount", stock(Integer.parseInt(store), i(p, "id"), 0)));
                return rows;
            case "GetProductsAmountsSchedules":
                for (Map<String, Object> sc : table("schedules"))
                    if (s(sc, "distributor").equals(a[0]) && today().compareTo(s(sc, "stdate")) >= 0 && today().compareTo(s(sc, "etdate")) <= 0)
                        for (Map<String, Object> item : list(sc.get("items")))
                            rows.add(row("product_id", i(item, "product"), "amount", d(item, "amount"), "done", done(sc, i(item, "product"), a[0])));
                return rows;
            case "GetPrices":
                for (Map<String, Object> r : table("price_types"))
                    if (current(r, a[0])) rows.add(row("id", i(r, "id"), "name", s(r, "name"), "val", d(r, "val")));
                return rows;
            case "GetProductPrices":
                for (Map<String, Object> r : table("prices"))
                    if (current(r, a[0])) rows.add(row("product_id", i(r, "product"), "price_id", i(r, "price_id"), "price", d(r, "price")));
                return rows;
            case "GetCustomerPrices":
                for (Map<String, Object> r : table("customer_prices"))
                    rows.add(row("product_id", i(r, "product"), "customer_id", i(r, "customer"), "price", d(r, "price")));
                return rows;
            case "GetSales":
                return table("sales");
            case "GetStocks":
                return table("stocks");
            case "GetProductImagesCount":
                return table("images").size();
            case "GetProductImages": {
                List<Map<String, Object>> images = table("images");
                int from = Math.min(Integer.parseInt(a[1]), images.size());
                for (Map<String, Object> r : images.subList(from, Math.min(from + Integer.parseInt(a[0]), images.size())))
                    rows.add(row("product_id", i(r, "product"), "img", s(r, "img")));
                return rows;
            }
            case "GetProductsOut":
                // Sales the back office made itself (documents from the data file, not posted ones).
                for (Map<String, Object> sale : docs("out"))
                    if (!sale.containsKey("serial") && in(a[0], s(sale, "distributor")) && in(a[1], s(sale, "store"))) {
                        List<Map<String, Object>> lines = new ArrayList<>();
                        for (Map<String, Object> l : lines(sale))
                            lines.add(row("product", i(l, "product"), "amount", d(l, "amount"), "price", d(l, "price")));
                        rows.add(row("id", i(sale, "id"), "tdate", s(sale, "tdate"), "customer", i(sale, "customer"), "sub", i(sale, "sub"),
                                "amount", d(sale, "amount"), "pay_type", i(sale, "pay_type"), "pay_date", s(sale, "pay_date"),
                                "pay_days", i(sale, "pay_days"), "discount", d(sale, "discount_percent"), "price_type", i(sale, "price_type"),
                                "waybill", s(sale, "waybill"), "comment", s(sale, "comment"), "lines", lines));
                    }
                return rows;
            case "GetProductShipping":
                // The distributor's orders to deliver in the period, each under its shipment number.
                for (Map<String, Object> order : docs("order")) {
                    String shipDay = s(order, "realize_date").isEmpty() ? day(order) : s(order, "realize_date");
                    if (in(a[2], s(order, "distributor")) && shipDay.compareTo(a[0]) >= 0 && shipDay.compareTo(a[1]) <= 0)
                        rows.add(row("wabel_num", "D" + s(order, "id"), "amount", money(d(order, "amount")),
                                "tdate", shipDay + s(order, "tdate").substring(10), "waybill_id", i(order, "id")));
                }
                return rows;
            case "GetNameFromCustomerCode":
                for (String name : new String[]{"customers", "taxpayers"})
                    for (Map<String, Object> r : table(name))
                        if (s(r, "code").equals(a[0])) return s(r, "name");
                return "";
            case "GetCustomerDebt":
                return money(balance(Integer.parseInt(a[0]), END, true));
            case "CheckOverdueDebt":
                for (Map<String, Object> pay : payDocuments(Integer.parseInt(a[0])))
                    if (!s(pay, "pay_date").isEmpty() && s(pay, "pay_date").compareTo(today()) < 0) return false;
                return true;
            case "GetPayDocuments":
                return payDocuments(Integer.parseInt(a[0]));
            case "GetLottoCustomerIdByStoreId":
                return i(byId("lotto_stores", Integer.parseInt(a[0])), "customer");
            case "GetStoreSubAccounts":
                return list(byId("lotto_stores", Integer.parseInt(a[0])).get("sub_accounts"));
            case "GetStoreInventoryProducts": {
                int store = Integer.parseInt(a[0]), customer = i(byId("lotto_stores", store), "customer");
                for (Map<String, Object> p : table("products")) {
                    double amount = stock(store, i(p, "id"), Integer.parseInt(a[1]));
                    if (amount > 0)
                        rows.add(row("id", i(p, "id"), "name", s(p, "name"), "code", s(p, "code"),
                                "price", price(customer, i(p, "id"), 3), "quantity", amount));
                }
                return rows;
            }
            case "GetOperationProducts": {
                Map<String, Object> doc = doc(Integer.parseInt(a[0]));
                if (doc == null) throw new IllegalArgumentException("no operation " + a[0]);
                for (Map<String, Object> l : lines(doc))
                    rows.add(row("id", i(l, "id"), "prod_id", i(l, "product"), "name", s(product(i(l, "product")), "name"),
                            "code", s(product(i(l, "product")), "code"), "amount", d(l, "amount"), "price", d(l, "price")));
                return rows;
            }
            case "GetCustomerInventoryProductPrices": {
                // What the service expects at the customer: the last count plus deliveries since,
                // less returns since.
                int customer = Integer.parseInt(a[0]);
                Map<String, Object> last = null;
                for (Map<String, Object> inv : docs("inventory"))
                    if (i(inv, "customer") == customer && (last == null || s(inv, "tdate").compareTo(s(last, "tdate")) > 0)) last = inv;
                String since = last == null ? "" : s(last, "tdate");
                for (Map<String, Object> p : table("products")) {
                    int id = i(p, "id");
                    double rest = last == null ? 0 : sold(last, id);
                    for (Map<String, Object> doc : docs)
                        if (i(doc, "customer") == customer && s(doc, "tdate").compareTo(since) > 0)
                            rest += s(doc, "kind").equals("out") ? sold(doc, id) : s(doc, "kind").equals("return") ? -sold(doc, id) : 0;
                    rows.add(row("id", id, "price", price(customer, id, i(byId("customers", customer), "price_id")), "rest", rest));
                }
                return rows;
            }
            case "GetReturnPurposes":
                for (Map<String, Object> sale : docs("out"))
                    if (s(sale, "customer").equals(a[0]) && between(sale, a[2], a[3]))
                        for (Map<String, Object> l : lines(sale))
                            if (s(l, "product").equals(a[1]))
                                rows.add(row("id", i(l, "id"), "tdate", day(sale), "purpose", number(sale), "quantity", d(l, "amount"), "price", d(l, "price")));
                return rows;
            case "GetCustomerCycle": {
                int customer = Integer.parseInt(a[0]);
                rows.add(row("start_amount", money(balance(customer, a[1], false)), "end_amount", money(balance(customer, a[2], true))));
                Map<String, String> purposes = new LinkedHashMap<>();
                purposes.put("out", "გაყიდვები");
                purposes.put("moneyin", "თანხები");
                purposes.put("return", "დაბრუნებები");
                purposes.put("order", "შეკვეთები");
                for (Map<String, Object> doc : docs) {
                    String kind = s(doc, "kind");
                    if (i(doc, "customer") != customer || !purposes.containsKey(kind) || !between(doc, a[1], a[2])) continue;
                    boolean paid = kind.equals("moneyin") || kind.equals("return");
                    rows.add(row("id", i(doc, "id"), "date", day(doc), "purpose", purposes.get(kind), "amount", paid ? 0.0 : d(doc, "amount"),
                            "pay_amount", paid ? d(doc, "amount") : 0.0, "waybill_num", s(doc, "waybill"), "full_date", s(doc, "tdate")));
                }
                return rows;
            }
            case "GetCustomersDebt":
            case "GetCustomersDebtByDistributor":
                for (Map<String, Object> c : table("customers")) {
                    double debt = balance(i(c, "id"), a.length > 1 ? a[2] : END, true);
                    if (in(a[0], s(c, "distributor")) && Math.abs(debt) >= 0.005)
                        rows.add(row("name", s(c, "name"), "code", s(c, "code"), "region", s(c, "region"), "address", s(c, "address"), "amount", money(debt)));
                }
                return rows;
            case "GetCustomersDetailDebt":
                for (Map<String, Object> c : table("customers")) {
                    if (!in(a[0], s(c, "distributor"))) continue;
                    double sales = 0, paid = 0;
                    for (Map<String, Object> doc : docs)
                        if (i(doc, "customer") == i(c, "id") && between(doc, a[1], a[2])) {
                            String kind = s(doc, "kind");
                            if (kind.equals("out") || kind.equals("serviceout")) sales += d(doc, "amount");
                            if (kind.equals("moneyin") || kind.equals("return")) paid += d(doc, "amount");
                        }
                    rows.add(row("name", s(c, "name"), "start_rest", money(balance(i(c, "id"), a[1], false)), "in", money(sales),
                            "paid", money(paid), "end_rest", money(balance(i(c, "id"), a[2], true))));
                }
                return rows;
            case "GetBortRestByDistributor":
            case "GetProductFinalRest":
                for (Map<String, Object> st : table("stores")) {
                    boolean wanted = op.equals("GetProductFinalRest") ? in(a[0], s(st, "id"))
                            : flag(st, "is_bort") && s(st, "distributor").equals(a[0]);
                    if (!wanted) continue;
                    for (Map<String, Object> p : table("products")) {
                        double rest = stock(i(st, "id"), i(p, "id"), 0);
                        if (Math.abs(rest) >= 0.0005)
                            rows.add(row("code", s(p, "code"), "name", s(p, "name"), "amount", rest, "rest", rest));
                    }
                }
                return rows;
            case "GetTaraRest":
                for (Map<String, Object> p : table("products")) {
                    if (!s(p, "group_id").equals(a[0])) continue;
                    double rest = 0;
                    for (Map<String, Object> doc : docs)
                        if (s(doc, "customer").equals(a[1]) && in(a[2], s(doc, "distributor")) && day(doc).compareTo(a[3]) <= 0)
                            rest += s(doc, "kind").equals("out") ? sold(doc, i(p, "id")) : s(doc, "kind").equals("return") ? -sold(doc, i(p, "id")) : 0;
                    rows.add(row("name", s(p, "name"), "rest", rest));
                }
                return rows;
            case "GetLottoCustomerSales": {
                Map<Integer, double[]> sums = new LinkedHashMap<>();
                for (Map<String, Object> sale : docs("out"))
                    if (s(sale, "customer").equals(a[2]) && between(sale, a[0], a[1]) && (a[3].equals("0") || s(sale, "sub").equals(a[3])))
                        for (Map<String, Object> l : lines(sale)) {
                            double[] sum = sums.computeIfAbsent(i(l, "product"), k -> new double[2]);
                            sum[0] += d(l, "amount");
                            sum[1] += d(l, "amount") * d(l, "price");
                        }
                for (Map.Entry<Integer, double[]> e : sums.entrySet())
                    rows.add(row("code", s(product(e.getKey()), "code"), "name", s(product(e.getKey()), "name"),
                            "quantity", e.getValue()[0], "amount", money(e.getValue()[1])));
                return rows.subList(Math.min(Integer.parseInt(a[4]), rows.size()), rows.size());
            }
            case "GetStaffAmountSchedules":
                for (Map<String, Object> sc : table("schedules"))
                    rows.add(row("id", i(sc, "id"), "name", s(sc, "name")));
                return rows;
            case "GetStaffAmountScheduleFlow": {
                // probable: the pace so far carried to the end of the period.
                Map<String, Object> sc = byId("schedules", Integer.parseInt(a[0]));
                LocalDate start = LocalDate.parse(s(sc, "stdate")), end = LocalDate.parse(s(sc, "etdate"));
                LocalDate now = LocalDate.now().isAfter(end) ? end : LocalDate.now();
                double elapsed = Math.max(1, ChronoUnit.DAYS.between(start, now) + 1), total = ChronoUnit.DAYS.between(start, end) + 1;
                for (Map<String, Object> item : list(sc.get("items"))) {
                    double done = done(sc, i(item, "product"), a[1]);
                    rows.add(row("name", s(product(i(item, "product")), "name"), "amount", d(item, "amount"), "done_amount", done,
                            "diff", d(item, "amount") - done, "probable", money(done / elapsed * total)));
                }
                return rows;
            }
            case "GetSummIn":
            case "GetTanxisAmogebisReestr":
                for (Map<String, Object> m : docs("moneyin")) {
                    boolean types = op.equals("GetSummIn") ? in(a[2], s(m, "debt_correction")) && in(a[3], s(m, "cash")) : i(m, "debt_correction") == 0;
                    if (types && between(m, a[0], a[1]) && in(a[op.equals("GetSummIn") ? 4 : 2], s(m, "distributor")))
                        rows.add(row("date", day(m), "customer", customerName(m), "amount", money(d(m, "amount"))));
                }
                return rows;
            case "GetZeddebulisReestr":
                for (Map<String, Object> sale : docs("out"))
                    if (between(sale, a[0], a[1]) && in(a[2], s(sale, "distributor")))
                        rows.add(row("num", number(sale), "customer", customerName(sale), "amount", money(d(sale, "amount"))));
                return rows;
            case "GetSalesSummary": {
                Map<String, Double> groups = new LinkedHashMap<>();
                double total = 0;
                for (Map<String, Object> doc : docs)
                    if (in(a[3], s(doc, "kind")) && between(doc, a[0], a[1]) && in(a[4], s(doc, "distributor")))
                        for (Map<String, Object> l : lines(doc)) {
                            Map<String, Object> p = product(i(l, "product"));
                            if (!in(a[2], s(p, "group_id"))) continue;
                            String group = s(byId("product_groups", i(p, "group_id")), "name");
                            groups.put(group, groups.getOrDefault(group, 0.0) + d(l, "amount") * d(l, "price"));
                            total += d(l, "amount") * d(l, "price");
                        }
                for (Map.Entry<String, Double> e : groups.entrySet())
                    rows.add(row("name", e.getKey(), "amount", money(e.getValue())));
                rows.add(row("summ", money(total)));
                return rows;
            }
            case "GetStaffSalesDetaled":
                for (Map<String, Object> sale : docs("out"))
                    if (s(sale, "distributor").equals(a[0]) && between(sale, a[1], a[2]))
                        for (Map<String, Object> l : lines(sale))
                            rows.add(row("date", day(sale), "time", s(sale, "tdate").substring(10).trim(), "name", s(product(i(l, "product")), "name"),
                                    "code", s(product(i(l, "product")), "code"), "quantity", d(l, "amount"), "price", d(l, "price"),
                                    "amount", money(d(l, "amount") * d(l, "price")), "customer", customerName(sale)));
                return rows;
            case "GetSamushaosReestr": {
                // Segments: from, distributor, to, bort store.
                double sales = 0, consignment = 0, received = 0;
                Map<Integer, Double> quantities = new LinkedHashMap<>();
                for (Map<String, Object> doc : docs) {
                    if (!between(doc, a[0], a[2]) || !s(doc, "distributor").equals(a[1])) continue;
                    if (s(doc, "kind").equals("moneyin")) received += d(doc, "amount");
                    if (!s(doc, "kind").equals("out")) continue;
                    sales += d(doc, "amount");
                    if (i(doc, "pay_days") > 0) consignment += d(doc, "amount");
                    for (Map<String, Object> l : lines(doc))
                        quantities.put(i(l, "product"), quantities.getOrDefault(i(l, "product"), 0.0) + d(l, "amount"));
                }
                rows.add(row("consig_sum", money(consignment), "diff_sum", money(sales - received), "out_moneyIn_sum", money(received), "out_sum", money(sales)));
                for (Map.Entry<Integer, Double> e : quantities.entrySet())
                    rows.add(row("product", s(product(e.getKey()), "name"), "out_amount", e.getValue(),
                            "bort_amount", stock(Integer.parseInt(a[3]), e.getKey(), 0)));
                return rows;
            }
            case "GetCustomerInventories": {
                // Segments: customer, from, to.
                Map<Integer, double[]> sums = new LinkedHashMap<>(); // all outs, all counts, last out, last count, diff
                for (Map<String, Object> doc : docs) {
                    boolean inventory = s(doc, "kind").equals("inventory");
                    if (!s(doc, "customer").equals(a[0]) || !between(doc, a[1], a[2]) || !inventory && !s(doc, "kind").equals("out")) continue;
                    for (Map<String, Object> l : lines(doc)) {
                        double[] sum = sums.computeIfAbsent(i(l, "product"), k -> new double[5]);
                        sum[inventory ? 1 : 0] += d(l, "amount");
                        sum[inventory ? 3 : 2] = d(l, "amount");
                        sum[4] += inventory ? d(l, "inv_diff") : 0;
                    }
                }
                for (Map.Entry<Integer, double[]> e : sums.entrySet()) {
                    double[] v = e.getValue();
                    rows.add(row("product_name", s(product(e.getKey()), "name"), "product_code", s(product(e.getKey()), "code"),
                            "all_outs", v[0], "all_invs", v[1], "last_out", v[2], "last_inv", v[3], "diff", money(v[4])));
                }
                return rows;
            }
            case "GetOrderReturns":
                for (Map<String, Object> order : docs("returnorder")) {
                    boolean realized = false;
                    for (Map<String, Object> ret : docs("return"))
                        realized |= i(ret, "order_id") == i(order, "id");
                    if (realized || !in(a[0], s(order, "store"))) continue;
                    List<Map<String, Object>> products = new ArrayList<>();
                    for (Map<String, Object> l : lines(order))
                        products.add(row("id", i(l, "product"), "quantity", d(l, "amount"), "price", d(l, "price")));
                    rows.add(row("id", i(order, "id"), "customer_id", i(order, "customer"), "customer_name", customerName(order),
                            "tdate", s(order, "tdate"), "amount", money(d(order, "amount")), "products", products));
                }
                return rows;
            case "GetMovesInRoad":
                for (Map<String, Object> move : docs("move"))
                    if (between(move, a[0], a[1]) && (in(a[2], s(move, "to_store")) || s(move, "to_store").equals(a[3]))) {
                        double amount = 0;
                        for (Map<String, Object> l : lines(move))
                            amount += d(l, "amount") * d(l, "price");
                        rows.add(row("id", i(move, "id"), "store_id", i(move, "to_store"), "store_name", s(byId("stores", i(move, "store")), "name"),
                                "tdate", s(move, "tdate"), "amount", money(amount), "is_approved", flag(move, "approved")));
                    }
                return rows;
            case "GetCashesInRoad":
            case "GetCashesInReport":
                for (Map<String, Object> m : docs("moneyin")) {
                    boolean road = op.equals("GetCashesInRoad");
                    if (!in(a[road ? 0 : 2], s(m, "distributor")) || flag(m, "approved") == road || !road && !between(m, a[0], a[1])) continue;
                    rows.add(row("id", i(m, "id"), "tdate", s(m, "tdate"), "cash_id", i(m, "cash"),
                            "cash_name", s(byId("cashes", i(m, "cash")), "name"), "amount", money(d(m, "amount"))));
                }
                return rows;
            case "GetCashIncomeInvoiceReport":
                for (Map<String, Object> c : table("customers")) {
                    double received = 0, corrected = 0;
                    boolean any = false;
                    for (Map<String, Object> m : docs("moneyin"))
                        if (i(m, "customer") == i(c, "id") && in(a[2], s(m, "distributor")) && between(m, a[0], a[1])) {
                            any = true;
                            if (i(m, "debt_correction") == 0) received += d(m, "amount");
                            else corrected += d(m, "amount");
                        }
                    if (any)
                        rows.add(row("customer", s(c, "name"), "start_rest", money(balance(i(c, "id"), a[0], false)), "in", money(received),
                                "debt_correct", money(corrected), "end_rest", money(balance(i(c, "id"), a[1], true))));
                }
                return rows;
            case "GetCashBookReport": {
                // Approved money received into the cash desk and the data file's cash outs.
                int cash = Integer.parseInt(a[2]);
                double start = d(byId("cashes", cash), "start_rest"), end;
                List<Map<String, Object>> moves = new ArrayList<>();
                for (Map<String, Object> m : docs("moneyin"))
                    if (i(m, "cash") == cash && flag(m, "approved")) moves.add(row("tdate", s(m, "tdate"), "purpose", customerName(m), "in", d(m, "amount"), "out", 0.0));
                for (Map<String, Object> o : table("cash_outs"))
                    if (i(o, "cash") == cash) moves.add(row("tdate", s(o, "tdate"), "purpose", s(o, "purpose"), "in", 0.0, "out", d(o, "amount")));
                moves.sort((x, y) -> s(x, "tdate").compareTo(s(y, "tdate")));
                for (Map<String, Object> m : moves)
                    if (day(m).compareTo(a[0]) < 0) start += d(m, "in") - d(m, "out");
                end = start;
                for (Map<String, Object> m : moves)
                    if (between(m, a[0], a[1])) {
                        end += d(m, "in") - d(m, "out");
                        rows.add(row("date", day(m), "time", s(m, "tdate").substring(10).trim(), "purpose", s(m, "purpose"),
                                "amount_in", money(d(m, "in")), "amount_out", money(d(m, "out"))));
                    }
                return row("start_rest", money(start), "end_rest", money(end), "data", rows);
            }
            case "GetMasterSamushaoShesrulebaReport": {
                double orders = 0, debt = 0, overdue = 0;
                int customers = 0, under = 0, over = 0;
                List<Integer> usedProducts = new ArrayList<>(), usedCustomers = new ArrayList<>();
                for (Map<String, Object> order : docs("order"))
                    if (s(order, "distributor").equals(a[2]) && between(order, a[0], a[1])) {
                        orders += d(order, "amount");
                        if (d(order, "amount") < 500) under++;
                        else over++;
                        if (!usedCustomers.contains(i(order, "customer"))) usedCustomers.add(i(order, "customer"));
                        for (Map<String, Object> l : lines(order))
                            if (!usedProducts.contains(i(l, "product"))) usedProducts.add(i(l, "product"));
                    }
                for (Map<String, Object> c : table("customers"))
                    if (s(c, "distributor").equals(a[2])) {
                        customers++;
                        debt += balance(i(c, "id"), END, true);
                        for (Map<String, Object> pay : payDocuments(i(c, "id")))
                            if (!s(pay, "pay_date").isEmpty() && s(pay, "pay_date").compareTo(today()) < 0) overdue += d(pay, "rest");
                    }
                return row("orders_amount", money(orders), "customers_debt", money(debt), "customers_overdue_debt", money(overdue),
                        "products_count", table("products").size(), "used_products_count", usedProducts.size(),
                        "customers_count", customers, "used_customers_count", usedCustomers.size(),
                        "under_five_hundread_orders_count", under, "over_five_hundread_orders_count", over);
            }
            default:
                throw new IllegalArgumentException("unknown operation " + op);
        }
    }

    /*------------------------------------------- POST -------------------------------------------*/

    // A document as SyncModule sends it: generaldocs columns, "head" (its own table's row) and
    // "lines". The head's columns are kept; store is generaldocs.user_id unless the caller changes it.
    private static Map<String, Object> posted(String kind, Map<String, Object> body) {
        Map<String, Object> general = obj(body.get("doc")), head = obj(general.get("head"));
        Map<String, Object> doc = new LinkedHashMap<>(head);
        doc.put("id", nextId++);
        doc.put("kind", kind);
        doc.put("serial", s(body, "serial"));
        doc.put("distributor", s(body, "distributor"));
        doc.put("tdate", s(general, "tdate"));
        doc.put("customer", i(general, "cont_id"));
        doc.put("sub", i(general, "sub_id"));
        doc.put("store", i(general, "user_id"));
        doc.put("amount", d(head, "amount"));
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Map<String, Object> l : list(general.get("lines")))
            lines.add(row("id", nextLine++, "product", i(l, "product_id"), "amount", d(l, "amount"), "price", d(l, "price"),
                    "inv_diff", d(l, "inv_diff"), "doc", i(l, "doc_general_id")));
        doc.put("lines", lines);
        docs.add(doc);
        return doc;
    }

    private static String post(String service, Map<String, Object> body) {
        switch (service) {
            case "CheckLicense":
                return "Error: ლიცენზიის შემოწმება ამ სერვერზე შეუძლებელია (" + s(body, "serial") + ")";
            case "SyncSingleProductOut": {
                if (byId("customers", i(obj(body.get("doc")), "cont_id")).isEmpty()) return "0#";
                Map<String, Object> sale = posted("out", body);
                sale.put("waybill", rsWaybill(body));
                return "1#" + s(sale, "waybill");
            }
            case "SyncRSUploadedProductOut": {
                Map<String, Object> sale = posted("out", body);
                sale.put("waybill", s(sale, "wabel_num"));
                return "true";
            }
            case "SyncSingleCustomerReturn": {
                Map<String, Object> ret = posted("return", body);
                ret.put("store", i(ret, "store_id"));
                ret.put("waybill", rsWaybill(body));
                return "1#" + s(ret, "waybill");
            }
            case "SyncSingleMoneyIn": {
                Map<String, Object> moneyIn = posted("moneyin", body);
                moneyIn.put("paydocs", moneyIn.remove("lines"));
                moneyIn.put("cash", i(body, "cash"));
                moneyIn.put("approved", false);
                return "true";
            }
            case "SyncSingleCustomerOrder":
                return s(posted("order", body), "id");
            case "SyncSingleCustomerOrderFlow": {
                Map<String, Object> old = doc(i(obj(body.get("doc")), "fina_id"));
                if (old == null || !s(old, "kind").equals("order") || flag(old, "realized")) return "0";
                docs.remove(old);
                Map<String, Object> order = posted("order", body);
                order.put("id", old.get("id"));
                return s(order, "id");
            }
            case "SyncSingleStoreOrder": {
                // generaldocs.user_id is the source store and cont_id the destination.
                Map<String, Object> order = posted("storeorder", body);
                order.put("to_store", order.get("customer"));
                order.put("customer", 0);
                return "true";
            }
            case "SyncSingleCustomerInventory":
                posted("inventory", body);
                return "true";
            case "SyncSingleServiceOut":
                posted("serviceout", body);
                return "true";
            case "SyncSingleReturnOrder": {
                Map<String, Object> order = posted("returnorder", body);
                order.put("store", i(order, "store_id"));
                return "true";
            }
            case "onRealizeStoreInventory": {
                if (i(body, "customer") <= 0) return "false";
                // The inventory of a lotto store (generaldocs.cont_id) is sold to its customer.
                Map<String, Object> sale = posted("out", body);
                sale.put("store", sale.get("customer"));
                sale.put("customer", i(body, "customer"));
                return "true";
            }
            case "SyncSingleProductMove": {
                // generaldocs.cont_id is the source store and user_id the destination.
                Map<String, Object> general = obj(body.get("doc"));
                int from = i(general, "cont_id");
                if (from == i(general, "user_id")) return "Error: გამგზავნი და მიმღები საწყობი ერთი და იგივეა.";
                for (Map<String, Object> l : list(general.get("lines")))
                    if (stock(from, i(l, "product_id"), 0) < d(l, "amount"))
                        return s(product(i(l, "product_id")), "name") + " -ის ნაშთი საწყობში არ არის საკმარისი.";
                Map<String, Object> move = posted("move", body);
                move.put("to_store", move.get("store"));
                move.put("store", from);
                move.put("approved", false);
                move.put("waybill", rsWaybill(body));
                return s(move, "waybill").isEmpty() ? "-1" : s(move, "waybill");
            }
            case "onRealizeOrder":
                for (Map<String, Object> order : docs("order"))
                    if (s(order, "customer").equals(s(body, "customer")) && s(order, "tdate").equals(s(body, "tdate"))
                            && Math.abs(d(order, "amount") - d(body, "amount")) < 0.005 && !flag(order, "realized")) {
                        Map<String, Object> sale = new LinkedHashMap<>(order);
                        List<Map<String, Object>> lines = new ArrayList<>();
                        for (Map<String, Object> l : lines(order)) {
                            Map<String, Object> line = new LinkedHashMap<>(l);
                            line.put("id", nextLine++);
                            lines.add(line);
                        }
                        sale.put("id", nextId++);
                        sale.put("kind", "out");
                        sale.put("tdate", s(body, "date"));
                        sale.put("lines", lines);
                        sale.put("waybill", rsWaybill(body));
                        docs.add(sale);
                        order.put("realized", true);
                        return "1#" + s(sale, "waybill");
                    }
                return "0#";
            case "SyncCloseWaybil": {
                String kind = s(body, "type").equals("OUT") ? "out" : s(body, "type").equals("RETURN") ? "return" : "order";
                for (Map<String, Object> doc : docs(kind)) {
                    String number = kind.equals("order") ? "D" + s(doc, "id") : s(doc, "waybill");
                    if (!number.equals(s(body, "number"))) continue;
                    if (flag(doc, "closed")) return "ზედნადები " + number + " უკვე დახურულია";
                    doc.put("closed", true);
                    return "ზედნადები " + number + " დაიხურა";
                }
                return "ზედნადები " + s(body, "number") + " ვერ მოიძებნა";
            }
            case "SyncProductOutStatus":
                for (Map<String, Object> sale : docs("out"))
                    if (s(sale, "customer").equals(s(body, "customer")) && s(sale, "tdate").equals(s(body, "tdate"))
                            && Math.abs(d(sale, "amount") - d(body, "amount")) < 0.005 && !s(sale, "waybill").isEmpty())
                        return s(sale, "waybill");
                return "no";
            case "SyncNewCustomer": {
                int id = 1;
                for (Map<String, Object> c : table("customers")) {
                    if (s(c, "code").equals(s(body, "code"))) return "მყიდველი კოდით " + s(body, "code") + " უკვე არსებობს";
                    id = Math.max(id, i(c, "id") + 1);
                }
                table("customers").add(row("id", id, "code", s(body, "code"), "name", s(body, "name"), "short_name", s(body, "name"),
                        "tel", s(body, "phone"), "address", s(body, "address"), "type", i(body, "type"), "vat_type", i(body, "vat"),
                        "region", s(body, "region"), "climit", "0", "price_id", 1, "discount", 0.0, "cons_period", 0, "visit_day", 0,
                        "min_order", 0.0, "group_id", null, "distributor", s(body, "distributor"), "start_debt", 0.0));
                return "1";
            }
            case "SyncGpsCoordinates": {
                Map<String, Object> customer = byId("customers", i(body, "customer"));
                if (customer.isEmpty()) return "false";
                customer.put("latitude", d(body, "latitude"));
                customer.put("longitude", d(body, "longitude"));
                return "true";
            }
            case "ApproveMoveInRoad": {
                Map<String, Object> move = doc(i(body, "id"));
                if (move == null || !s(move, "kind").equals("move") || i(move, "to_store") != i(body, "store")) return "false";
                move.put("approved", true);
                return "true";
            }
            case "ApproveCashInRoad": {
                Map<String, Object> moneyIn = doc(i(body, "id"));
                if (moneyIn == null || !s(moneyIn, "kind").equals("moneyin")) return "false";
                moneyIn.put("cash", i(body, "cash"));
                moneyIn.put("approved", true);
                return "true";
            }
            case "SyncReturnCheck": {
                // Products never sold to the customer cannot be returned.
                List<Map<String, Object>> notSold = new ArrayList<>();
                for (Object id : (List<?>) body.get("products")) {
                    boolean sold = false;
                    for (Map<String, Object> sale : docs("out"))
                        sold |= s(sale, "customer").equals(s(body, "customer")) && sold(sale, Integer.parseInt(String.valueOf(id))) > 0;
                    if (!sold) notSold.add(row("id", id, "name", s(product(Integer.parseInt(String.valueOf(id))), "name")));
                }
                try {
                    return JSON.writeValueAsString(notSold);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            default:
                throw new IllegalArgumentException("unknown service " + service);
        }
    }
}
