/*
 * Turns the service's JSON answers into local table rows, parameter values or plain maps, and
 * turns local rows into JSON requests. Every call first goes through wcf(), which works out the
 * service address once per instance and caches it in baseUrl. Download methods validate the answer
 * before deleting anything, then write through DataManager and AND each insert result into one
 * boolean. A failed row therefore makes the result false but does not stop the remaining rows.
 * Uploads start from identity(), and most wrap one local document with document(). Report and
 * check methods pass the answer through rows(), map() and value(), so screens receive Integer,
 * Double, Boolean, String or nested lists.
 */
package sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONStringer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dbgenerator.DataManager;
import models.IdNameModel;
import models.ProductProcessModel;
import utils.Functions;

/**
 * Talks to the back-office service through WCFConnect. Downloads clear a table and refill it,
 * uploads send one document (its generaldocs row, its own table row under "head" and its lines
 * under "lines") and return the service's answer; the callers set the sync status themselves.
 * Every call builds a new WCFConnect, whose GetJsonData returns null on a failure.
 */
public class SyncModule {

    /**
     * Single gateway to parameters and tables; m_DataBase is also used directly for raw cursors
     * and for the per-document transaction in SyncProductOuts.
     */
    private final DataManager dm;
    /**
     * ANDROID_ID of the device, sent in identity() and used as the key for downloads such as
     * customers, stores, settings and the company data.
     */
    private final String serial;
    /**
     * Null until the first wcf() call, then kept for the life of this instance, so a later change
     * to serviceAddr or dynamicIP only takes effect in a new SyncModule.
     */
    private String baseUrl;

    /**
     * The context is only used to reach the content resolver for the device id and is not kept.
     */
    public SyncModule(DataManager dataManager, Context context) {
        dm = dataManager;
        serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The address is resolved on first use, so the FTP lookup of a dynamic address runs on the
    // caller's worker thread and not in the constructor.
    private WCFConnect wcf() {
        if (baseUrl == null) {
            String address = dm.GetParamValue("serviceAddr");
            // Only the exact text "1" switches to the FTP lookup; the lookup is keyed by
            // servUniqueCode.
            if (dm.GetParamValue("isDynamicIP").contentEquals("1")) {
                String ip = new FtpProcess(dm.GetParamValue("ftpAddr"), dm.GetParamValue("ftpUser"), dm.GetParamValue("ftpPass"))
                        .getIp(dm.GetParamValue("servUniqueCode")).trim();
                // An empty lookup result keeps the stored dynamicIP, so the last known address is
                // reused. For example, a lookup returning "" leaves address as whatever dynamicIP
                // held before.
                if (!ip.isEmpty())
                    dm.SetParamValue("dynamicIP", ip);
                address = dm.GetParamValue("dynamicIP");
            }
            baseUrl = "http://" + address + "/";
        }
        // A new connection is made on every call with the current company code, so a changed
        // company code is seen at once, unlike the cached address.
        return new WCFConnect(baseUrl, dm.getCompanyCode());
    }

    private String param(String name) {
        return dm.GetParamValue(name);
    }

    // An empty value would leave an empty URL segment, so it is sent as "0" (no filter).
    private static String orZero(String value) {
        // Trims as well, e.g. null gives "0", "  " gives "0", and " 12 " gives "12".
        return value == null || value.trim().isEmpty() ? "0" : value.trim();
    }

    private static String today() {
        // A new formatter per call because SimpleDateFormat is not thread-safe. It gives
        // year-month-day with dashes in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private String rsFlag() {
        // Only the part before the first comma is sent, e.g. "1,x" gives "1". A value without a
        // comma is returned whole, and an empty value gives "".
        return param("RSupload").split(",")[0];
    }

    private static Object value(JsonNode node) {
        // The order of checks matters. An integral number that fits an int becomes Integer, any
        // other number becomes Double (e.g. 5 gives Integer 5, 5.5 and 10000000000 give Double). A
        // nested object is not turned into a map but goes through asText.
        if (node.isArray()) return rows(node);
        if (node.isBoolean()) return node.getBooleanValue();
        if (node.isInt()) return node.getIntValue();
        if (node.isNumber()) return node.getDoubleValue();
        if (node.isNull()) return null;
        return node.asText();
    }

    private static HashMap<String, Object> map(JsonNode node) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = node.getFields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            map.put(field.getKey(), value(field.getValue()));
        }
        return map;
    }

    // Numbers come back as Integer or Double and flags as Boolean, as the report screens cast them.
    private static ArrayList<HashMap<String, Object>> rows(JsonNode node) {
        // Null for a missing or non-array answer, so callers can tell "no answer" from an empty
        // list.
        if (node == null || !node.isArray()) return null;
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (JsonNode item : node)
            list.add(map(item));
        return list;
    }

    private static ArrayList<HashMap<String, String>> idNames(JsonNode node) {
        if (node == null || !node.isArray()) return null;
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (JsonNode item : node) {
            HashMap<String, String> map = new HashMap<>();
            // path on a missing field gives a missing node whose text is "", so an item without id
            // or name still yields a map with "" values.
            map.put("id", item.path("id").asText());
            map.put("name", item.path("name").asText());
            list.add(map);
        }
        return list;
    }

    private static Integer nullableInt(JsonNode node) {
        // Any non-number (missing, JSON null, text) gives null rather than 0. A decimal is
        // truncated by asInt, e.g. 3.7 gives 3.
        return node.isNumber() ? node.asInt() : null;
    }

    /*-------------------------------------- downloads --------------------------------------*/

    public boolean SyncCustomers() {
        JsonNode data = wcf().GetCustomers(serial);
        // The answer is checked before any delete, so a failed download leaves the previous
        // customer tables untouched.
        if (data == null || !data.path("customers").isArray()) return false;
        // The && chain stops at the first failed delete, so later tables keep their old rows. The
        // inserts below still run, and ok stays false.
        boolean ok = dm.DeleteTableData("customers") && dm.DeleteTableData("customergroups") && dm.DeleteTableData("subcustomers")
                && dm.DeleteTableData("customeradresses") && dm.DeleteTableData("consigmentterms");
        // With custAll other than "1", only customers whose distributor text equals distributorID
        // are kept, e.g. distributor 7 matches distributorID "7". Groups, sub-accounts, addresses
        // and terms are not filtered.
        boolean all = param("custAll").contentEquals("1");
        String distributor = param("distributorID");
        for (JsonNode c : data.get("customers")) {
            if (!all && !c.path("distributor").asText().contentEquals(distributor)) continue;
            // &= keeps going after a failed insert, so the table ends up partly filled while the
            // method returns false.
            ok &= dm.InsertContragent(c.path("name").asText(), nullableInt(c.path("group_id")), c.path("code").asText(),
                    c.path("tel").asText(), c.path("address").asText(), c.path("type").asInt(), c.path("vat_type").asInt(),
                    c.path("short_name").asText(), c.path("id").asInt(), c.path("region").asText(), c.path("climit").asText(),
                    c.path("price_id").asInt(), c.path("discount").asDouble(), c.path("cons_period").asInt(),
                    c.path("visit_day").asInt(), c.path("min_order").asDouble());
        }
        // A missing "groups" array yields a missing node with no elements, so the loop simply does
        // nothing; the same holds for the three loops below.
        for (JsonNode g : data.path("groups"))
            ok &= dm.InsertGroupCustomer(g.path("id").asInt(), g.path("parent_id").asInt(), g.path("path").asText(), g.path("name").asText());
        for (JsonNode s : data.path("sub_accounts"))
            ok &= dm.InsertSubCustomer(s.path("id").asInt(), s.path("customer_id").asInt(), s.path("name").asText());
        for (JsonNode a : data.path("addresses"))
            ok &= dm.InsertCustomerAdresses(a.path("customer_id").asInt(), a.path("address").asText());
        for (JsonNode t : data.path("consignment_terms"))
            ok &= dm.InsertConsigmentTerms(t.path("id").asInt(), t.path("term").asInt());
        return ok;
    }

    public boolean SyncStores(boolean lotto) {
        JsonNode stores = wcf().GetSyncStores(serial);
        // The delete runs only after a valid array arrives. If the delete fails, nothing is
        // inserted.
        if (stores == null || !stores.isArray() || !dm.DeleteTableData("stores")) return false;
        boolean ok = true;
        boolean all = param("storesAll").contentEquals("1");
        String distributor = param("distributorID");
        for (JsonNode s : stores) {
            if (all || s.path("distributor").asText().contentEquals(distributor))
                ok &= dm.InsertStore(s.path("id").asInt(), s.path("name").asText(), s.path("is_bort").asBoolean());
        }
        // Runs after the stores are already replaced, so a failure here returns false even though
        // the stores table holds the new rows.
        if (lotto) {
            JsonNode inventoryStores = wcf().GetLottoInventoryStores(serial);
            // Returns false at once, discarding ok, and leaves inventory_stores untouched when the
            // answer is invalid.
            if (inventoryStores == null || !inventoryStores.isArray() || !dm.DeleteTableData("inventory_stores")) return false;
            for (JsonNode s : inventoryStores)
                ok &= dm.InsertInventoryStore(s.path("id").asInt(), s.path("name").asText());
        }
        return ok;
    }

    // The product list answer also carries the services, which have no download of their own.
    public boolean SyncProducts() {
        JsonNode data = wcf().GetProducts();
        // Both answers are fetched and checked before the three tables are cleared, so either
        // failing leaves the old products intact.
        JsonNode groups = wcf().GetGroupProducts();
        if (data == null || !data.path("products").isArray() || groups == null || !groups.isArray()) return false;
        // Services are cleared together with products because they are refilled from the same
        // answer.
        boolean ok = dm.DeleteTableData("products") && dm.DeleteTableData("productgroups") && dm.DeleteTableData("services");
        for (JsonNode p : data.get("products"))
            ok &= dm.InsertProduct(p.path("name").asText(), p.path("group_id").asInt(), p.path("unit_id").asInt(), p.path("whill_id").asInt(),
                    p.path("id").asInt(), p.path("code").asText(), p.path("unit_name").asText(), p.path("barcodes").asText(), p.path("order_by").asInt());
        for (JsonNode g : groups)
            ok &= dm.InsertGroupProduct(g.path("id").asInt(), g.path("parent_id").asInt(), g.path("path").asText(), g.path("name").asText());
        for (JsonNode s : data.path("services"))
            ok &= dm.InsertService(s.path("name").asText(), s.path("id").asInt(), s.path("code").asText(), s.path("price").asDouble());
        return ok;
    }

    // Sums the answer's rows per product over the given stores; "0" as product list means all.
    private LinkedHashMap<String, Double> storeAmounts(String productIds, String storeIds) {
        // The answer can hold several rows per product, one per store. merge adds them, e.g. rows
        // (12, 3.0) and (12, 2.5) give "12" → 5.5. LinkedHashMap keeps the order in which products
        // first appear.
        JsonNode data = wcf().GetProductsAmounts(productIds, storeIds);
        if (data == null || !data.isArray()) return null;
        LinkedHashMap<String, Double> amounts = new LinkedHashMap<>();
        for (JsonNode r : data) {
            String product = r.path("prod_id").asText();
            double amount = r.path("amount").asDouble();
            amounts.merge(product, amount, Double::sum);
        }
        return amounts;
    }

    public boolean SyncProductsAmounts() {
        LinkedHashMap<String, Double> store = storeAmounts("0", orZero(param("storeID")));
        // The user parameter is passed as the store id list for the second amount column.
        LinkedHashMap<String, Double> bort = storeAmounts("0", orZero(param("user")));
        // Both answers must arrive; otherwise no product is updated.
        if (store == null || bort == null) return false;
        boolean ok = true;
        for (Map.Entry<String, Double> e : store.entrySet())
            ok &= dm.UpdateProductAmounts(e.getKey(), e.getValue(), bort.getOrDefault(e.getKey(), 0.0));
        return ok;
    }

    public boolean SyncProductAmountSchedules() {
        JsonNode data = wcf().GetProductsAmountsSchedules(orZero(param("distributorID")));
        // The schedule table is emptied only after a valid answer; distributorID "0" is sent when
        // none is set.
        if (data == null || !data.isArray() || !dm.DeleteTableData("productschedules")) return false;
        boolean ok = true;
        for (JsonNode r : data)
            ok &= dm.InsertProductSchedules(r.path("product_id").asText(), r.path("amount").asDouble(), r.path("done").asDouble());
        return ok;
    }

    public boolean SyncProductPrices() {
        // prices_by_period goes in as the filter, "0" when unset.
        JsonNode data = wcf().GetProductPrices(orZero(param("prices_by_period")));
        if (data == null || !data.isArray() || !dm.DeleteTableData("productprices")) return false;
        boolean ok = true;
        for (JsonNode r : data)
            ok &= dm.InsertProductPrices(r.path("product_id").asInt(), r.path("price_id").asInt(), r.path("price").asDouble());
        return ok;
    }

    public boolean SyncCustomerPrices() {
        JsonNode data = wcf().getCustomerPrices();
        // Validation before delete, as in the other downloads, so an unreachable service keeps the
        // old customer prices.
        if (data == null || !data.isArray() || !dm.DeleteTableData("customerproductsprice")) return false;
        boolean ok = true;
        for (JsonNode r : data)
            ok &= dm.InsertCustomerPrices(r.path("product_id").asInt(), r.path("customer_id").asInt(), r.path("price").asDouble());
        return ok;
    }

    // Price types keep their ids (the priceId param points at one), so they are updated in place.
    public boolean SyncPrices() {
        JsonNode data = wcf().GetPrices(orZero(param("prices_by_period")));
        if (data == null || !data.isArray()) return false;
        boolean ok = true;
        for (JsonNode r : data) {
            int id = r.path("id").asInt();
            // An existing id is updated and a new one inserted. Price types missing from the
            // answer stay in the table, because nothing is deleted here.
            ok &= dm.getPriceIdByID(String.valueOf(id)) > 0
                    ? dm.UpdatePrice(id, r.path("name").asText(), r.path("val").asDouble())
                    : dm.InsertPrice(id, r.path("name").asText(), r.path("val").asDouble());
        }
        return ok;
    }

    public boolean SyncSales() {
        JsonNode data = wcf().GetSales();
        // The discount steps are replaced wholesale only when the answer is a valid array.
        if (data == null || !data.isArray() || !dm.DeleteTableData("sales")) return false;
        boolean ok = true;
        for (JsonNode r : data)
            ok &= dm.InsertSales(r.path("id").asInt(), r.path("amount_from").asDouble(), r.path("amount_to").asDouble(),
                    r.path("percent").asDouble(), r.path("pay_type").asInt());
        return ok;
    }

    public boolean SyncProductImages() {
        JsonNode count = wcf().GetProductImagesCount();
        // The total must come back as a number before the old images are deleted.
        if (count == null || !count.isNumber() || !dm.DeleteTableData("productimages")) return false;
        boolean ok = true;
        // Images are fetched 20 at a time, e.g. a count of 45 gives offsets 0, 20 and 40, so three
        // requests.
        for (int offset = 0; offset < count.asInt(); offset += 20) {
            JsonNode page = wcf().GetProductImages(20, offset);
            // A failed page returns at once, leaving the pages already inserted in a table that is
            // only partly refilled.
            if (page == null || !page.isArray()) return false;
            for (JsonNode r : page) {
                try {
                    // getBinaryValue decodes the base64 text into bytes. A bad value throws, which
                    // marks the result false but moves on to the next image.
                    ok &= dm.InsertProductImages(r.path("product_id").asInt(), r.path("img").getBinaryValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        return ok;
    }

    public boolean SyncStocks() {
        JsonNode data = wcf().getStocks();
        if (data == null || !data.isArray()) return false;
        boolean ok = dm.DeleteTableData("stocks") && dm.DeleteTableData("stock_action_products") && dm.DeleteTableData("stock_result_products");
        // One counter serves both product tables across all stocks, so row ids never repeat. For
        // example, a stock with two action products and one result product uses 1, 2 and 3, and
        // the next stock starts at 4.
        int row = 0;
        for (JsonNode s : data) {
            int id = s.path("id").asInt();
            // price_type and discount go through nullableInt, so a missing value arrives as null
            // rather than 0.
            ok &= dm.InsertStock(id, s.path("stdate").asText(), s.path("etdate").asText(), s.path("is_active").asBoolean(),
                    s.path("stock_type").asInt(), s.path("type_value").asDouble(), nullableInt(s.path("price_type")), nullableInt(s.path("discount")));
            // Each element of action_products and result_products is a bare product id, not an
            // object.
            for (JsonNode p : s.path("action_products"))
                ok &= dm.InsertStockActionProduct(++row, id, p.asInt());
            for (JsonNode p : s.path("result_products"))
                ok &= dm.InsertStockResultProduct(++row, id, p.asInt());
        }
        return ok;
    }

    // Sales the back office made for this distributor; a document already taken (same fina_id)
    // is skipped.
    public boolean SyncProductOuts() {
        JsonNode data = wcf().getProductsOut(orZero(param("distributorID")), orZero(param("user")));
        if (data == null || !data.isArray()) return false;
        boolean ok = true;
        for (JsonNode d : data) {
            String finaId = d.path("id").asText();
            // A document whose fina_id already has a generaldocs row joined to productsout is
            // skipped, so running this twice does not duplicate sales.
            if (dm.GetIntegerValue("select count(*) from generaldocs as t0 inner join productsout as t1 on t1.general_id=t0._id where t0.fina_id=?", new String[]{finaId}) != 0)
                continue;
            // Each document gets its own transaction, so a failure undoes only that document's
            // rows.
            dm.m_DataBase.beginTransaction();
            // The id is taken before the insert because the productsout and productsflow rows
            // below must point at it.
            int generalId = dm.GetUniqueTableID("generaldocs");
            ContentValues cv = new ContentValues();
            cv.put("_id", generalId);
            cv.put("tdate", d.path("tdate").asText());
            cv.put("user_id", param("user"));
            cv.put("cont_id", d.path("customer").asInt());
            // A sale without a waybill number gets status 1 and one with a number gets 2; e.g. a
            // waybill of "" gives 1.
            cv.put("sync_status", d.path("waybill").asText().isEmpty() ? 1 : 2);
            cv.put("sub_id", d.path("sub").asInt());
            cv.put("fina_id", finaId);
            boolean docOk = dm.ExecuteInsertSql("generaldocs", cv);
            cv.clear();
            cv.put("_id", dm.GetUniqueTableID("productsout"));
            cv.put("general_id", generalId);
            cv.put("amount", d.path("amount").asDouble());
            cv.put("pay_type", d.path("pay_type").asInt());
            cv.put("pay_date", d.path("pay_date").asText());
            cv.put("pay_days", d.path("pay_days").asInt());
            cv.put("discount_percent", d.path("discount").asDouble());
            cv.put("price_type", d.path("price_type").asInt());
            cv.put("wabel_num", d.path("waybill").asText());
            cv.put("wabel_id", 0);
            cv.put("comment", d.path("comment").asText());
            docOk &= dm.ExecuteInsertSql("productsout", cv);
            for (JsonNode l : d.path("lines")) {
                cv.clear();
                cv.put("product_id", l.path("product").asInt());
                cv.put("general_id", generalId);
                cv.put("amount", l.path("amount").asDouble());
                cv.put("price", l.path("price").asDouble());
                docOk &= dm.ExecuteInsertSql("productsflow", cv);
            }
            // Commits only when every insert of this document succeeded. Otherwise endTransaction
            // rolls it back, and because no generaldocs row remains, the document is fetched again
            // on the next run.
            if (docOk)
                dm.m_DataBase.setTransactionSuccessful();
            dm.m_DataBase.endTransaction();
            ok &= docOk;
        }
        return ok;
    }

    // The company code is not known before this call (it is what it downloads), so the device
    // identifies itself with its serial number.
    public boolean SyncCompanyForRS() {
        JsonNode c = wcf().getCompanyRs(serial);
        // An answer without org_code counts as a failure, and the old company row is deleted only
        // when org_code is present.
        if (c == null || !c.has("org_code") || !dm.DeleteTableData("company_rs")) return false;
        return dm.InsertCompanyRs(c.path("rg_address").asText(), c.path("auto_mark").asText(), c.path("auto_num").asText(),
                c.path("org_code").asText(), c.path("org_name").asText(), c.path("con_name").asText(), c.path("con_code").asText(),
                c.path("transp_start").asText(), c.path("rs_s_pass").asText(), c.path("rs_s_uname").asText(), c.path("rs_userid").asText());
    }

    public boolean SyncSettings() {
        JsonNode data = wcf().getSettings(serial);
        if (data == null || !data.isArray()) return false;
        boolean ok = true;
        for (JsonNode s : data)
            ok &= dm.SetParamValue(s.path("name").asText(), s.path("value").asText());
        return ok;
    }

    public void SyncDistributor(String id) {
        JsonNode d = wcf().getDistributor(orZero(id));
        // On failure nothing is changed, so DistrName keeps its previous value and the caller gets
        // no signal.
        if (d != null && d.has("name"))
            dm.SetParamValue("DistrName", d.path("name").asText());
    }

    // Today's distribution waybills of the distributor replace the ones listed for today.
    public boolean SyncProductShipping() {
        String day = today();
        // The same day is sent as both start and end date, which limits the request to today.
        JsonNode data = wcf().GetProductShipping(day, day, orZero(param("distributorID")));
        if (data == null || !data.isArray()) return false;
        // Only rows whose tdate falls on today's date are deleted; earlier days stay. A failed
        // delete makes ok false, but the inserts still run.
        boolean ok = dm.ExecuteDeleteSql("product_shipping", "strftime('%Y-%m-%d',tdate)=?", new String[]{day});
        for (JsonNode r : data) {
            ContentValues cv = new ContentValues();
            cv.put("wabel_num", r.path("wabel_num").asText());
            cv.put("amount", r.path("amount").asDouble());
            cv.put("tdate", r.path("tdate").asText());
            cv.put("waybil_id", r.path("waybill_id").asText());
            ok &= dm.ExecuteInsertSql("product_shipping", cv);
        }
        return ok;
    }

    public ArrayList<HashMap<String, String>> GetDistributors() {
        // Null when the service gives no array; each entry holds "id" and "name" as text.
        return idNames(wcf().GetDistributors());
    }

    public ArrayList<HashMap<String, String>> GetCashes() {
        return idNames(wcf().GetCashes());
    }

    public ArrayList<HashMap<String, String>> GetGroupProducts() {
        return idNames(wcf().GetGroupProducts());
    }

    /**
     * Returns the service's answer as it is: null when it cannot be reached, "Error:..." when the
     * licence is refused, otherwise the key the service issued.
     */
    public String CheckLicense() {
        try {
            // The company code, the device serial and the stored license key are sent together.
            JSONStringer js = new JSONStringer().object()
                    .key("company").value(dm.getCompanyCode())
                    .key("serial").value(serial)
                    .key("key").value(param("license_key"))
                    .endObject();
            return wcf().SendDataWithString(js, "CheckLicense");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*--------------------------------------- uploads ---------------------------------------*/

    private void columns(JSONStringer js, Cursor c) throws JSONException {
        // Keys are the column names and values follow the SQLite storage type: integers as long,
        // reals as double, NULL as JSON null, anything else as text.
        for (int i = 0; i < c.getColumnCount(); i++) {
            js.key(c.getColumnName(i));
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    js.value(c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    js.value(c.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    js.value(null);
                    break;
                default:
                    js.value(c.getString(i));
            }
        }
    }

    /**
     * The object is left open, so each caller adds its own keys and must close it with endObject;
     * document() does this through its nesting.
     */
    private JSONStringer identity() throws JSONException {
        return new JSONStringer().object()
                .key("serial").value(serial)
                .key("distributor").value(param("distributorID"))
                .key("user").value(param("user"));
    }

    /**
     * {serial, distributor, user, extra pairs..., doc: {generaldocs columns, head: {columns of the
     * document's own row}, lines: [rows of linesTable]}}, or null when the document is missing.
     */
    private JSONStringer document(int generalId, String table, String linesTable, Object... extra) {
        String[] id = {String.valueOf(generalId)};
        Cursor general = dm.m_DataBase.rawQuery("select * from generaldocs where _id=?", id);
        // Table names are concatenated into the SQL; the callers in this class only pass fixed
        // names.
        Cursor head = dm.m_DataBase.rawQuery("select * from " + table + " where general_id=?", id);
        Cursor lines = dm.m_DataBase.rawQuery("select * from " + linesTable + " where general_id=?", id);
        try {
            // A document without its generaldocs row or its own head row gives null. A document
            // with no lines still gives "lines":[].
            if (!general.moveToFirst() || !head.moveToFirst()) return null;
            JSONStringer js = identity();
            // extra is read as key/value pairs, e.g. ("rs","1","factura","0") adds "rs":"1" and
            // "factura":"0" next to serial, distributor and user.
            for (int i = 0; i < extra.length; i += 2)
                js.key((String) extra[i]).value(extra[i + 1]);
            js.key("doc").object();
            columns(js, general);
            js.key("head").object();
            columns(js, head);
            // Closes head, then opens the lines array. The return below closes the array, then
            // doc, then the root object opened by identity().
            js.endObject().key("lines").array();
            while (lines.moveToNext()) {
                js.object();
                columns(js, lines);
                js.endObject();
            }
            return js.endArray().endObject().endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            // All three cursors are closed on every path, including the null returns and a JSON
            // error.
            general.close();
            head.close();
            lines.close();
        }
    }

    /** {Boolean sent, String waybill number ("" when none)}. */
    public Object[] SyncSingleProductOut(int generalId) {
        // The first RSupload value and the DocFactura parameter travel as the extra "rs" and
        // "factura" keys.
        return wcf().SendDataWithRS(document(generalId, "productsout", "productsflow", "rs", rsFlag(), "factura", param("DocFactura")), "SyncSingleProductOut");
    }

    public boolean SyncRSUploadedProductOut(int generalId) {
        return wcf().SendData(document(generalId, "productsout", "productsflow"), "SyncRSUploadedProductOut");
    }

    public Object[] SyncSingleCustomerReturn(int generalId) {
        // Returns take the same RSupload flag as sales but no factura key.
        return wcf().SendDataWithRS(document(generalId, "customerreturn", "productsflow", "rs", rsFlag()), "SyncSingleCustomerReturn");
    }

    public boolean SyncSingleMoneyIn(int generalId) {
        // Money-in lines come from paydocuments rather than productsflow, and the cash desk is
        // sent from cashID.
        return wcf().SendData(document(generalId, "moneyin", "paydocuments", "cash", param("cashID")), "SyncSingleMoneyIn");
    }

    public boolean SyncSingleStoreOrder(int generalId) {
        return wcf().SendData(document(generalId, "storeorders", "productsflow"), "SyncSingleStoreOrder");
    }

    public boolean SyncSingleCustomerInventory(int generalId) {
        return wcf().SendData(document(generalId, "customerinventory", "productsflow"), "SyncSingleCustomerInventory");
    }

    public boolean SyncSingleServiceOut(int generalId) {
        return wcf().SendData(document(generalId, "servicesout", "productsflow"), "SyncSingleServiceOut");
    }

    public boolean SyncSingleReturnOrder(int generalId) {
        return wcf().SendData(document(generalId, "returnorder", "productsflow"), "SyncSingleReturnOrder");
    }

    // The lotto store's inventory is sold to the customer behind the store.
    public boolean onRealizeStoreInventory(int generalId, int customerId) {
        // The customer id is sent as a number in the extra "customer" key.
        return wcf().SendData(document(generalId, "storeinventory", "productsflow", "customer", customerId), "onRealizeStoreInventory");
    }

    /** The service's id of the order, 0 when it was not taken. */
    public int SyncSingleCustomerOrder(int generalId) {
        // The text answer is turned into an int by Functions.tryParse.
        return Functions.tryParse(wcf().SendDataWithString(document(generalId, "customerorders", "productsflow"), "SyncSingleCustomerOrder"));
    }

    /** Sends an edited, already uploaded order; the service replaces the order with this fina_id. */
    public int SyncSingleCustomerOrderFlow(int generalId) {
        return Functions.tryParse(wcf().SendDataWithString(document(generalId, "customerorders", "productsflow"), "SyncSingleCustomerOrderFlow"));
    }

    /** The waybill number, "-1" without one, a message ending in "." when refused, null when not sent. */
    public String SyncSingleProductMove(int generalId) {
        // Moves carry their own upload flag, MoveRsUpload, unlike sales, which use RSupload.
        return wcf().SendDataWithString(document(generalId, "productsmove", "productsflow", "rs", param("MoveRsUpload")), "SyncSingleProductMove");
    }

    /** Turns the uploaded order (found by customer, date and amount) into a sale dated date. */
    public Object[] onRealizeOrder(String date, String tdate, double amount, int contId) {
        try {
            // The request adds the matching keys and the rs flag to identity() and then closes the
            // object.
            return wcf().SendDataWithRS(identity().key("date").value(date).key("tdate").value(tdate).key("amount").value(amount)
                    .key("customer").value(contId).key("rs").value(rsFlag()).endObject(), "onRealizeOrder");
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON build error gives an empty array rather than the two-element result.
            return new Object[0];
        }
    }

    public String SyncCloseWaybil(String number, String type) {
        try {
            // number and type are sent as given; null is returned when the request cannot be
            // built.
            return wcf().SendDataWithString(identity().key("number").value(number).key("type").value(type).endObject(), "SyncCloseWaybil");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The waybill number of the uploaded sale, or "no". */
    public String SyncProductOutStatus(String tdate, String customerId, String amount, String distributorID, String user) {
        try {
            // Built without identity(), so the distributor and user given by the caller are sent
            // instead of the stored parameters.
            return wcf().SendDataWithString(new JSONStringer().object().key("tdate").value(tdate).key("customer").value(customerId)
                    .key("amount").value(amount).key("distributor").value(distributorID).key("user").value(user).endObject(), "SyncProductOutStatus");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** "1" when added (the customers are then downloaded again), otherwise the service's message. */
    public String SyncNewCustomer(HashMap<String, Object> values) {
        String result;
        try {
            JSONStringer js = identity();
            for (Map.Entry<String, Object> e : values.entrySet())
                js.key(e.getKey()).value(e.getValue());
            result = wcf().SendDataWithString(js.endObject(), "SyncNewCustomer");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Only a trimmed "1" triggers the full customer download, on the same thread. That
        // download's own result is not reported back.
        if (result != null && result.trim().contentEquals("1"))
            SyncCustomers();
        return result;
    }

    public void SyncGpsCoordinates(double latitude, double longitude, int customerId) {
        try {
            // Fire-and-forget: the send result is dropped and only a JSON build error is logged.
            wcf().SendData(identity().key("customer").value(customerId).key("latitude").value(latitude)
                    .key("longitude").value(longitude).endObject(), "SyncGpsCoordinates");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void ApproveMoveInRoad(int id, int storeId) {
        try {
            // The answer is not checked, so the caller cannot tell whether the approval reached
            // the service.
            wcf().SendData(identity().key("id").value(id).key("store").value(storeId).endObject(), "ApproveMoveInRoad");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void ApproveCashInRoad(int id, int cashId) {
        try {
            wcf().SendData(identity().key("id").value(id).key("cash").value(cashId).endObject(), "ApproveCashInRoad");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*--------------------------------------- checks ----------------------------------------*/

    /** The debt as text (above 0 a debt, otherwise an overpayment), null when unknown. */
    public String getCustomerDebt(int customerId) {
        try {
            // Any exception, not only JSON ones, gives null. A numeric answer comes back as its
            // text form.
            JsonNode debt = wcf().GetSingleCustomerDebt(customerId, orZero(param("distributorID")), orZero(param("user")));
            return debt != null && debt.isNumber() ? debt.asText() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** False when the customer has a document past its pay date; true when paid on time or unknown. */
    public boolean checkOverdueDebt(int customerId) {
        JsonNode paid = wcf().CheckOverdueDebt(customerId);
        // A missing or non-boolean answer counts as paid, so an unreachable service never blocks
        // the customer here.
        return paid == null || !paid.isBoolean() || paid.getBooleanValue();
    }

    /** False when an unpaid document is older than the customer's consignment period; null when unknown. */
    public Boolean CustomerLimitTermCheck(int customerId) {
        ArrayList<HashMap<String, Object>> documents = GetPayDocuments(customerId);
        if (documents == null) return null;
        // The consignment period comes from the local customers table, not from the service.
        int period = dm.GetIntegerValue("select cons_period from customers where _id=? limit 1", new String[]{String.valueOf(customerId)});
        for (HashMap<String, Object> document : documents) {
            // A period of 0 or less turns the check off. For example, with a period of 30, a
            // document at 45 due days gives false.
            if (period > 0 && Functions.tryParse(String.valueOf(document.get("due_days"))) > period)
                return false;
        }
        return true;
    }

    /** Today's sales of the distributor ("sold") and its daily limit ("limit"); null when it has none. */
    public HashMap<String, Double> StaffDailyLimitCheck(int distributorId) {
        JsonNode distributor = wcf().getDistributor(String.valueOf(distributorId));
        // Both requests are made before any check, and today is used as both start and end date.
        ArrayList<HashMap<String, Object>> sales = rows(wcf().getStaffSalesDetaled(String.valueOf(distributorId), today(), today()));
        // Null when either answer is missing or daily_limit is 0, negative or absent.
        if (distributor == null || sales == null || distributor.path("daily_limit").asDouble() <= 0) return null;
        double sold = 0;
        for (HashMap<String, Object> sale : sales)
            sold += Functions.tryDoubleParse(String.valueOf(sale.get("amount")));
        HashMap<String, Double> result = new HashMap<>();
        result.put("sold", sold);
        result.put("limit", distributor.path("daily_limit").asDouble());
        return result;
    }

    /** Rests of the cart's products in the order store (storeID): prod_id, amount. */
    public ArrayList<HashMap<String, String>> SyncOrderRestCheck(ArrayList<HashMap<String, String>> cart) {
        String[] ids = new String[cart.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = cart.get(i).get("p_id");
        // The cart's p_id values go in joined with "," as the product filter, together with the
        // storeID store.
        LinkedHashMap<String, Double> amounts = storeAmounts(Functions.join(ids, ","), orZero(param("storeID")));
        if (amounts == null) return null;
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, Double> e : amounts.entrySet()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("prod_id", e.getKey());
            map.put("amount", String.valueOf(e.getValue()));
            list.add(map);
        }
        return list;
    }

    /** Products ("name") never sold to the customer, so they cannot be returned; empty when all were. */
    public ArrayList<HashMap<String, String>> SyncReturnCheck(ArrayList<HashMap<String, String>> products, String customerId) {
        try {
            // The products array holds only the p_id of each product, in list order.
            JSONStringer js = identity().key("customer").value(customerId).key("products").array();
            for (HashMap<String, String> product : products)
                js.value(product.get("p_id"));
            JsonNode notFound = wcf().SendDataGetData(js.endArray().endObject(), "SyncReturnCheck");
            if (notFound == null || !notFound.isArray()) return null;
            ArrayList<HashMap<String, String>> list = new ArrayList<>();
            for (JsonNode n : notFound) {
                HashMap<String, String> map = new HashMap<>();
                map.put("name", n.path("name").asText());
                list.add(map);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Product rests in a store: id (String), amount (Double). */
    public ArrayList<HashMap<String, Object>> getOrderStoreRest(String storeId) {
        // "0" asks for all products; per-product amounts are summed over the store as in
        // storeAmounts.
        LinkedHashMap<String, Double> amounts = storeAmounts("0", orZero(storeId));
        if (amounts == null) return null;
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Double> e : amounts.entrySet()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", e.getKey());
            map.put("amount", e.getValue());
            list.add(map);
        }
        return list;
    }

    /**
     * Price of each counted product and the value of what the customer sold since the last count:
     * (rest the service expects at the customer - counted amount) * price. Never null.
     */
    public ArrayList<HashMap<String, Object>> getCustomerInventoryProductPrices(int customerId, List<ProductProcessModel> products) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        JsonNode data = wcf().GetCustomerInventoryProductPrices(customerId, serial);
        // No answer gives an empty list, not null, unlike most methods here.
        if (data == null || !data.isArray()) return list;
        for (JsonNode r : data) {
            for (ProductProcessModel product : products) {
                // An answer row is matched to the first product with the same id, and the break
                // skips any later duplicate. Products without a row are left out, so list order
                // follows the answer.
                if (product.getProductId() != r.path("id").asInt()) continue;
                HashMap<String, Object> map = new HashMap<>();
                double price = r.path("price").asDouble();
                map.put("id", product.getProductId());
                map.put("price", price);
                // For example, an expected rest of 10, a counted amount of 4 and a price of 2.5
                // give a diff of 15.0. A count above the expected rest gives a negative diff.
                map.put("diff", (r.path("rest").asDouble() - product.getAmount()) * price);
                list.add(map);
                break;
            }
        }
        return list;
    }

    public ArrayList<HashMap<String, Object>> getStoreInventoryProducts(int storeId, int subAccountId) {
        // Both ids are sent as given, with no "0" default.
        return rows(wcf().GetStoreInventoryProducts(storeId, subAccountId));
    }

    /** Earlier sales of the product to the customer: tdate, purpose, quantity, price, id (sale line). */
    public ArrayList<HashMap<String, Object>> getCustomerReturnPurposes(String customerId, String productId, String dateFrom, String dateTo) {
        return rows(wcf().getReturnPurposes(customerId, productId, dateFrom, dateTo));
    }

    /** Unpaid documents of the customer: id, doc_num, due_days, rest. */
    public ArrayList<HashMap<String, Object>> GetPayDocuments(int customerId) {
        // Also feeds CustomerLimitTermCheck, where its due_days column is compared with the
        // consignment period.
        return rows(wcf().getPayDocuments(customerId));
    }

    /** Row 0: start_amount, end_amount; then date, purpose, amount, pay_amount, waybill_num, full_date, id. */
    public ArrayList<HashMap<String, Object>> SyncCusrtomerCycle(String customerId, String dateFrom, String dateTo) {
        // Distributor and user are taken from the stored parameters, "0" when unset.
        return rows(wcf().GetCustomerCycle(customerId, dateFrom, dateTo, orZero(param("distributorID")), orZero(param("user"))));
    }

    /** Lines of an operation on the service (a cycle row or a move), null when unknown. */
    public List<ProductProcessModel> GetOperationProducts(int operationId) {
        JsonNode data = wcf().GetOperationProducts(operationId);
        // Each line's ProductProcessModel takes the service's line id, product id, name, code,
        // amount and price.
        if (data == null || !data.isArray()) return null;
        List<ProductProcessModel> list = new ArrayList<>();
        for (JsonNode r : data)
            list.add(new ProductProcessModel(r.path("id").asLong(), r.path("prod_id").asInt(), r.path("name").asText(),
                    r.path("code").asText(), r.path("amount").asDouble(), r.path("price").asDouble(), false));
        return list;
    }

    public List<IdNameModel> getStoreSubAccounts(int storeId) {
        List<IdNameModel> list = new ArrayList<>();
        JsonNode data = wcf().GetStoreSubAccounts(storeId);
        // A missing answer gives an empty list rather than null.
        if (data != null)
            for (JsonNode r : data)
                list.add(new IdNameModel(r.path("id").asLong(), r.path("name").asText()));
        return list;
    }

    public int GetCustomerIdByStoreId(int storeId) {
        JsonNode id = wcf().GetCustomerIdByStoreId(storeId);
        // No answer gives 0, which callers cannot tell apart from an id of 0.
        return id == null ? 0 : id.asInt();
    }

    /** The taxpayer's name for a tax code, null when unknown. */
    public String getNameFromCustomerCode(String code) {
        JsonNode name = wcf().GetNameFromCustomerCode(code);
        // Both a missing and an empty name give null.
        return name == null || name.asText().isEmpty() ? null : name.asText();
    }

    /*--------------------------------------- reports ---------------------------------------*/

    public ArrayList<HashMap<String, Object>> getCustomersDebt(String date, String distributorId) {
        // The same date is sent as start and end, so the debt is for that one day.
        return rows(wcf().GetCustomersDebt(orZero(distributorId), date, date, serial));
    }

    /** Sales per product group; the last row holds only "summ". */
    public ArrayList<HashMap<String, Object>> getSalesSummary(String dateFrom, String dateTo) {
        // GroupsOper picks the groups; the fixed "out" argument is sent along with it.
        return rows(wcf().getSalesSummary(dateFrom, dateTo, orZero(param("GroupsOper")), "out", orZero(param("distributorID"))));
    }

    public ArrayList<HashMap<String, Object>> getSummIn(String dateFrom, String dateTo) {
        // The fixed "0" goes before the cash desk and distributor filters.
        return rows(wcf().getSummIn(dateFrom, dateTo, "0", orZero(param("cashID")), orZero(param("distributorID"))));
    }

    public ArrayList<HashMap<String, Object>> getProductFinalRest(String storeId) {
        return rows(wcf().getProductFinalRest(orZero(storeId)));
    }

    public ArrayList<HashMap<String, Object>> getZeddebulisReestri(String dateFrom, String dateTo) {
        return rows(wcf().getZeddebulisReestri(dateFrom, dateTo, orZero(param("distributorID"))));
    }

    public ArrayList<HashMap<String, Object>> getTanxisAmogebisReestri(String dateFrom, String dateTo) {
        return rows(wcf().getTanxisAmogebisReestri(dateFrom, dateTo, orZero(param("distributorID"))));
    }

    /** Row 0 holds the totals (consig_sum, diff_sum, out_moneyIn_sum, out_sum). */
    public ArrayList<HashMap<String, Object>> getSamushaosReestr(String dateFrom, String dateTo) {
        // The user and distributor parameters are both sent, each "0" when unset.
        return rows(wcf().getSamushaosReestri(dateFrom, dateTo, orZero(param("user")), orZero(param("distributorID"))));
    }

    public ArrayList<HashMap<String, Object>> getCustomerInventories(int customerId, String dateFrom, String dateTo) {
        return rows(wcf().getCustomerInventories(customerId, dateFrom, dateTo));
    }

    public ArrayList<HashMap<String, Object>> getAmountSchedules() {
        return rows(wcf().GetAmountSchedules());
    }

    public ArrayList<HashMap<String, Object>> getAmountScheduleFlow(String scheduleId, String staffId) {
        // Both ids default to "0" when empty.
        return rows(wcf().GetAmountScheduleFlow(orZero(scheduleId), orZero(staffId)));
    }

    public ArrayList<HashMap<String, Object>> getCustomersDebtByDistributor(String distributorId) {
        return rows(wcf().GetCustomersDebtByDistributor(orZero(distributorId)));
    }

    public ArrayList<HashMap<String, Object>> getBortRestByDistributor(String distributorId) {
        return rows(wcf().GetBortRestByDistributor(orZero(distributorId)));
    }

    public ArrayList<HashMap<String, Object>> getCustomersDetailDebts(String staffId, String dateFrom, String dateTo) {
        return rows(wcf().GetCustomersDetailDebt(orZero(staffId), dateFrom, dateTo));
    }

    /** Open return orders of a store: id, customer_id, customer_name, tdate, amount, products. */
    public ArrayList<HashMap<String, Object>> getOrderReturnData(String storeId) {
        return rows(wcf().getOrderReturnData(orZero(storeId)));
    }

    /** Moves into the order store or the bort: id, store_id, store_name, tdate, amount, is_approved. */
    public ArrayList<HashMap<String, Object>> getMovesInRoadData(String dateFrom, String dateTo) {
        // The order store comes from storeID and the bort from the user parameter.
        return rows(wcf().getMovesInRoadData(dateFrom, dateTo, orZero(param("storeID")), orZero(param("user"))));
    }

    public ArrayList<HashMap<String, Object>> getStaffSalesDetaled(String dateFrom, String dateTo) {
        return rows(wcf().getStaffSalesDetaled(orZero(param("distributorID")), dateFrom, dateTo));
    }

    public ArrayList<HashMap<String, Object>> getCashesInRoadData(String distributorId) {
        return rows(wcf().getCashesInRoadData(orZero(distributorId)));
    }

    public ArrayList<HashMap<String, Object>> getCashesInReportData(String distributorId, String dateFrom, String dateTo) {
        return rows(wcf().getCashesInReportData(dateFrom, dateTo, orZero(distributorId)));
    }

    public ArrayList<HashMap<String, Object>> getCashIncomeInvoiceReport(String distributorId, String dateFrom, String dateTo) {
        return rows(wcf().getCashIncomeInvoiceReportData(dateFrom, dateTo, orZero(distributorId)));
    }

    /** data (rows), start_rest and end_rest (Double) of the cash desk in cashID. */
    public HashMap<String, Object> getCashBokReport(String dateFrom, String dateTo) {
        JsonNode report = wcf().getCashBookReportData(dateFrom, dateTo, orZero(param("cashID")));
        // Null unless the answer holds a "data" array; the two rests are read as doubles, and a
        // missing rest gives 0.0.
        if (report == null || !report.path("data").isArray()) return null;
        HashMap<String, Object> result = new HashMap<>();
        result.put("data", rows(report.get("data")));
        result.put("start_rest", report.path("start_rest").asDouble());
        result.put("end_rest", report.path("end_rest").asDouble());
        return result;
    }

    public ArrayList<HashMap<String, Object>> getLottoCustomerSalesData(String dateFrom, String dateTo, int customerId, int subAccountId) {
        // The customer id is sent as text, with a fixed trailing 0.
        return rows(wcf().GetLottoCustomerSalesData(dateFrom, dateTo, String.valueOf(customerId), subAccountId, 0));
    }

    public HashMap<String, Object> getMasterSamushaShesrulebaData(String dateFrom, String dateTo) {
        JsonNode report = wcf().getMasterSamushaoShesrulebaReportData(dateFrom, dateTo, orZero(param("distributorID")));
        // Only an object answer is turned into a map, its nested arrays becoming row lists through
        // value().
        return report == null || !report.isObject() ? null : map(report);
    }

    public ArrayList<HashMap<String, Object>> getTaraRest(String date, String distributorId, String customerId, String groupTara) {
        // Every filter except the date defaults to "0" when empty.
        return rows(wcf().GetTaraRest(orZero(groupTara), orZero(customerId), orZero(distributorId), date));
    }
}
