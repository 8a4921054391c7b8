/*
 * Wraps a remote JSON web service reached at one base URL, with every request scoped by a company
 * code. Each read method builds a GET path as base + service name + "/param=" + company code +
 * "/"-separated arguments and hands it to GetJsonData, which parses the reply into a Jackson
 * JsonNode. The Send methods post a JSONStringer's text through httpPostRequest using OkHttp and
 * interpret the reply in different ways: as a boolean, a string, a status/id pair or a JsonNode.
 * GetJsonData and SendDataGetData both write the shared rootNode field, so one instance keeps the
 * last successfully parsed tree between calls.
 */
package sync;

import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONStringer;

public class WCFConnect {
    /**
     * Media type for every POST body built in httpPostRequest.
     */
    final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Last successfully parsed reply. It is written by GetJsonData and SendDataGetData and is left
     * unchanged when a call fails.
     */
    JsonNode rootNode = null;
    /**
     * Prefix for every request. Service names are appended with no separator, so any trailing
     * slash must already be part of this value.
     */
    private final String responseURL;
    /**
     * Always the first path segment after "param=". An empty code passed to the constructor
     * becomes "none".
     */
    String comp_code;
    /**
     * Used directly for POSTs, and read by GetJsonData only for its timeout values.
     */
    OkHttpClient httpClient;

    public WCFConnect(String url, String comp_code)
    {
        super();
        responseURL = url;
        // An empty code is replaced so the URL never gets an empty "param=" segment. A null code
        // throws NullPointerException from isEmpty.
        this.comp_code = comp_code.isEmpty()?"none":comp_code;

        // Connect, write and read each allow 180 seconds. GetJsonData copies the connect and read
        // values, so changing them here also changes GET behaviour.
        httpClient = new OkHttpClient
                .Builder()
                .connectTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .build();
    }

    public JsonNode GetNameFromCustomerCode(String code)
    {
        // With code "none" and argument "42", the path is base +
        // "GetNameFromCustomerCode/param=none/42". Every method in this group follows the same
        // pattern.
        return GetJsonData(responseURL + "GetNameFromCustomerCode/param=" + comp_code + "/" + code);
    }
    public JsonNode GetCustomers(String serialNumber)
    {
        return GetJsonData(responseURL + "GetCustomers/param=" + comp_code + "/" + serialNumber);
    }
    public JsonNode GetSyncStores(String serialNumber)
    {
        return GetJsonData(responseURL + "GetSyncStores/param=" + comp_code + "/" + serialNumber);
    }
    /**
     * Takes no arguments, so the path ends right after the company code.
     */
    public JsonNode GetProducts()
    {
        return GetJsonData(responseURL + "GetProducts/param=" + comp_code);
    }
    public JsonNode GetLottoInventoryStores(String serialNumber)
    {
        return GetJsonData(responseURL + "GetLottoInventoryStores/param=" + comp_code + "/" + serialNumber);
    }
    /**
     * The product and store id strings are inserted as given. Any list format inside them is
     * whatever the caller passes.
     */
    public JsonNode GetProductsAmounts(String productIds, String storeIds)
    {
        return GetJsonData(responseURL + "GetProductsAmounts/param=" + comp_code + "/" + productIds + "/" + storeIds);
    }
    public JsonNode GetProductsAmountsSchedules(String storeIds)
    {
        return GetJsonData(responseURL + "GetProductsAmountsSchedules/param=" + comp_code + "/" + storeIds);
    }
    /**
     * An int argument is rendered by string concatenation, so inventoryId 7 gives
     * ".../param=<code>/7".
     */
    public JsonNode GetOperationProducts(int inventoryId)
    {
        return GetJsonData(responseURL + "GetOperationProducts/param=" + comp_code + "/" + inventoryId);
    }
    public JsonNode GetTaraRest(String productIds, String operationIds, String laboratoryIds, String Date)
    {
        return GetJsonData(responseURL + "GetTaraRest/param=" + comp_code + "/" + productIds + "/" + operationIds + "/" + laboratoryIds + "/" + Date);
    }
    public JsonNode GetBortRestByDistributor(String distributorId)
    {
        return GetJsonData(responseURL + "GetBortRestByDistributor/param=" + comp_code + "/" + distributorId);
    }
    public JsonNode GetCustomersDebtByDistributor(String distributorId)
    {
        return GetJsonData(responseURL + "GetCustomersDebtByDistributor/param=" + comp_code + "/" + distributorId);
    }
    public JsonNode GetCustomersDetailDebt(String dateStart, String dateEnd, String serialNumber)
    {
        return GetJsonData(responseURL + "GetCustomersDetailDebt/param=" + comp_code + "/" + dateStart + "/" + dateEnd + "/" + serialNumber);
    }
    public JsonNode GetCustomerInventoryProductPrices(int inventoryId, String serialNumber)
    {
        return GetJsonData(responseURL + "GetCustomerInventoryProductPrices/param=" + comp_code + "/" + inventoryId + "/" + serialNumber);
    }
    public JsonNode GetCustomersDebt(String distributorId, String dateStart, String dateEnd, String serialNumber)
    {
        return GetJsonData(responseURL + "GetCustomersDebt/param=" + comp_code + "/" + distributorId + "/" + dateStart + "/" + dateEnd + "/" + serialNumber);
    }
    /**
     * The service segment is "GetLottoCustomerSales", not the method name. limit and offSet are
     * the last two segments, so paging is done by calling again with a larger offSet.
     */
    public JsonNode GetLottoCustomerSalesData(String customers, String storeIds, String lottoVersion, int limit, int offSet)
    {
        return GetJsonData(responseURL + "GetLottoCustomerSales/param=" + comp_code + "/" + customers + "/" + storeIds + "/" + lottoVersion + "/" + limit + "/" + offSet);
    }
    public JsonNode GetAmountScheduleFlow(String storeId, String productIds)
    {
        // Calls the service "GetStaffAmountScheduleFlow", which differs from the method name.
        return GetJsonData(responseURL + "GetStaffAmountScheduleFlow/param=" + comp_code + "/" + storeId + "/" + productIds);
    }

    public JsonNode GetAmountSchedules()
    {
        return GetJsonData(responseURL + "GetStaffAmountSchedules/param=" + comp_code);
    }

    public JsonNode GetCustomerCycle(String customerId, String lastOrder, String divNumber, String latitude, String longtitude)
    {
        return GetJsonData(responseURL + "GetCustomerCycle/param=" + comp_code + "/" + customerId + "/" + lastOrder + "/" + divNumber + "/" + latitude + "/" + longtitude);
    }
    public JsonNode GetDistributors()
    {
        return GetJsonData(responseURL + "GetDistributors/param=" + comp_code);
    }

    public JsonNode GetCashes()
    {
        return GetJsonData(responseURL + "GetCashes/param=" + comp_code);
    }

    public JsonNode GetGroupProducts()
    {
        return GetJsonData(responseURL + "GetGroupProducts/param=" + comp_code);
    }

    public JsonNode GetSingleCustomerDebt(int customerId, String distrLogin, String distrPass)
    {
        return GetJsonData(responseURL + "GetCustomerDebt/param=" + comp_code + "/" + customerId + "/" + distrLogin + "/" + distrPass);
    }
    public JsonNode GetCustomerIdByStoreId(int storeId)
    {
        // Calls the service named "GetLottoCustomerIdByStoreId".
        return GetJsonData(responseURL + "GetLottoCustomerIdByStoreId/param=" + comp_code + "/" + storeId);
    }
    public JsonNode GetStoreInventoryProducts(int storeId, int inventoryId)
    {
        return GetJsonData(responseURL + "GetStoreInventoryProducts/param=" + comp_code + "/" + storeId + "/" + inventoryId);
    }
    public JsonNode GetStoreSubAccounts(int storeId)
    {
        return GetJsonData(responseURL + "GetStoreSubAccounts/param=" + comp_code + "/" + storeId);
    }
    public JsonNode CheckOverdueDebt(int customerId)
    {
        return GetJsonData(responseURL + "CheckOverdueDebt/param=" + comp_code + "/" + customerId);
    }

    public JsonNode GetPrices(String lastOrder) {
        return GetJsonData(responseURL + "GetPrices/param=" + comp_code + "/" + lastOrder);
    }
    public JsonNode GetSales()
    {
        return GetJsonData(responseURL + "GetSales/param=" + comp_code);
    }
    public JsonNode GetProductShipping(String dateBeg, String dateEnd, String distributorId)
    {
        return GetJsonData(responseURL + "GetProductShipping/param=" + comp_code + "/" + dateBeg + "/" + dateEnd + "/" + distributorId);
    }
    public JsonNode GetProductPrices(String lastOrder) {
        return GetJsonData(responseURL + "GetProductPrices/param=" + comp_code + "/" + lastOrder);
    }

    public JsonNode GetProductImages(int limit, int offSet)
    {
        // Paged like the sales call. GetProductImagesCount can supply the total to bound the
        // offsets.
        return GetJsonData(responseURL + "GetProductImages/param=" + comp_code + "/" + limit + "/" + offSet);
    }
    public JsonNode GetProductImagesCount()
    {
        return GetJsonData(responseURL + "GetProductImagesCount/param=" + comp_code);
    }

    public JsonNode getCustomerPrices()
    {
        return GetJsonData(responseURL + "GetCustomerPrices/param=" + comp_code);
    }

    public JsonNode getDistributor (String distributorId)
    {
        return GetJsonData(responseURL + "GetDistributor/param=" + comp_code + "/" + distributorId);
    }

    public JsonNode getCompanyRs(String companyRs) {
        return GetJsonData(responseURL + "GetCompanyRs/param=" + comp_code + "/" + companyRs);
    }

    public JsonNode getSettings(String code){
        return GetJsonData(responseURL + "GetSettings/param=" + comp_code + "/" + code);
    }
    public JsonNode getProductsOut(String distributorId, String storeIds) {
        return GetJsonData(responseURL + "GetProductsOut/param=" + comp_code + "/" + distributorId + "/" + storeIds);
    }

    public JsonNode getStocks() {
        return GetJsonData(responseURL + "GetStocks/param=" + comp_code);
    }

    public JsonNode getPayDocuments(int lastId) {
        // lastId is the final path segment, rendered as a decimal string.
        return GetJsonData(responseURL + "GetPayDocuments/param=" + comp_code + "/" + lastId);
    }

    public JsonNode getSummIn(String fromDate, String toDate, String docTypes, String cashIds, String userRs) {
        return GetJsonData(responseURL + "GetSummIn/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + docTypes + "/" + cashIds + "/" + userRs);
    }

    public JsonNode getSalesSummary(String fromDate, String toDate, String caregorieIds, String activityTypes, String userRs) {
        return GetJsonData(responseURL + "GetSalesSummary/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + caregorieIds + "/" + activityTypes + "/" + userRs);
    }

    public JsonNode getZeddebulisReestri(String fromDate, String toDate, String userRs) {
        return GetJsonData(responseURL + "GetZeddebulisReestr/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + userRs);
    }

    public JsonNode getTanxisAmogebisReestri(String fromDate, String toDate, String userRs) {
        return GetJsonData(responseURL + "GetTanxisAmogebisReestr/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + userRs);
    }

    public JsonNode getProductFinalRest(String date) {
        return GetJsonData(responseURL + "GetProductFinalRest/param=" + comp_code + "/" + date);
    }

    public JsonNode getOrderReturnData(String orderRs) {
        // Calls the service "GetOrderReturns".
        return GetJsonData(responseURL + "GetOrderReturns/param=" + comp_code + "/" + orderRs);
    }

    public JsonNode getCashesInReportData(String fromDate, String toDate, String cashRs) {
        return GetJsonData(responseURL + "GetCashesInReport/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + cashRs);
    }

    public JsonNode getMasterSamushaoShesrulebaReportData(String fromDate, String toDate, String userRs) {
        return GetJsonData(responseURL + "GetMasterSamushaoShesrulebaReport/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + userRs);
    }

    public JsonNode getCashIncomeInvoiceReportData(String fromDate, String toDate, String cashRs) {
        return GetJsonData(responseURL + "GetCashIncomeInvoiceReport/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + cashRs);
    }

    public JsonNode getCashBookReportData(String fromDate, String toDate, String cashRs) {
        return GetJsonData(responseURL + "GetCashBookReport/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + cashRs);
    }

    public JsonNode getCashesInRoadData(String userRs) {
        return GetJsonData(responseURL + "GetCashesInRoad/param=" + comp_code + "/" + userRs);
    }

    public JsonNode getMovesInRoadData(String fromDate, String toDate, String cashRs, String userRs) {
        return GetJsonData(responseURL + "GetMovesInRoad/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + cashRs + "/" + userRs);
    }
    public JsonNode getSamushaosReestri(String fromDate, String toDate, String acts, String userRs) {
        return GetJsonData(responseURL + "GetSamushaosReestr/param=" + comp_code + "/" + fromDate + "/" + userRs + "/" + toDate + "/" + acts);
    }

    public JsonNode getStaffSalesDetaled(String staffRs, String fromDate, String toDate) {
        return GetJsonData(responseURL + "GetStaffSalesDetaled/param=" + comp_code+ "/" + staffRs + "/" + fromDate + "/" + toDate);
    }

    public JsonNode getReturnPurposes(String fromDate, String toDate, String rsType, String userRs) {
        return GetJsonData(responseURL + "GetReturnPurposes/param=" + comp_code + "/" + fromDate + "/" + toDate + "/" + rsType + "/" + userRs);
    }

    public JsonNode getCustomerInventories(int isReversed, String invKinds, String userRs) {
        // isReversed is sent as a number, for example 0 or 1, not as a boolean word.
        return GetJsonData(responseURL + "GetCustomerInventories/param=" + comp_code + "/" + isReversed + "/" + invKinds + "/" + userRs);
    }

    /**
     * Builds a JsonNode from a GET on the given URL. The result is stored in the shared rootNode
     * field. If the read or parse throws, the exception is only printed and null is returned.
     */
    public JsonNode GetJsonData(String json_url)
    {
        try {

            // The GET does not go through httpClient, but it uses the same connect and read
            // timeouts that were set on httpClient in the constructor.
            URLConnection connection = new URL(json_url).openConnection();
            // Both values come back from OkHttp in milliseconds, so 180 seconds becomes 180000
            // here.
            connection.setConnectTimeout(httpClient.connectTimeoutMillis());
            connection.setReadTimeout(httpClient.readTimeoutMillis());
            // Opening the input stream sends the request. An HTTP error status or an unreadable
            // body throws here, which leads to the catch below.
            rootNode = new ObjectMapper().readValue(connection.getInputStream(), JsonNode.class);
        } catch (Exception e) {

            e.printStackTrace();
            // rootNode keeps its previous value on this path, so a caller that reads the field
            // directly may still see an older result.
            return null;
        }

        // Returned only after a successful parse, so it is the new tree.
        return rootNode;
    }

    /**
     * Posts json_string to url and returns the trimmed response body. It returns null if building
     * the request, the call or reading the body throws, or if there is no body.
     */
    private String httpPostRequest(String url, String json_string) {
        RequestBody body = RequestBody.create(JSON, json_string);
        Request request;
        try {
            request = new Request.Builder()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .url(url)
                    .post(body)
                    .build();

            // Runs synchronously on the calling thread, bounded by the 180-second timeouts from
            // the constructor.
            Response response = httpClient.newCall(request).execute();

            // The status code is not checked, so any response that has a body yields its text.
            if (response.body() != null) {
                return response.body().string().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true only when the whole reply is the word true. A reply of "\"true\"" with quotes
     * returns false, because quotes are not stripped here.
     */
    public boolean SendData(JSONStringer wStringer, String serviceName)
    {
        if (wStringer == null)
            return false;

        String json_res = httpPostRequest(responseURL + serviceName, wStringer.toString());

        // Covers both a failed request, where httpPostRequest returns null, and an empty body.
        if (json_res == null || json_res.isEmpty())
            return false;

        return json_res.trim().contentEquals("true");
    }
    /**
     * Like SendData but returns the reply text itself. It returns null for a null stringer, a
     * failed request or an empty reply.
     */
    public String SendDataWithString(JSONStringer wStringer, String serviceName)
    {
        if (wStringer == null)
            return null;
        String json_res = httpPostRequest(responseURL + serviceName, wStringer.toString());

        if (json_res == null || json_res.isEmpty())
            return null;

        // Every double quote becomes a space before trimming, so "\"ABC\"" gives ABC, while a
        // quote inside the text becomes an interior space.
        return json_res.replace('"', ' ').trim();
    }
    /**
     * Always returns a two-element array: a Boolean success flag at index 0 and a String at index
     * 1.
     */
    public Object[] SendDataWithRS(JSONStringer wStringer, String serviceName)
    {
        // Default result for a null stringer or a failed or empty reply: false and an empty
        // string.
        Object[] result = new Object[2];
        result[0] = false;
        result[1] = "";

        if (wStringer == null)
            return result;

        String json_res = httpPostRequest(responseURL + serviceName, wStringer.toString());

        if (json_res == null || json_res.isEmpty())
            return result;

        // response format: "<status>#<rs>", status "1" means success
        String[] items = json_res.replace('"', ' ').split("#");
        // The defaults are overwritten from here on, so a reply without "#" still produces a
        // String at index 1.
        result = new Object[2];
        // Only a first part of exactly "1" after trimming counts as success, so "1#55" gives true
        // and "0#55" gives false.
        result[0] = items[0].trim().contentEquals("1");
        // Backslashes are removed from the second part, so a reply of 1#A\\B gives "AB". A reply
        // without "#" gives an empty string, and any text after a second "#" is dropped.
        result[1] = items.length > 1? items[1].trim().replace("\\","") : "";

        return result;
    }

    /**
     * Stores its result in rootNode like GetJsonData. A null stringer or a null or empty reply
     * returns the current rootNode without changing it, a parse failure returns null, and a
     * successful parse replaces it for later callers too.
     */
    public JsonNode SendDataGetData(JSONStringer wStringer, String serviceName)
    {
        // Returns the previous tree, which may be null if no call has succeeded yet, rather than
        // signalling an error.
        if (wStringer == null)
            return rootNode;

        String json_res = httpPostRequest(responseURL + serviceName, wStringer.toString());

        if (json_res == null || json_res.isEmpty())
            return rootNode;

        try {
            // Parses the already trimmed reply text rather than a stream, so the whole body is in
            // memory at this point.
            rootNode = new ObjectMapper().readValue(json_res, JsonNode.class);
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }

        return rootNode;
    }
}
