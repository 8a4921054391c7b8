/*
 * Builds waybills for one stored document, sends them to a SOAP web service and records the
 * outcome in the local database. Initialize sets the document id and loads company, driver and
 * customer values into a map. updateServiceData then turns the stored credentials and user id into
 * fields. CreateWaybill serializes the document's goods lines with those values and hands the XML
 * to SAVE_WAYBILL, which posts it, marks the document, stores the returned number and id, and may
 * close the waybill. Every request passes through callWebService, and each response parser returns
 * an empty or negative value when parsing fails.
 */
package sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Xml;

import dbgenerator.DataManager;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

import utils.Functions;

public class RSService {
	
	private static final String WAYBILL_SERVICE = "http://services.rs.ge/WayBillService/WayBillService.asmx";
	/**
	 * Stays 0 until updateServiceData parses a user id; isEnabled reports true only for a positive
	 * value.
	 */
	private int m_UserID = 0;
	/**
	 * Credentials are held already XML-escaped, because every request builder pastes them between
	 * su and sp tags as they are.
	 */
	private String m_su = "";
	private String m_sp = "";
	
	private final DataManager m_Dm;
	/**
	 * Filled by fillDataArray and left null when company_rs has no row, in which case
	 * updateServiceData does nothing.
	 */
	private HashMap<String,String> array;
	/**
	 * Id of the generaldocs row; it is concatenated into the where clauses of fillDataArray,
	 * CreateWaybill and SAVE_WAYBILL.
	 */
	private String general_id;
	
	public RSService(DataManager dm) {
		this.m_Dm = dm;		
	}
	
	private DataManager GetDataManager() {
		return this.m_Dm;
	}
	
	/**
	 * Copies the first company_rs row into array under fixed keys and adds the pWaybill parameter;
	 * the customer keys are added only when generaldocs joins to a customers row through cont_id.
	 */
	private void fillDataArray(){
		Cursor cursor_driver = GetDataManager().GetCursor("select * from company_rs limit 1");
		if (cursor_driver.moveToFirst()) {
			array = new HashMap<String, String>();
			array.put("company_code", cursor_driver.getString(cursor_driver.getColumnIndex("org_code")));
			array.put("company_name", cursor_driver.getString(cursor_driver.getColumnIndex("org_name")));
			array.put("company_address", cursor_driver.getString(cursor_driver.getColumnIndex("rg_address")));
			array.put("transp_start", cursor_driver.getString(cursor_driver.getColumnIndex("transp_start")));
			array.put("auto_number", cursor_driver.getString(cursor_driver.getColumnIndex("auto_num")));
			array.put("auto_model", cursor_driver.getString(cursor_driver.getColumnIndex("auto_mark")));
			array.put("driver_name", cursor_driver.getString(cursor_driver.getColumnIndex("con_name")));
			array.put("driver_code", cursor_driver.getString(cursor_driver.getColumnIndex("con_code")));
			array.put("rs_userId", cursor_driver.getString(cursor_driver.getColumnIndex("rs_userid")));
			array.put("rs_service_username", cursor_driver.getString(cursor_driver.getColumnIndex("rs_s_uname")));
			array.put("rs_service_password", cursor_driver.getString(cursor_driver.getColumnIndex("rs_s_pass")));
			array.put("waybill_parent_id", GetDataManager().GetParamValue("pWaybill"));

			// Reads general_id, which is why Initialize assigns it before calling this method.
			Cursor cursor = GetDataManager().GetCursor("select t1.address,t1.code,t1.name from generaldocs as t0 inner join customers as t1 on t0.cont_id=t1._id where t0._id="+this.general_id+" limit 1");			
			if (cursor.moveToFirst()) {
				array.put("customer_address", cursor.getString(cursor.getColumnIndex("address")));
				array.put("customer_code", cursor.getString(cursor.getColumnIndex("code")));
				array.put("customer_name", cursor.getString(cursor.getColumnIndex("name")));
			}
			cursor.close();
		}
		cursor_driver.close();
	}
	
	/**
	 * Must run before updateServiceData and CreateWaybill, since both read array.
	 */
	public void Initialize(String generalDId) {
		this.general_id = generalDId;
		this.fillDataArray();
	}
	
	public void updateServiceData(){
		if(array != null && array.size() != 0){
			String user_id = this.array.get("rs_userId");
			// An empty user id leaves m_UserID unchanged, so a fresh instance keeps isEnabled
			// false.
			if(!user_id.isEmpty()){
				this.m_UserID = Functions.tryParse(user_id);
			}
			this.m_su = escapeXml(this.array.get("rs_service_username"));
			this.m_sp = escapeXml(this.array.get("rs_service_password"));
		}
	}
	
	/**
	 * The ampersand is replaced first so the ampersands added by &lt; and &gt; are not escaped
	 * again; for example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(String s) {
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Returns a two-element array: the first entry is "1" on success or the service's error text
	 * on rejection, and the second is "1" only when the waybill was also closed. An empty response
	 * leaves both entries empty.
	 */
	public String[] SAVE_WAYBILL(String waybill) {
		String[] result = {"",""};
		String methodName = "save_waybill";
		String soapAction = "http://tempuri.org/"+methodName;
		// The waybill is inserted unescaped because CreateWaybill passes in XML that has already
		// been serialized.
		String requestXml = "<save_waybill xmlns=\"http://tempuri.org/\"><su>"+this.m_su+"</su><sp>"+this.m_sp+"</sp><waybill>"+waybill+"</waybill></save_waybill>"; 
		String response = callWebService(WAYBILL_SERVICE, soapAction, requestXml);
		if(!response.isEmpty()){
			HashMap<String,String> data = this.getWaybillData(response);
			// Status "0" is the success case, and it is the only one in which getWaybillData also
			// extracts WAYBILL_NUMBER.
			if(Objects.requireNonNull(data.get("status")).contentEquals("0")){
				try{
					//update sync_status in generaldocs table
					ContentValues generalDoc = new ContentValues();
					// The document row is updated first, so its sync status changes even if a
					// later update or the close request throws.
					generalDoc.put("sync_status", 3);
					this.GetDataManager().ExecuteUpdateSql("generaldocs", generalDoc, "_id="+this.general_id);
					// Clearing the values keeps sync_status from being written into productsout
					// and customerreturn.
					generalDoc.clear();
					//store waybill number and id in the sale's productsout or the return's customerreturn row
					generalDoc.put("wabel_num", data.get("waybill_num"));
					generalDoc.put("wabel_id", data.get("waybill_id"));
					this.GetDataManager().ExecuteUpdateSql("productsout", generalDoc, "general_id="+this.general_id);
					// Both tables are updated because the document may be a sale or a return; only
					// rows that carry this general_id change.
					this.GetDataManager().ExecuteUpdateSql("customerreturn", generalDoc, "general_id="+this.general_id);
					result = new String[]{"1",""};
					String CloseWaybill = this.GetDataManager().GetParamValue("RSupload");
					String waybillId = data.get("waybill_id");
					// RSupload is split on commas and its second field decides closing: "x,1"
					// closes, while "x,0" does not. A value with no comma throws inside the try,
					// which leaves result at {"1",""}.
					if(CloseWaybill.split(",")[1].contentEquals("1") && this.CloseWaybill(waybillId)) result = new String[]{"1","1"};
				}catch (Exception e){
					e.printStackTrace();
				}
			}else{
				result = new String[] {getError(data.get("status")),""};
			}
		}
		return result;
	}
	
	/**
	 * Asks chek_service_user for the seller's un_id with the current credentials and returns an
	 * empty string when the reply can't be parsed.
	 */
	private String GetSellerUnID() {
		String methodName = "chek_service_user";
		String soapAction = "http://tempuri.org/"+methodName;
		String requestXml = "<chek_service_user xmlns=\"http://tempuri.org/\"><su>"+this.m_su+"</su><sp>"+this.m_sp+"</sp></chek_service_user>"; 
		String xmlString =  callWebService(WAYBILL_SERVICE, soapAction, requestXml);
		return getSellerData(xmlString);
	}
	
	
	public boolean isEnabled() {
	return this.m_UserID > 0;
	}

	/**
	 * True only when close_waybillResult parses to a positive integer; a parse failure gives -1
	 * and therefore false.
	 */
	public boolean CloseWaybill(String waybill_id) {
		String methodName = "close_waybill";
		String soapAction = "http://tempuri.org/"+methodName;
		String requestXml = "<close_waybill xmlns=\"http://tempuri.org/\"><su>"+this.m_su+"</su><sp>"+this.m_sp+"</sp><waybill_id>"+waybill_id+"</waybill_id></close_waybill>"; 
		String response = callWebService(WAYBILL_SERVICE, soapAction, requestXml);
		return this.getClosedWaybill(response) > 0;
	}
	
	/**
	 * "RETURN" reverses the route, from the customer address to transp_start, and sends type 5
	 * with transport cost 1. Any other value is treated as type 6 running the other way, and
	 * PAR_ID takes pWaybill when that value parses above zero. Returns SAVE_WAYBILL's result, or
	 * {"",""} when building the XML throws.
	 */
	public String[] CreateWaybill(String document_type) {
		String[] result = {"",""};
		Calendar cal = Calendar.getInstance();
    	String start_address,end_address,transport_coast,par_id,type,beginDate;
    	if(document_type.contentEquals("RETURN")){
        	start_address = this.array.get("customer_address");
        	end_address = this.array.get("transp_start");
        	transport_coast = "1";
        	par_id = "";
        	type = "5";
    	}else{
        	start_address = this.array.get("transp_start");
        	end_address = this.array.get("customer_address");
        	transport_coast = "0";
        	par_id = "";
        	type = "6";
        	// The reassignments of transport_coast and type inside this branch keep the sale
        	// defaults, so only par_id changes.
        	if(Functions.tryParse(this.array.get("waybill_parent_id")) > 0){ 
        		par_id = this.array.get("waybill_parent_id");
        		transport_coast = "0";
        		type = "6";
        	} 
    	}
    	// Local device time with no zone offset, in the form year-month-day, then T, then
    	// hours:minutes:seconds.
    	beginDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(cal.getTime());
    	XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
    	try {		
			serializer.setOutput(writer);
			serializer.startTag(null, "WAYBILL");
			//*** SUB_WAYBILLS ************
			serializer.startTag(null, "SUB_WAYBILLS");
			//*** SUB_WAYBILL ************
			  serializer.text("");
			//*** END SUB_WAYBILL ************
			serializer.endTag(null, "SUB_WAYBILLS");
			//*** END SUB_WAYBILLS ************
			//*** GOODS_LIST ************
			serializer.startTag(null, "GOODS_LIST");
			String full_amount = "";
			// Return lines are joined to customerreturn. Sale lines are joined to productsout, and
			// discount_percent is taken off both the price and the line total; for example price
			// 10, amount 3 and discount 20 give price 8 and summ 24.
			Cursor cursor = document_type.contentEquals("RETURN")? GetDataManager().GetCursor("select t2.name,t1.amount,t1.price,t1.amount*t1.price AS summ,t2.unit_id,t3.amount as full_amount,t2.code,t2.unit_name from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join customerreturn as t3 on t3.general_id=t0._id where t0._id="+this.general_id):GetDataManager().GetCursor("select t2.name,t1.amount,(t1.price - (t1.price * t3.discount_percent/100)) as price,(t1.amount*t1.price - (t1.amount*t1.price * t3.discount_percent/100)) AS summ,t2.unit_id,t3.amount as full_amount,t2.code,t2.unit_name from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join products as t2 on t2._id=t1.product_id inner join productsout as t3 on t3.general_id=t0._id where t0._id="+this.general_id);			
			if (cursor.moveToFirst()) {
		        do {	
		        	//*** GOODS ************	
		        	serializer.startTag(null, "GOODS");		 
					serializer.startTag(null, "ID");
					serializer.text("0");
					serializer.endTag(null, "ID");
					serializer.startTag(null, "W_NAME");
					serializer.text(cursor.getString(cursor.getColumnIndex("name")));
					serializer.endTag(null, "W_NAME");
					// A unit_id of 0 is sent as 99; any other value is sent as the column's text.
					String wunit_id = (cursor.getInt(cursor.getColumnIndex("unit_id")) == 0)?"99":cursor.getString(cursor.getColumnIndex("unit_id"));
					serializer.startTag(null, "UNIT_ID");
					serializer.text(wunit_id);
					serializer.endTag(null, "UNIT_ID");
					serializer.startTag(null, "UNIT_TXT");
					serializer.text(cursor.getString(cursor.getColumnIndex("unit_name")));
					serializer.endTag(null, "UNIT_TXT");
					serializer.startTag(null, "QUANTITY");
					serializer.text(cursor.getString(cursor.getColumnIndex("amount")));
					serializer.endTag(null, "QUANTITY");
					serializer.startTag(null, "PRICE");
					serializer.text(cursor.getString(cursor.getColumnIndex("price")));
					serializer.endTag(null, "PRICE");
					serializer.startTag(null, "STATUS");
					serializer.text("1");
					serializer.endTag(null, "STATUS");
					serializer.startTag(null, "AMOUNT");
					serializer.text(cursor.getString(cursor.getColumnIndex("summ")));
					serializer.endTag(null, "AMOUNT");
					// Taken from the first row only, since the joined header amount repeats on
					// every line; it stays empty when the document has no lines.
					if(full_amount.isEmpty()) full_amount = cursor.getString(cursor.getColumnIndex("full_amount"));
					serializer.startTag(null, "BAR_CODE");
					serializer.text(cursor.getString(cursor.getColumnIndex("code")));
					serializer.endTag(null, "BAR_CODE");
					serializer.startTag(null, "A_ID");
					serializer.text("0");
					serializer.endTag(null, "A_ID");
					serializer.startTag(null, "VAT_TYPE");
					serializer.text("0");
					serializer.endTag(null, "VAT_TYPE");
					serializer.endTag(null, "GOODS");
					//*** END GOODS ************	
		        } while (cursor.moveToNext());				
			}
			cursor.close();
			serializer.endTag(null, "GOODS_LIST");
			//*** END GOODS_LIST ************
			serializer.startTag(null, "ID");
			serializer.text("0");
			serializer.endTag(null, "ID");
			serializer.startTag(null, "TYPE");
			serializer.text(type);
			serializer.endTag(null, "TYPE");
			serializer.startTag(null, "BUYER_TIN");
			serializer.text(array.get("customer_code"));
			serializer.endTag(null, "BUYER_TIN");
			serializer.startTag(null, "CHEK_BUYER_TIN");
			serializer.text("1");
			serializer.endTag(null, "CHEK_BUYER_TIN");
			serializer.startTag(null, "BUYER_NAME");
			serializer.text(array.get("customer_name"));
			serializer.endTag(null, "BUYER_NAME");
			serializer.startTag(null, "START_ADDRESS");
			serializer.text(start_address);
			serializer.endTag(null, "START_ADDRESS");
			serializer.startTag(null, "END_ADDRESS");
			serializer.text(end_address);
			serializer.endTag(null, "END_ADDRESS");
			
			serializer.startTag(null, "DRIVER_TIN");
			serializer.text(array.get("driver_code"));
			serializer.endTag(null, "DRIVER_TIN");
			
			serializer.startTag(null, "CHEK_DRIVER_TIN");
			serializer.text("1");
			serializer.endTag(null, "CHEK_DRIVER_TIN");
			serializer.startTag(null, "DRIVER_NAME");
			serializer.text(array.get("driver_name"));
			serializer.endTag(null, "DRIVER_NAME");
			serializer.startTag(null, "TRANSPORT_COAST");
			serializer.text(transport_coast);
			serializer.endTag(null, "TRANSPORT_COAST");
			serializer.startTag(null, "RECEPTION_INFO");
			// The DistrName parameter is sent as the reception info.
			serializer.text(GetDataManager().GetParamValue("DistrName"));
			serializer.endTag(null, "RECEPTION_INFO");
			serializer.startTag(null, "RECEIVER_INFO");
			serializer.text("");
			serializer.endTag(null, "RECEIVER_INFO");
			serializer.startTag(null, "DELIVERY_DATE");
			serializer.text("");
			serializer.endTag(null, "DELIVERY_DATE");
			serializer.startTag(null, "STATUS");
			serializer.text("1");
			serializer.endTag(null, "STATUS");
			serializer.startTag(null, "SELER_UN_ID");
			// Makes a separate chek_service_user request while the XML is being written; an
			// unparsable reply leaves SELER_UN_ID empty.
			serializer.text(GetSellerUnID());
			serializer.endTag(null, "SELER_UN_ID");
			serializer.startTag(null, "PAR_ID");
			serializer.text(par_id);
			serializer.endTag(null, "PAR_ID");
			serializer.startTag(null, "FULL_AMOUNT");
			serializer.text(full_amount);
			serializer.endTag(null, "FULL_AMOUNT");
			serializer.startTag(null, "CAR_NUMBER");
			serializer.text(array.get("auto_number"));
			serializer.endTag(null, "CAR_NUMBER");
			
			serializer.startTag(null, "WAYBILL_NUMBER");
			serializer.text("");
			serializer.endTag(null, "WAYBILL_NUMBER");
			serializer.startTag(null, "S_USER_ID");
			// The stored rs_userId text is sent as it is, independent of the parsed m_UserID.
			serializer.text(array.get("rs_userId"));
			serializer.endTag(null, "S_USER_ID");
			serializer.startTag(null, "BEGIN_DATE");
			serializer.text(beginDate);
			serializer.endTag(null, "BEGIN_DATE");

			serializer.startTag(null, "TRAN_COST_PAYER");
			serializer.text("0");
			serializer.endTag(null, "TRAN_COST_PAYER");
			
			serializer.startTag(null, "TRANS_ID");
			serializer.text("1");
			serializer.endTag(null, "TRANS_ID");
			serializer.startTag(null, "TRANS_TXT");
			serializer.text("");
			serializer.endTag(null, "TRANS_TXT");
			serializer.startTag(null, "COMMENT");
			serializer.text("");
			serializer.endTag(null, "COMMENT");
			
			//*** END WAYBILL ************
			serializer.endTag(null, "WAYBILL");
			
			// Ending the document flushes the serializer, so writer.toString holds the complete
			// XML.
			serializer.endDocument();
			result = SAVE_WAYBILL(writer.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
    	return result;
	}
	
	/**
	 * Wraps requestXml in a SOAP envelope and posts it with the SOAPAction header; a non-empty
	 * rsServiceAddr parameter replaces the url argument. Returns the trimmed response body without
	 * checking the HTTP status, or an empty string when the call throws or there is no body.
	 */
	public String callWebService(String url, String soapAction, String requestXml){
		String response;
		String addr = GetDataManager().GetParamValue("rsServiceAddr");
		if(!addr.isEmpty()) url = addr;
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
		xml+=requestXml;
		xml+="</soap:Body></soap:Envelope>";
		response = "";
		OkHttpClient client = new OkHttpClient();
		 MediaType mediaType = MediaType.parse("text/xml; charset=utf-8");
		 RequestBody body = RequestBody.create(mediaType, xml);
		 Request request = new Request.Builder()
		 	.addHeader("Content-Type", "text/xml; charset=utf-8")
		 	.addHeader("SOAPAction", soapAction)
	 	 	.url(url)
		 	.post(body)
		 	.build();
		 try {
			 Response res = client.newCall(request).execute();
			 if(res.body() != null)
				response = res.body().string().trim();
		} catch (Exception e) {
		    e.printStackTrace();
	    }
		return response;
	}
	
	/**
	 * Reads ID and STATUS from the first save_waybillResult. On a parse error it returns whatever
	 * keys were filled before the failure, possibly none, which is why callers look up status
	 * rather than assuming it.
	 */
	private HashMap<String,String> getWaybillData(String xmlString){
		HashMap<String,String> data = new HashMap<>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			InputSource is = new InputSource(new StringReader(xmlString));
			Document doc = factory.newDocumentBuilder().parse(is);
			Element element = (Element) doc.getDocumentElement().getElementsByTagName("save_waybillResult").item(0);
			data.put("waybill_id",element.getElementsByTagName("ID").item(0).getTextContent());
			data.put("status",element.getElementsByTagName("STATUS").item(0).getTextContent());
			if(Objects.requireNonNull(data.get("status")).contentEquals("0"))
			data.put("waybill_num",element.getElementsByTagName("WAYBILL_NUMBER").item(0).getTextContent());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Parses the close_waybillResult text as an integer; a missing element or non-numeric text
	 * yields -1.
	 */
	private int getClosedWaybill(String xmlString){
		int value;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{
			InputSource is = new InputSource(new StringReader(xmlString));
			Document doc = factory.newDocumentBuilder().parse(is);
			Element element = (Element) doc.getDocumentElement().getElementsByTagName("close_waybillResult").item(0);
			value = Integer.parseInt(element.getTextContent());
		}catch (Exception e){
			e.printStackTrace();
			value = -1;
		}
		return value;
	}
	
	/**
	 * Fetches the full error-code list on every call and matches err_code against the text of each
	 * ERROR_CODE element's first child. On a match it returns the text of the second child node,
	 * and it returns an empty string when nothing matches or parsing fails.
	 */
	private String getError(String err_code){
		String methodName = "get_error_codes";
		String soapAction = "http://tempuri.org/"+methodName;
		String requestXml = "<get_error_codes xmlns=\"http://tempuri.org/\"><su>"+this.m_su+"</su><sp>"+this.m_sp+"</sp></get_error_codes>"; 
		String response = callWebService(WAYBILL_SERVICE, soapAction, requestXml);
		String errorText = "";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			InputSource is = new InputSource(new StringReader(response));
			Document doc = factory.newDocumentBuilder().parse(is);
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("ERROR_CODE");
			for(int i=0; i < nodes.getLength(); i++){
				Element element = (Element) nodes.item(i);
				if(element.getFirstChild().getTextContent().contentEquals(err_code)){
					errorText = element.getChildNodes().item(1).getTextContent();
					break;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}	
		return errorText;
	}
	
	/**
	 * Reads un_id from the first chek_service_userResponse element; any missing element or parse
	 * error returns an empty string.
	 */
	private String getSellerData(String xmlString){
		String un_id;		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			InputSource is = new InputSource(new StringReader(xmlString));
			Document doc = factory.newDocumentBuilder().parse(is);
			Element element = (Element) doc.getDocumentElement().getElementsByTagName("chek_service_userResponse").item(0);
			Element elm = (Element) element.getElementsByTagName("un_id").item(0);
			un_id = elm.getTextContent();
		}catch(Exception e){
			e.printStackTrace();
			un_id = "";
		}	
		return un_id;
	}
	
}
