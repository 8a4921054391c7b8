/*
 * Keeps a registry of database files in FINA/databases.xml on external storage, with one database
 * element per entry holding file, name and version children in that order. Each public method
 * re-reads and parses the whole file, edits the DOM and writes it back through SaveXmlFile, so
 * nothing is cached between calls. onInitDataBase must run first so the folder and file exist;
 * otherwise reads give a null document and the methods return empty, zero or false results. Errors
 * are caught and printed, not thrown.
 */
package dbgenerator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import utils.Functions;

public class DataBases {
    private Context mContext;

    public DataBases(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the file is missing or cannot be parsed, so callers either check for null
     * or rely on their own catch.
     */
    private Document getExistingDocument() {
        Document doc = null;
        try {
            final File databases = new File(Environment.getExternalStorageDirectory().
                    getAbsolutePath() + "/FINA" , "databases.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(databases);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * Reads the integer in the version.txt asset, trimmed of whitespace, and returns 0 if the
     * asset is missing or not a number.
     */
    private int getDbVersion() {
        int version = 0;
        try {
            String buff = Functions.convertStreamToString(mContext.getAssets().open("version.txt"));

            version = Integer.parseInt(buff.trim());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public int getDatabasesCount() {
        Document doc = getExistingDocument();
        if (doc == null)
            return 0;
        NodeList nodeList = doc.getElementsByTagName("database");
        return nodeList.getLength();
    }

    /**
     * Each map links a child element's name to its text, for example file to fina.db. A null
     * document throws inside the try, and an empty list is returned.
     */
    public ArrayList<HashMap<String, String>> getDataBases() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        try {
            Document doc = getExistingDocument();
            NodeList nodeList = doc.getElementsByTagName("database");

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node aNode = nodeList.item(i);
                HashMap<String, String> item = new HashMap<>();

                for (int j = 0; j < aNode.getChildNodes().getLength(); j++) {
                    Node node = aNode.getChildNodes().item(j);
                    item.put(node.getNodeName(), node.getTextContent());
                }
                list.add(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    public boolean onInitDataBase() {
        boolean result = false;
        try {

            File aFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "FINA");
            if (!aFolder.isDirectory()) {
                aFolder.mkdirs();
            }

            final File databases = new File(Environment.getExternalStorageDirectory().
                                    getAbsolutePath() + "/FINA" , "databases.xml");
            // The default entry is written only when the file does not exist yet, so an existing
            // registry is not reset here.
            if (!databases.exists()) {
                databases.createNewFile();
                Document doc;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setValidating(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.newDocument();

                Element root = doc.createElement("databases");
                doc.appendChild(root);

                Element dbInfo = doc.createElement("database");
                root.appendChild(dbInfo);


                Element dbFile = doc.createElement("file");
                dbFile.appendChild(doc.createTextNode("fina.db"));
                dbInfo.appendChild(dbFile);

                Element dbName = doc.createElement("name");
                dbName.appendChild(doc.createTextNode("\u10eb\u10d8\u10e0\u10d8\u10d7\u10d0\u10d3\u10d8 \u10d1\u10d0\u10d6\u10d0"));
                dbInfo.appendChild(dbName);

                Element dbVersion = doc.createElement("version");
                // The initial version comes from the currentVersion key in the DataBase
                // preferences, defaulting to 1. The version update called below overwrites it with
                // the asset version.
                SharedPreferences sp = mContext.getSharedPreferences("DataBase", Context.MODE_PRIVATE);
                int defaultValue = 1;
                int currentVersionNumber = sp.getInt("currentVersion", defaultValue);
                dbVersion.appendChild(doc.createTextNode(String.valueOf(currentVersionNumber)));
                dbInfo.appendChild(dbVersion);

                DOMSource doms = new DOMSource(doc);
                StreamResult result1 = new StreamResult(databases);

                // save
                Transformer tf = TransformerFactory.newInstance().newTransformer();
                tf.transform(doms, result1);
            }
            // This runs on every init, not only when the file is created, so every registered
            // entry takes the bundled asset version each time.
            onUpdateDatabaseVersion();

            result = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    public boolean onUpdateDataBaseName(String filename, String newName) {
        boolean result = false;
        try {
            Document doc = getExistingDocument();
            NodeList nodeList = doc.getElementsByTagName("database");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node aNode = nodeList.item(i);

                // Matches on the first child, the file element. This relies on there being no
                // whitespace text nodes between children, and the file written by this class has
                // none.
                if (aNode.getChildNodes().item(0).getTextContent().trim().contentEquals(filename)) {
                    // The second child is the name element, and only the first match is renamed
                    // and saved. True is returned even when no file matched.
                    aNode.getChildNodes().item(1).setTextContent(newName);
                    SaveXmlFile(doc);
                    break;
                }

            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void onUpdateDatabaseVersion() {
        try {
            int version = getDbVersion();

            Document doc = getExistingDocument();
            NodeList nodeList = doc.getElementsByTagName("database");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node aNode = nodeList.item(i);
                // The third child is the version element. Every entry gets the same value,
                // including 0 when the asset could not be read.
                aNode.getChildNodes().item(2).setTextContent(String.valueOf(version));
            }
            SaveXmlFile(doc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String onAddDataBase(String databaseName) {
        String nextDbVersion = "";
        try {

            final File databases = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA" , "databases.xml");
            // Computed before the document is read again below; both reads see the same file
            // because nothing is saved in between.
            String[] next_info = getNextDatabaseNumber();

            Document doc = getExistingDocument();

            Element root = doc.getDocumentElement();

            Element ndb = doc.createElement("database");
            root.appendChild(ndb);

            Element cdb_name = doc.createElement("file");
            cdb_name.appendChild(doc.createTextNode(next_info[0]));
            ndb.appendChild(cdb_name);

            Element cdb_dname = doc.createElement("name");
            cdb_dname.appendChild(doc.createTextNode(databaseName));
            ndb.appendChild(cdb_dname);

            Element dbVersion = doc.createElement("version");
            dbVersion.appendChild(doc.createTextNode(next_info[1]));
            ndb.appendChild(dbVersion);

            SaveXmlFile(doc);
            // Returns the new file name, or the empty string if anything failed.
            nextDbVersion = next_info[0];

        } catch (Exception e) {
            e.printStackTrace();
        }
        return nextDbVersion;

    }

    public boolean onDeleteDatabase(String databaseName) {
        boolean result = false;
        try {

            Document doc = getExistingDocument();
            NodeList nodeList = doc.getElementsByTagName("database");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node aNode = nodeList.item(i);

                // Compares against the file element, so databaseName must be a file name such as
                // fina_2.db. That same name is passed to Context.deleteDatabase.
                if (aNode.getChildNodes().item(0).getTextContent().trim().contentEquals(databaseName)) {
                    aNode.getParentNode().removeChild(aNode);
                    mContext.deleteDatabase(databaseName);
                    SaveXmlFile(doc);
                    break;
                }

            }

            // Also true when no entry matched.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Overwrites the whole registry file with the given DOM, without indentation, which keeps the
     * position-based child lookups working.
     */
    private void SaveXmlFile(Document doc) throws Exception {
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA" , "databases.xml");
        DOMSource doms = new DOMSource(doc);
        StreamResult result1 = new StreamResult(file);

        // save
        Transformer tf =
                TransformerFactory.newInstance().newTransformer();

        tf.transform(doms, result1);
    }

    // Returns the file name for the next database and the version of the last one
    private String[] getNextDatabaseNumber() {
        String[] next_info = new String[2];
        String db_file;
        int db_number = 1;
        Document doc = getExistingDocument();
        NodeList nodeList = doc.getElementsByTagName("database");
        // Uses the last entry in document order. With no entries, lastNode is null and the next
        // line throws.
        Node lastNode = nodeList.item(nodeList.getLength() - 1);
        db_file = lastNode.getChildNodes().item(0).getTextContent();

        // Example: fina.db has no underscore, so db_number stays 1 and becomes 2, giving
        // fina_2.db. For fina_3.db the number read is 3, giving fina_4.db.
        if ((db_file.split("\\.")[0]).contains("_"))
            db_number = Integer.parseInt(db_file.split("\\.")[0].split("_")[1]);

        db_number++;
        next_info[0] = "fina_" + db_number + ".db";
        // The new entry copies the last entry's version text instead of reading the asset.
        next_info[1] = lastNode.getChildNodes().item(2).getTextContent();
        return next_info;
    }


}
