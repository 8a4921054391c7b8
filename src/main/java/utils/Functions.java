/*
 * Static helpers for the app's screens: lenient number parsing, text lookup from string resources,
 * array and list searches, and building printable documents. The printing path runs from getXml,
 * which turns a page-data map into a DOM with products split across pages, through createHtml or
 * creatSpecReport, which apply an XSL stylesheet from the app assets and return the output text or
 * null on any error, to onPrint, which renders HTML in an off-screen WebView and sends it to the
 * system print service. The only shared state is printWebView, which holds the WebView of the
 * latest print request until its page finishes. Helpers that take a Context read their texts from
 * it, so the context passed decides the language.
 */
package utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import fina.app.main.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("deprecation")
public class Functions {

    /**
     * Parses a base-ten int and falls back to 0 for any text parseInt rejects, including null, ""
     * and decimals such as "2.5", so callers cannot tell a real 0 from bad input; "42" gives 42.
     */
    public static Integer tryParse(String value) {
        int retVal;
        try {
            retVal = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            retVal = 0;
        }
        return retVal;
    }

    /**
     * Works like tryParse but for doubles: "12.5" gives 12.5 and unparseable text such as "abc"
     * gives 0.0. Only NumberFormatException is caught, so any other exception from parseDouble
     * reaches the caller.
     */
    public static Double tryDoubleParse(String value) {
        double retVal;
        try {
            retVal = Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            retVal = 0.00;
        }
        return retVal;
    }

    /**
     * Builds a new string by replacing each character of r that is a key below with the text of
     * the matching string resource read from context, copying every other character unchanged; for
     * r = "a1" the result is the text of R.string.a followed by "1". Keys are case-sensitive, so
     * "t" and "T" map to different resources. The table is rebuilt from resources on each call.
     */
    public static String getLetters(String r, Context context) {

        StringBuilder _text = new StringBuilder();

        Hashtable<String, String> chars = new Hashtable<>();
        chars.put("a", context.getResources().getString(R.string.a));
        chars.put("b", context.getResources().getString(R.string.b));
        chars.put("g", context.getResources().getString(R.string.g));
        chars.put("d", context.getResources().getString(R.string.d));
        chars.put("e", context.getResources().getString(R.string.e));
        chars.put("v", context.getResources().getString(R.string.v));
        chars.put("z", context.getResources().getString(R.string.z));
        chars.put("T", context.getResources().getString(R.string.T));
        chars.put("i", context.getResources().getString(R.string.i));
        chars.put("k", context.getResources().getString(R.string.k));
        chars.put("l", context.getResources().getString(R.string.l));
        chars.put("m", context.getResources().getString(R.string.m));
        chars.put("n", context.getResources().getString(R.string.n));
        chars.put("o", context.getResources().getString(R.string.o));
        chars.put("p", context.getResources().getString(R.string.p));
        chars.put("J", context.getResources().getString(R.string.J));
        chars.put("r", context.getResources().getString(R.string.r));
        chars.put("s", context.getResources().getString(R.string.s));
        chars.put("t", context.getResources().getString(R.string.t));
        chars.put("u", context.getResources().getString(R.string.u));
        chars.put("f", context.getResources().getString(R.string.f));
        chars.put("q", context.getResources().getString(R.string.q));
        chars.put("R", context.getResources().getString(R.string.R));
        chars.put("y", context.getResources().getString(R.string.y));
        chars.put("S", context.getResources().getString(R.string.S));
        chars.put("C", context.getResources().getString(R.string.C));
        chars.put("c", context.getResources().getString(R.string.c));
        chars.put("Z", context.getResources().getString(R.string.Z));
        chars.put("w", context.getResources().getString(R.string.w));
        chars.put("W", context.getResources().getString(R.string.W));
        chars.put("x", context.getResources().getString(R.string.x));
        chars.put("j", context.getResources().getString(R.string.j));
        chars.put("h", context.getResources().getString(R.string.h));

        for (int i = 0; i < r.length(); i++) {
            // Each character is looked up as a one-character string key; digits, spaces and
            // letters without their own key, such as "A", fall to the else branch and are kept as
            // they are.
            if (chars.containsKey(String.valueOf(r.charAt(i)))) {
                _text.append(chars.get(String.valueOf(r.charAt(i))));
            } else {
                _text.append((r.charAt(i)));
            }
        }

        return _text.toString();
    }

    /**
     * Returns the five pay-type texts in the order listed. The array is rebuilt on each call, so
     * its texts follow the language of the context passed, Georgian when it comes from
     * getGeorgianContext.
     */
    public static String[] getPayTypes(Context context)
    {
        return new String[]{
            context.getString(R.string.naxdi),
            context.getString(R.string.unaxdo),
            context.getString(R.string.konsignacia),
            context.getString(R.string.ganvadeba),
            context.getString(R.string.usasxidlo)
        };
    }

    /**
     * Follows the same pattern as getPayTypes for the six operation texts, in the order listed.
     */
    public static String[] getOperations(Context context)
    {
        return new String[]{
            context.getString(R.string.gayidvebi),
            context.getString(R.string.shekvetebi),
            context.getString(R.string.migebuli_tanxebi),
            context.getString(R.string.dabrunebebis_sia),
            context.getString(R.string.gadatanebi),
            context.getString(R.string.distribuciebi)
        };
    }

    // The Georgian texts of values/ whatever the chosen language: the service and DataManager match them.
    public static Context getGeorgianContext(Context context)
    {
        // Copies the current configuration so that only the locale changes; the returned context
        // is a separate one, and the passed context keeps its own language.
        Configuration georgian = new Configuration(context.getResources().getConfiguration());
        georgian.setLocale(new Locale("ka"));
        return context.createConfigurationContext(georgian);
    }

    /**
     * Concatenates values with the delimiter between neighbours only: {"a","b","c"} with ", "
     * gives "a, b, c", a single value comes back alone and an empty array gives "".
     */
    public static String join(String[] values, String delimiter) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i != 0) {
                out.append(delimiter);
            }
            out.append(values[i]);
        }
        return out.toString();
    }

    /**
     * Returns the display's density scale factor, the multiplier from dp to pixels, which is 1.0
     * on a baseline-density screen.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Compares by content with contentEquals and stops at the first match; an empty array gives
     * false.
     */
    public static boolean arrayContains(String[] array, String check)
    {

        for (String _check : array)
        {
            if (_check.contentEquals(check))
                return true;
        }

        return false;
    }

    /**
     * Copies the strings in list order into a new array of the same size, for APIs that take
     * CharSequence arrays.
     */
    public static CharSequence[] toCharSequence(ArrayList<String> array)
    {
        CharSequence[] sequence = new CharSequence[array.size()];

        int index = 0;
        for (String str : array)
        {
            sequence[index] = str;
            index++;
        }

        return sequence;
    }

    /**
     * Scans the adapter from the top and returns the first position whose item id equals id; when
     * nothing matches it returns 0, the same value as a match on the first row.
     */
    public static int getAdapterPositionById(BaseAdapter adapter,  long id) throws NoSuchElementException
    {
        int count = adapter.getCount();

        for (int i = 0; i < count; i++)
        {
            if (id == adapter.getItemId(i))
                return i;
        }

        return 0;
    }

    /**
     * Finds the first row whose column 1 text starts with a whole number equal to date, returning
     * 0 when none does; each adapter item must be a Cursor whose current row is item i.
     */
    public static int getPayDateAdapterPosition(BaseAdapter adapter,  int date) {

        int count = adapter.getCount();

        for (int i = 0; i < count; i++)
        {
            Cursor cur = (Cursor)adapter.getItem(i);
            // Takes the text before the first space of column 1, so "15 days" yields 15; text that
            // does not parse becomes 0 through tryParse, so such rows match a date of 0. A null
            // column value throws at split.
            int value = tryParse(cur.getString(1).split(" ")[0].trim());
            if (date == value)
                return i;
        }

        return 0;
    }

    /**
     * Reads the whole stream as text with the platform default charset and returns it with every
     * line ending turned into "\n", including one after the last line, so "a\r\nb" gives "a\nb\n".
     * On a read error the stack trace is printed and the text read so far is returned; the streams
     * are closed in the finally block.
     */
    public static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
                reader.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Returns the next free number for files named fina<N>.<ext> in the FINA folder at the root of
     * external storage: one more than the highest N present, so fina3.xml and fina7.pdf give 8.
     * The folder is created when missing. The result is 0 when the folder cannot be created,
     * cannot be listed or holds no such file.
     */
    public static int getFileCount()
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA";
        File directory = new File(path);
        if (directory.isDirectory() || directory.mkdir())
        {
            File[] files = new File(path).listFiles();
            if (files == null)
                return 0;

            int max = 0;
            for (File file : files)
            {
                if (file.isFile())
                {
                    if (file.getName().startsWith("fina"))
                    {
                        // Drops the "fina" prefix and everything from the first dot. A name whose
                        // rest is not a number, such as fina.txt or finaX.txt, counts as 0 and
                        // makes the result at least 1. The prefix match is case-sensitive, so
                        // FINA1.txt is ignored.
                        int name = Functions.tryParse(file.getName().substring(4).split("\\.")[0]);
                        int count = name + 1;

                        if (count > max)
                            max = count;
                    }

                }
            }

            return max;
        }

        return 0;
    }

    /**
     * Rebuilds date as day-monthname-year followed by the time, with the month name taken from the
     * context's resources: a value formatted as yyyy/03/05 14:30:00 becomes 05-<text of
     * R.string.marti>-yyyy 14:30:00. Formatting uses the default time zone.
     */
    public static String getDateForPrint(Date date, Context context) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String[] newdate = sdf.format(date).split(" ");
        String[] spl = newdate[0].split("/");

        // The chain maps "01" through "12" to month texts; any other text leaves month empty.
        String month = spl[1].contentEquals("01") ? context.getResources().getString(R.string.ianvari) :
                spl[1].contentEquals("02") ? context.getString(R.string.tebervali) :
                spl[1].contentEquals("03") ? context.getResources().getString(R.string.marti) :
                spl[1].contentEquals("04") ? context.getResources().getString(R.string.aprili) :
                spl[1].contentEquals("05") ? context.getResources().getString(R.string.maisi) :
                spl[1].contentEquals("06") ? context.getResources().getString(R.string.ivnisi) :
                spl[1].contentEquals("07") ? context.getResources().getString(R.string.ivlisi) :
                spl[1].contentEquals("08") ? context.getResources().getString(R.string.agvisto) :
                spl[1].contentEquals("09") ? context.getResources().getString(R.string.sektemberi) :
                spl[1].contentEquals("10") ? context.getResources().getString(R.string.oktomberi) :
                spl[1].contentEquals("11") ? context.getResources().getString(R.string.noemberi) :
                spl[1].contentEquals("12") ? context.getResources().getString(R.string.dekemberi) : "";

        return spl[2] + "-" + month + "-" + spl[0] + " " + newdate[1];
    }

    /**
     * Applies the asset stylesheet named type plus ".xsl" to doc and returns the transformed
     * output as a string; a type of "report" would read report.xsl. Any exception, including a
     * missing asset or a stylesheet error, is printed and yields null.
     */
    public static String creatSpecReport(Context context, Document doc, String type)
    {
        InputStream inputStream = null;
        try
        {
            Source xmlSource = new DOMSource(doc);

            AssetManager mngr = context.getAssets();

            inputStream = mngr.open(type + ".xsl");

            Source xsltSource = new StreamSource(inputStream);

            //the factory pattern supports different XSLT processors

            TransformerFactory transFact = TransformerFactory.newInstance();

            // A new transformer is compiled from the stylesheet on every call; none is cached.
            Transformer trans = transFact.newTransformer(xsltSource);

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            trans.transform(xmlSource, result);

            return result.getWriter().toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // This runs after the return value is computed, so the asset stream is closed on both
            // success and failure.
            closeStream(inputStream);
        }

        return null;
    }

    /**
     * Performs the same transform as creatSpecReport, but the input document is built from
     * pageData by getXml and the stylesheet is always zednadebi.xsl. It returns the output text,
     * or null on any exception.
     */
    public static String createHtml(Context context, HashMap<String, Object> pageData)
    {
        InputStream inputStream = null;
        try
        {
            Source xmlSource = new DOMSource(Functions.getXml(pageData));

            AssetManager mngr = context.getAssets();

            inputStream = mngr.open("zednadebi.xsl");

            Source xsltSource = new StreamSource(inputStream);
            //the factory pattern supports different XSLT processors
            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = transFact.newTransformer(xsltSource);

            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            trans.transform(xmlSource, result);

            return result.getWriter().toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeStream(inputStream);
        }

        return null;
    }

    /**
     * Closes is, ignoring null, and prints a close error instead of rethrowing it, so the error
     * cannot replace the caller's result.
     */
    private static void closeStream(InputStream is)
    {
        if (is == null)
            return;
        try
        {
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a number pattern with decimal zeros after the point: 2 gives "#0.00", while 0 or a
     * negative count gives "#0.".
     */
    public static String getDecimaNumberZeros(int decimal)
    {

        StringBuilder format = new StringBuilder();

        for (int i = 0; i < decimal; i++)
        {
            format.append("0");
        }

        return "#0." + format;
    }

    /**
     * Returns a copy of arr without the first element equal to item and leaves later duplicates in
     * place: removing "a" from {"a","b","a"} gives {"b","a"}. When item is absent, the same array
     * instance is returned, not a copy.
     */
    public static String[] remove(String[] arr, String item) {
        String[] newArr = null;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(item)) {
                newArr = new String[arr.length - 1];
                // Copies the i elements before the match, then shifts the arr.length - i - 1
                // elements after it left by one. In the example, i = 0 copies nothing first and
                // then puts "b","a" into positions 0 and 1.
                System.arraycopy(arr, 0, newArr, 0, i);
                System.arraycopy(arr, i + 1, newArr, i, arr.length - i - 1);
                break;
            }
        }
        return newArr == null ? arr : newArr;
    }

    /**
     * Collects the "name" value of each map in list order; a map without that key adds a null
     * entry.
     */
    public static CharSequence[] SettingsArrayToCharSequence(ArrayList<HashMap<String, String>> elements)
    {
        ArrayList<String> sequence = new ArrayList<>();

        for (HashMap<String, String> map: elements)
        {
            sequence.add(map.get("name"));
        }

        return sequence.toArray(new CharSequence[0]);

    }

    /**
     * Returns the index of the first map whose "id" value has the same content as id, or -1 when
     * none does. A map lacking "id" before the match makes requireNonNull throw
     * NullPointerException.
     */
    public static int getArrayListPosition(ArrayList<HashMap<String, String>> elements, String id)
    {
        for (int i = 0; i < elements.size(); i++)
        {
            if (Objects.requireNonNull(elements.get(i).get("id")).contentEquals(id))
                return i;
        }

        return -1;
    }

    /**
     * Runs the same search for maps with Object values; the id is compared through toString, so an
     * Integer 5 matches "5".
     */
    public static int getArrayListPositionForObjects(ArrayList<HashMap<String, Object>> elements, String id)
    {
        for (int i = 0; i < elements.size(); i++)
        {
            if (Objects.requireNonNull(elements.get(i).get("id")).toString().contentEquals(id))
                return i;
        }

        return -1;
    }

    /**
     * Reports whether any element equals element under String.equals; an empty array gives false.
     */
    public static boolean storeContains(String[] elements, String element)
    {
        boolean retVal = false;

        for (String el: elements)
        {
            if (el.equals(element))
            {
                retVal = true;
                break;
            }
        }

        return retVal;
    }

    /**
     * Builds the DOM that createHtml transforms: a <data> root with one text child per header key
     * of pageData, in the order below, followed by <products>, whose <page> elements each hold
     * <product> entries. Every header value is read with toString, so a missing key throws, and
     * the method then prints the error and returns null. The "products" value must be an ArrayList
     * of string maps.
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private static Document getXml(HashMap<String, Object> pageData)
    {
        try
        {

            // A fresh builder is made for each call; the document starts empty and is filled by
            // hand, and no XML is parsed.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document document = builder.newDocument();

            //creating and adding data tag
            Element data = document.createElement("data");
            document.appendChild(data);

            //creating and adding number tag
            Element number = document.createElement("number");
            number.appendChild(document.createTextNode(pageData.get("number").toString()));
            data.appendChild(number);

            //creating and adding date tag
            Element date = document.createElement("date");
            date.appendChild(document.createTextNode(pageData.get("date").toString()));
            data.appendChild(date);

            //creating and adding time tag
            Element time = document.createElement("time");
            time.appendChild(document.createTextNode(pageData.get("time").toString()));
            data.appendChild(time);

            //creating and adding buyer tag
            Element buyerName = document.createElement("buyer_name");
            buyerName.appendChild(document.createTextNode(pageData.get("buyer_name").toString()));
            data.appendChild(buyerName);

            //creating and adding buyer_code tag
            Element buyerCode = document.createElement("buyer_code");
            buyerCode.appendChild(document.createTextNode(pageData.get("buyer_code").toString()));
            data.appendChild(buyerCode);

            //creating and adding customer_name tag
            Element customerName = document.createElement("customer_name");
            customerName.appendChild(document.createTextNode(pageData.get("customer_name").toString()));
            data.appendChild(customerName);

            //creating and adding customer_code tag
            Element customerCode = document.createElement("customer_code");
            customerCode.appendChild(document.createTextNode(pageData.get("customer_code").toString()));
            data.appendChild(customerCode);

            //creating and adding Operation Purpose Code
            Element operPurpose = document.createElement("operation_purpose");
            operPurpose.appendChild(document.createTextNode(pageData.get("operation_purpose").toString()));
            data.appendChild(operPurpose);

            //creating and adding transport start tag
            Element transpStart = document.createElement("transp_start");
            transpStart.appendChild(document.createTextNode(pageData.get("transp_start").toString()));
            data.appendChild(transpStart);

            //creating and adding transport_end tag
            Element transpEnd = document.createElement("transp_end");
            transpEnd.appendChild(document.createTextNode(pageData.get("transp_end").toString()));
            data.appendChild(transpEnd);

            //creating and adding transport_type tag
            Element transportType = document.createElement("transport_type");
            transportType.appendChild(document.createTextNode(pageData.get("transport_type").toString()));
            data.appendChild(transportType);

            //creating and adding transport_number tag
            Element transportNumber = document.createElement("transport_number");
            transportNumber.appendChild(document.createTextNode(pageData.get("transport_number").toString()));
            data.appendChild(transportNumber);

            //creating and adding driver_code tag
            Element transportDriverCode = document.createElement("driver_code");
            transportDriverCode.appendChild(document.createTextNode(pageData.get("driver_code").toString()));
            data.appendChild(transportDriverCode);

            //creating and adding transport_xarji tag
            Element transportXarji = document.createElement("transport_xarji");
            transportXarji.appendChild(document.createTextNode(pageData.get("transport_xarji").toString()));
            data.appendChild(transportXarji);

            //creating and adding full_amount tag
            Element fullAmount = document.createElement("full_amount");
            fullAmount.appendChild(document.createTextNode(pageData.get("full_amount").toString()));
            data.appendChild(fullAmount);

            //creating and adding buyer_license tag
            Element buyerLicense = document.createElement("buyer_license");
            buyerLicense.appendChild(document.createTextNode(pageData.get("buyer_license").toString()));
            data.appendChild(buyerLicense);

            //creating and adding customer_license tag
            Element customerLicense = document.createElement("customer_license");
            customerLicense.appendChild(document.createTextNode(pageData.get("customer_license").toString()));
            data.appendChild(customerLicense);

            //creating and adding prod_date tag
            Element prodDate = document.createElement("prod_date");
            prodDate.appendChild(document.createTextNode(pageData.get("prod_date").toString()));
            data.appendChild(prodDate);

            //creating and adding prod_time tag
            Element prodTime = document.createElement("prod_time");
            prodTime.appendChild(document.createTextNode(pageData.get("prod_time").toString()));
            data.appendChild(prodTime);

            //creating and adding print_date tag
            Element print_date = document.createElement("print_date");
            print_date.appendChild(document.createTextNode(pageData.get("print_date").toString()));
            data.appendChild(print_date);

            //creating and adding products tag
            Element products = document.createElement("products");
            data.appendChild(products);

            // The cast is unchecked. A value of another type surfaces as a ClassCastException when
            // the list is used, and a missing list as a NullPointerException at size(); both end
            // in the catch below.
            ArrayList<HashMap<String, String>> allProducts = (ArrayList<HashMap<String, String>>)pageData.get("products");
            int productsCount = allProducts.size();

            int i;

            // first page holds up to 8 products, each following page up to 29
            HashMap<Integer, Integer> page_products = new HashMap<>();
            page_products.put(0, Math.min(productsCount, 8));
            // With 70 products, page 0 gets 8, leaving 62; 62 / 29 = 2 full pages of 29, and the 4
            // left go to page 3. With 37, the pages get 8 and 29 and nothing is left. With 0
            // products there is still one page entry of 0, so one empty <page> is written.
            if (productsCount > 8)
            {
                productsCount = productsCount - 8;
                int counter = productsCount / 29;
                for (i = 0; i < counter; i++)
                {
                    productsCount = productsCount - 29;
                    page_products.put(i + 1, 29);
                }

                if (productsCount > 0)
                    page_products.put(page_products.size(), productsCount);
            }


            int cur_product = 0;
            // Pages are visited by key from 0 upward, and cur_product keeps counting across pages,
            // so products stay in list order.
            for (i = 0; i < page_products.size(); i++)
            {
                Element page = document.createElement("page");
                products.appendChild(page);

                for (int j = 0; j < page_products.get(i); j++)
                {
                    Element product = document.createElement("product");
                    page.appendChild(product);

                    //creating and adding num tag
                    Element num = document.createElement("num");
                    // The num value is the zero-based position in the whole list, not within the
                    // page: the first product on the second page has num 8.
                    num.appendChild(document.createTextNode(String.valueOf(cur_product)));
                    product.appendChild(num);

                    //creating and adding name tag
                    Element name = document.createElement("name");
                    // Each product map must hold name, code, unit, amount, unit_price and price.
                    name.appendChild(document.createTextNode(allProducts.get(cur_product).get("name")));
                    product.appendChild(name);

                    //creating and adding code tag
                    Element code = document.createElement("code");
                    code.appendChild(document.createTextNode(allProducts.get(cur_product).get("code")));
                    product.appendChild(code);

                    //creating and adding unit tag
                    Element unit = document.createElement("unit");
                    unit.appendChild(document.createTextNode(allProducts.get(cur_product).get("unit")));
                    product.appendChild(unit);

                    //creating and adding amount tag
                    Element amount = document.createElement("amount");
                    amount.appendChild(document.createTextNode(allProducts.get(cur_product).get("amount")));
                    product.appendChild(amount);

                    //creating and adding unit_price tag
                    Element unitPrice = document.createElement("unit_price");
                    unitPrice.appendChild(document.createTextNode(allProducts.get(cur_product).get("unit_price")));
                    product.appendChild(unitPrice);

                    //creating and adding price tag
                    Element price = document.createElement("price");
                    price.appendChild(document.createTextNode(allProducts.get(cur_product).get("price")));
                    product.appendChild(price);

                    cur_product++;
                }
            }

            return document;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Holds the WebView of the latest onPrint call so the view stays reachable while its page
     * loads; without a live reference it could be collected before onPageFinished starts the print
     * job.
     */
    private static WebView printWebView;

    /**
     * Renders html in an off-screen WebView and, once loading ends, starts a system print job for
     * it named "Print" with default attributes. The method returns at once, and printing begins
     * later from the page-finished callback.
     */
    public static void onPrint(final Context context, String html)
    {
        WebView webView = new WebView(context);
        printWebView = webView;
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
                // Returning false lets the WebView load any navigation itself instead of handing
                // it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager)context.getSystemService(Context.PRINT_SERVICE);
                // The print adapter is created from the loaded view, which is why this waits for
                // onPageFinished; creating it earlier could print an incomplete page.
                printManager.print("Print", view.createPrintDocumentAdapter("Print"), new PrintAttributes.Builder().build());
                // Clears the shared reference only when it still points to this view, so a newer
                // onPrint call that replaced it keeps its own view alive.
                if (printWebView == view)
                    printWebView = null;
            }
        });

        // With a null base URL, relative links and resources in html have no base to resolve
        // against, so the markup needs to be self-contained.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }
}
