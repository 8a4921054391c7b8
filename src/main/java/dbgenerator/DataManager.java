/*
 * Wraps a single SQLiteDatabase, handed in through Initialize, which must be called before any
 * other method. Generic insert, update and delete helpers report success as a boolean, and scalar
 * query helpers fall back to a default value instead of throwing. Typed Insert and Update methods
 * build ContentValues for the lookup and document tables and pass them to those helpers. Cursor
 * converters turn query rows into list models, and OperationsDelete removes old documents of the
 * chosen kinds inside one transaction before pruning rows whose general document is gone.
 */
package dbgenerator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import models.BaseListDataModel;
import models.CustomerDataModel;
import models.GroupDataModel;
import models.IdNameModel;
import models.ProductDataModel;
import models.ServiceDataModel;
import models.StoreDataModel;
import models.StoreOrderProductDataModel;

import utils.SyncStatus;

public class DataManager {

    /**
     * Shared connection that every method reads; it stays null until Initialize runs, so any
     * earlier call fails with a NullPointerException.
     */
    public SQLiteDatabase m_DataBase = null;
    public Cursor m_Cursor = null;

    /**
     * Stores the caller's open database; this class does not open or create one itself, and Close
     * later closes this same instance.
     */
    public void Initialize(SQLiteDatabase dataBase) {
        this.m_DataBase = dataBase;
    }

    private SQLiteDatabase GetDataBase() {
        return m_DataBase;
    }


    /**
     * Guard used by GetParamValue and GetUniqueTableID, which return their default values instead
     * of querying when the database is closed.
     */
    private boolean IsConnected() {
        return m_DataBase.isOpen();
    }

    /**
     * Closes the shared database; after this, IsConnected is false and the other helpers either
     * return defaults or fail inside their own try blocks.
     */
    public void Close() {
        m_DataBase.close();
    }


    /**
     * Returns true only when SQLiteDatabase.insert gives a row id; a thrown SQLiteException is
     * printed and turned into false, so callers see one boolean for both kinds of failure.
     */
    public boolean ExecuteInsertSql(String table, ContentValues values) {
        long result;
        try {
            result = GetDataBase().insert(table, null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }

        // SQLiteDatabase.insert reports a failed insert as -1 rather than throwing, so that value
        // is mapped to false here.
        if (result == -1)
            return false;

        return true;
    }


    /**
     * The where text is used as written, with no bound arguments, so any values must already be
     * embedded or escaped, as SetParamValue does with sqlEscapeString.
     */
    public boolean ExecuteUpdateSql(String table, ContentValues values, String where) {
        return ExecuteUpdateSql(table, values, where, null);
    }


    /**
     * Succeeds when no SQLiteException is thrown, even if no row matched, because update returns
     * the affected count and only -1 is treated as failure.
     */
    private boolean ExecuteUpdateSql(String table, ContentValues values, String where, String[] whereArgs) {
        int result;
        try {
            result = GetDataBase().update(table, values, where, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }

        if (result == -1)
            return false;

        return true;
    }


    /**
     * A null where clause removes every row of the table, which DeleteTableData relies on;
     * whereArgs fill the ? placeholders in order.
     */
    public boolean ExecuteDeleteSql(String table, String where, String[] whereArgs) {
        int result;
        try {
            result = GetDataBase().delete(table, where, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }

        if (result == -1)
            return false;

        return true;
    }



    /**
     * Runs the SQL without arguments and returns the open cursor; the caller owns it and must
     * close it.
     */
    public Cursor GetCursor(String sql) {
        return GetDataBase().rawQuery(sql, null);
    }



    /**
     * The id is concatenated into the SQL; the cursor holds at most one row whose columns follow
     * the order of the select list, and it is left open for the caller.
     */
    public Cursor GetCustomerByID(int id) {
        String sql = "select name,short_name,code,tel,address,type,vat_type,climit,region,price_id,discount,cons_period from customers where _id=" + id + " limit 1";
        return GetCursor(sql);
    }

    /**
     * Reads column 0 of the first row and closes the cursor; no row or any exception gives "", and
     * a NULL column value is returned as the cursor reports it.
     */
    public String GetStringValue(String query, String[] selectionArgs) {
        String strValue = "";
        try {
            Cursor c = GetDataBase().rawQuery(query, selectionArgs);
            if (c.moveToFirst()) {
                strValue = c.getString(0);
            }
            c.close();

        } catch (Exception e) {
            return strValue;
        }

        return strValue;
    }


    /**
     * Returns column 0 of the first row as an int, 0 when the query has no rows, and -1 when the
     * query throws, so callers cannot tell an empty result from a stored 0.
     */
    public int GetIntegerValue(String query, String[] selectionArgs) {
        int intValue = 0;
        try {
            Cursor c = GetDataBase().rawQuery(query, selectionArgs);
            if (c.moveToFirst()) {
                intValue = c.getInt(0);
            }
            c.close();
        } catch (Exception e) {
            return -1;
        }

        return intValue;
    }


    /**
     * Same pattern as GetIntegerValue for doubles: 0.0 for no rows, -1.0 when an exception is
     * caught.
     */
    public double getDoubleValue(String query, String[] selectionArgs) {
        double doubleValue = 0.0;
        try {
            Cursor c = GetDataBase().rawQuery(query, selectionArgs);
            if (c.moveToFirst()) {
                doubleValue = c.getDouble(0);
            }
            c.close();
        } catch (Exception e) {
            return -1.0;
        }

        return doubleValue;
    }


    /**
     * Counts rows with the given _id; a failed query returns -1 from GetIntegerValue, which also
     * yields false.
     */
    public boolean IsProductGroupExit(String productID) {
        int cnt = GetIntegerValue("select count(*) from productgroups where _id=?", new String[]{productID});
        return (cnt > 0);
    }
    
    

    /**
     * Looks up one row of the params table by name; a closed database gives "" without running the
     * query, and so does a missing name.
     */
    public String GetParamValue(String paramName) {
        String paramValue = "";

        if (!IsConnected())
            return paramValue;

        return GetStringValue("select value from params where name=? limit 1", new String[]{paramName});
    }


    /**
     * Collects column 0 of every row as Integer; if reading stops with an exception, the ids
     * gathered up to that point are returned, possibly an empty list.
     */
    public ArrayList<Integer> GetObjectIDsArray(String query, String[] selectionArgs) {
        ArrayList<Integer> IDsArray = new ArrayList<>();
        try {
            Cursor c = GetDataBase().rawQuery(query, selectionArgs);
            if (c.moveToFirst()) {
                do {
                    IDsArray.add(c.getInt(0));
                }
                while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            return IDsArray;
        }

        return IDsArray;
    }


    /**
     * Compares the stored sPass parameter with the given text using exact, case-sensitive
     * character equality.
     */
    public boolean isLogged(String pass) {
        String s_pass = GetParamValue("sPass");
        return s_pass.contentEquals(pass);
    }


    /**
     * The name is escaped into a quoted SQL literal because the where text has no bound arguments;
     * only existing rows are changed, and no row is inserted when the name is absent.
     */
    public boolean SetParamValue(String paramName, String value) {
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        return ExecuteUpdateSql("params", cv, "name=" + DatabaseUtils.sqlEscapeString(paramName));
    }


    /**
     * Derives the next id as MAX(_id) + 1 for the given table, and returns -1 when the database is
     * closed or the query throws.
     */
    public int GetUniqueTableID(String table) {
        int UniqueID = -1;

        if (!IsConnected())
            return UniqueID;

        try {
            Cursor c = GetDataBase().query(table, new String[]{"MAX(_id)"}, null, null, null, null, null);
            int NextID = 0;
            if (c.moveToFirst()) {
                // On an empty table MAX(_id) is NULL and getInt reads it as 0, so the result is 1;
                // with a largest _id of 41 the result is 42.
                NextID = c.getInt(0) + 1;
            }
            c.close();

            UniqueID = NextID;

        } catch (Exception e) {
            return UniqueID;
        }

        return UniqueID;
    }


    /**
     * The "name" entry is read with getDouble, so the second column must be numeric; a text value
     * gives 0.0 or whatever SQLite coerces it to. The cursor is closed before returning.
     */
    public ArrayList<HashMap<String, Object>> getKeyValueData(String sql) {
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();

        Cursor c = GetCursor(sql);

        if (c.moveToFirst()) {
            do {
                HashMap<String, Object> map = new HashMap<>();
                map.put("id", c.getInt(0));
                map.put("name", c.getDouble(1));
                array.add(map);
            }
            while (c.moveToNext());
        }

        c.close();
        return array;
    }


    /**
     * Maps the stored sync_status code of one generaldocs row to a SyncStatus value, starting from
     * LOCAL.
     */
    public SyncStatus GetSyncStatus(String doc_id) {
        SyncStatus status = SyncStatus.LOCAL;

        int syncStatus = GetIntegerValue("select sync_status from generaldocs where _id=? limit 1", new String[]{doc_id});

        // Codes 0 to 4 map in order to LOCAL, LOCAL_AND_UPLOADED, FULL, RS and RS_CLOSED. A
        // missing row reads as 0, and a query error reads as -1, which matches no case, so both
        // leave LOCAL.
        switch (syncStatus) {
            case 0:
                status = SyncStatus.LOCAL;
                break;
            case 1:
                status = SyncStatus.LOCAL_AND_UPLOADED;
                break;
            case 2:
                status = SyncStatus.FULL;
                break;
            case 3:
                status = SyncStatus.RS;
                break;
            case 4:
                status = SyncStatus.RS_CLOSED;
                break;

        }

        return status;
    }

    

    // Builds an SQL "in" list "(id1,id2,...)" of general_id values of documents dated before the given day
    private String getGeneralIDs(String table_name, String time) {

        String generalIDsStr = "";
        // The date argument is compared with the document date cut to its year-month-day part, and
        // the comparison is strictly less than, so documents on the given day are kept.
        Cursor c = GetDataBase().rawQuery("select t0.general_id from " + table_name + " as t0 inner join generaldocs as t1 on t1._id=t0.general_id where strftime('%Y-%m-%d',t1.tdate) < ?", new String[]{time});

        if (c.moveToFirst()) {
            do {
                generalIDsStr += "," + c.getString(0);
            }
            while (c.moveToNext());
        }

        c.close();

        // Strips the leading comma. For ids 5 and 9 the text ",5,9" becomes "(5,9)"; with no rows
        // the result is "()", which SQLite accepts as an empty list that matches nothing.
        return "(" + (!generalIDsStr.isEmpty() ? generalIDsStr.substring(1) : "") + ")";
    }



    // Removes document rows whose general document no longer exists
    private boolean CorrectDatabase() {

        // Each step removes rows of one document table whose general_id has no generaldocs row,
        // and the method stops at the first step that reports failure.
        if (!ExecuteDeleteSql("productsout ", "general_id in ( select t0.general_id from productsout as t0 where t0.general_id not in (select _id from generaldocs))", null)) {
            return false;
        }

        if (!ExecuteDeleteSql("customerorders ", "general_id in ( select t0.general_id from customerorders as t0 where t0.general_id not in (select _id from generaldocs))", null)) {
            return false;
        }

        if (!ExecuteDeleteSql("moneyin ", "general_id in ( select t0.general_id from moneyin as t0 where t0.general_id not in (select _id from generaldocs))", null)) {
            return false;
        }


        if (!ExecuteDeleteSql("customerreturn ", "general_id in ( select t0.general_id from customerreturn as t0 where t0.general_id not in (select _id from generaldocs))", null)) {
            return false;
        }

        if (!ExecuteDeleteSql("productsmove ", "general_id in ( select t0.general_id from productsmove as t0 where t0.general_id not in (select _id from generaldocs))", null)) {
            return false;
        }

        if (!ExecuteDeleteSql("productsflow ", "general_id in ( select t0.general_id from productsflow as t0 where t0.general_id not in (select _id from generaldocs))", null)) {
            return false;
        }


        return true;
    }


    /**
     * Deletes data of every operation label in the list, checking each label against each branch
     * with contentEquals; any failed step ends the transaction without marking it successful, so
     * all earlier deletes in this call are rolled back.
     */
    public boolean OperationsDelete(ArrayList<String> operations, String date) {

        // Every delete below, including the CorrectDatabase pass, runs in this single transaction,
        // so the cleanup is all-or-nothing.
        m_DataBase.beginTransaction();

        for (String oper : operations) {

            if (oper.contentEquals("გაყიდვები")) {

                // The subquery picks productsout ids through a join on generaldocs by date, and
                // its ? is bound to the same date in the delete call below.
                String id_str = "(select t0._id from productsout as t0 inner join generaldocs as t1 on t1._id=t0.general_id where strftime('%Y-%m-%d',t1.tdate) < ?)";
                String general_ids = getGeneralIDs("productsout", date);

                // This must run before generaldocs is pruned, because the subquery finds its ids
                // through the generaldocs join. Only rows with operation 1 are removed; the moves
                // branch uses operation 2.
                if (!ExecuteDeleteSql("productsout_rest", "out_id in " + id_str + " and operation=1", new String[]{date})) {
                    m_DataBase.endTransaction();
                    return false;
                }

                if (!ExecuteDeleteSql("productsflow", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }

                if (!ExecuteDeleteSql("generaldocs", "_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("productsout", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }

            }


            if (oper.contentEquals("შეკვეთები")) {

                // general_ids is already fixed as literal text, so deleting generaldocs first does
                // not change which rows of the following tables are removed.
                String general_ids = getGeneralIDs("customerorders", date);

                if (!ExecuteDeleteSql("generaldocs", "_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("customerorders", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("productsflow", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }

            }


            if (oper.contentEquals("თანხები")) {

                String general_ids = getGeneralIDs("moneyin", date);

                if (!ExecuteDeleteSql("generaldocs", "_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("moneyin", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("productsflow", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }

            }


            if (oper.contentEquals("დაბრუნებები")) {

                String general_ids = getGeneralIDs("customerreturn", date);

                if (!ExecuteDeleteSql("generaldocs", "_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("customerreturn", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("productsflow", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }

            }


            if (oper.contentEquals("გადატანები")) {

                // Same approach as the first branch, over productsmove, with its subquery again
                // bound to the date.
                String id_str = "(select t0._id from productsmove as t0 inner join generaldocs as t1 on t1._id=t0.general_id where strftime('%Y-%m-%d',t1.tdate) < ?)";
                String general_ids = getGeneralIDs("productsmove", date);

                // Only rows with operation 2 are removed here, and this runs before generaldocs is
                // pruned so the join in id_str can still find them.
                if (!ExecuteDeleteSql("productsout_rest", "out_id in " + id_str + " and operation=2", new String[]{date})) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("generaldocs", "_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("productsmove", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }


                if (!ExecuteDeleteSql("productsflow", "general_id in " + general_ids, null)) {
                    m_DataBase.endTransaction();
                    return false;
                }

            }


            if (oper.contentEquals("დისტრიბუციები")) {

                // Unlike the other branches, this removes shipping rows whose day equals the given
                // date rather than those before it.
                if (!ExecuteDeleteSql("product_shipping", "strftime('%Y-%m-%d',tdate) = ?", new String[]{date})) {
                    m_DataBase.endTransaction();
                    return false;
                }

            }

        }


        // Runs the orphan cleanup inside the same transaction, so rows left pointing at deleted
        // generaldocs are removed together with them.
        if (!CorrectDatabase()) {
            m_DataBase.endTransaction();
            return false;
        }


        // Only this path commits; every failure path above calls endTransaction alone, which rolls
        // the work back.
        m_DataBase.setTransactionSuccessful();
        m_DataBase.endTransaction();

        return true;
    }


    /**
     * Returns the id itself when a customer with that _id exists, 0 when none does, and -1 when
     * the query fails.
     */
    public int GetContragentIdByID(String id) {
        return GetIntegerValue("select _id from customers where _id=? limit 1", new String[]{id});
    }


    public int getProductIdByID(String id) {
        return GetIntegerValue("select _id from products where _id=? limit 1", new String[]{id});
    }


    /**
     * Returns the name column of the matching customer, or "" when there is no match or the query
     * fails.
     */
    public String getCustomerFullNameByID(String id) {
        return GetStringValue("select name from customers where _id=? limit 1", new String[]{id});
    }


    public int getPriceIdByID(String id) {
        return GetIntegerValue("select _id from prices where _id=? limit 1", new String[]{id});
    }


    public String getPriceNameByID(String id) {
        return GetStringValue("select name from prices where _id=? limit 1", new String[]{id});
    }


    /**
     * The cursor from GetCursor is handed to the adapter and not closed here, so it stays open
     * while the adapter uses it.
     */
    public SimpleCursorAdapter getAdapter(Context context, int layout, String[] from, int[] to, String query) {
        Cursor cursor = GetCursor(query);
        return new SimpleCursorAdapter(context, layout, cursor, from, to);
    }


    /**
     * Deletes all rows of the named table inside its own transaction; on failure the transaction
     * ends without success and false is returned.
     */
    public boolean DeleteTableData(String table_name) {

        boolean result = true;

        m_DataBase.beginTransaction();


        if (!ExecuteDeleteSql(table_name, null, null)) {
            result = false;
            m_DataBase.endTransaction();
            return result;
        }


        m_DataBase.setTransactionSuccessful();
        m_DataBase.endTransaction();

        return result;
    }


    /**
     * Inserts one customers row keyed by client_id, with parentid stored as group_id; the boxed
     * parentid may be null and is then stored as NULL.
     */
    public boolean InsertContragent(String FullName, Integer parentid, String code, String phone, String address, int Type, int VatType, String ShortName, int client_id, String Region, String ClimitValue, int priceCodeID, double DiscountValue, int ConsignmentPeriod, int VisitDays, double MinOrderAmount) {
        ContentValues cv = new ContentValues();

        cv.put("_id", client_id);
        cv.put("code", code);
        cv.put("name", FullName);
        cv.put("tel", phone);
        cv.put("address", address);
        cv.put("type", Type);
        cv.put("vat_type", VatType);
        cv.put("short_name", ShortName);

        // An empty credit limit is stored as "0" instead of empty text.
        if (ClimitValue.isEmpty())
            ClimitValue = "0";


        cv.put("region", Region);
        cv.put("climit", ClimitValue);
        cv.put("price_id", priceCodeID);
        cv.put("discount", DiscountValue);
        cv.put("cons_period", ConsignmentPeriod);
        cv.put("visit_day", VisitDays);
        cv.put("group_id", parentid);
        cv.put("order_min_amount", MinOrderAmount);


        return ExecuteInsertSql("customers", cv);
    }


    /**
     * The boolean is stored as 1 or 0 in is_bort, and webid becomes the row's _id.
     */
    public boolean InsertStore(int webid, String name, boolean isBort) {
        ContentValues cv = new ContentValues();
        cv.put("_id", webid);
        cv.put("name", name);
        cv.put("is_bort", isBort ? 1 : 0);
        return ExecuteInsertSql("stores", cv);
    }


    public boolean InsertInventoryStore(int web_id, String name) {
        ContentValues cv = new ContentValues();
        cv.put("_id", web_id);
        cv.put("name", name);
        return ExecuteInsertSql("inventory_stores", cv);
    }


    /**
     * The caller supplies _id, parent_id and path, so the group tree is stored as given without
     * any check here.
     */
    public boolean InsertGroupProduct(int id, int parentid, String path, String name) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("parent_id", parentid);
        cv.put("path", path);
        cv.put("name", name);
        return ExecuteInsertSql("productgroups", cv);
    }


    /**
     * Same layout as InsertGroupProduct, written to the customergroups table instead.
     */
    public boolean InsertGroupCustomer(int id, int parentid, String path, String name) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("parent_id", parentid);
        cv.put("path", path);
        cv.put("name", name);
        return ExecuteInsertSql("customergroups", cv);
    }


    /**
     * Links a sub_account to customer_id under a caller-supplied _id.
     */
    public boolean InsertSubCustomer(int id, int customer_id, String sub_account) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("customer_id", customer_id);
        cv.put("sub_account", sub_account);
        return ExecuteInsertSql("subcustomers", cv);
    }


    /**
     * web_ID becomes _id, artno goes to code and WhillID to main_whill_id; barcodes is stored as a
     * single text value.
     */
    public boolean InsertProduct(String Name, int groupid, int UnitID, int WhillID, int web_ID, String artno, String UnitName, String barcodes, int orderby) {
        ContentValues cv = new ContentValues();
        cv.put("_id", web_ID);
        cv.put("name", Name);
        cv.put("group_id", groupid);
        cv.put("unit_id", UnitID);
        cv.put("main_whill_id", WhillID);
        cv.put("unit_name", UnitName);
        cv.put("code", artno);
        cv.put("barcodes", barcodes);
        cv.put("order_by", orderby);
        return ExecuteInsertSql("products", cv);
    }


    /**
     * The sifr argument becomes the service _id.
     */
    public boolean InsertService(String name, int sifr, String code, double price) {
        ContentValues cv = new ContentValues();
        cv.put("_id", sifr);
        cv.put("name", name);
        cv.put("code", code);
        cv.put("price", price);
        return ExecuteInsertSql("services", cv);
    }


    /**
     * Inserts a price with the caller's code as _id.
     */
    public boolean InsertPrice(int code, String name, double val) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("_id", code);
        cv.put("val", val);
        return ExecuteInsertSql("prices", cv);
    }

    /**
     * Rewrites name, val and _id of the row whose _id equals code; the code is concatenated into
     * the where text.
     */
    public boolean UpdatePrice(int code, String name, double val) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("_id", code);
        cv.put("val", val);
        return ExecuteUpdateSql("prices", cv, "_id="+code);
    }


    /**
     * Parameters go to columns exactly as written: minqty becomes _id and disc becomes amount_to.
     */
    public boolean InsertSales(int minqty, double amount, double disc, double percent, int paytype) {
        ContentValues cv = new ContentValues();
        cv.put("_id", minqty);
        cv.put("amount_from", amount);
        cv.put("amount_to", disc);
        cv.put("percent", percent);
        cv.put("pay_type", paytype);
        return ExecuteInsertSql("sales", cv);
    }


    /**
     * Sets both amount and bort_amount of one product, with the id bound as an argument.
     */
    public boolean UpdateProductAmounts(String prod_id, double amount, double bort_amount) {
        ContentValues cv = new ContentValues();
        cv.put("amount", amount);
        cv.put("bort_amount", bort_amount);
        return ExecuteUpdateSql("products", cv, "_id=?", new String[]{prod_id});
    }


    /**
     * Changes only the amount column, leaving bort_amount as it is.
     */
    public boolean UpdateProductStoreAmounts(String prod_id, double amount) {
        ContentValues cv = new ContentValues();
        cv.put("amount", amount);
        return ExecuteUpdateSql("products", cv, "_id=?", new String[]{prod_id});
    }


    /**
     * No _id is supplied, so the row id comes from the table; the boxed amounts may be null and
     * are then stored as NULL.
     */
    public boolean InsertProductSchedules(String prod_id, Double amount, Double done) {

        ContentValues cv = new ContentValues();

        cv.put("product_id", prod_id);
        cv.put("done_amount", done);
        cv.put("amount", amount);

        return ExecuteInsertSql("productschedules", cv);
    }


    /**
     * Writes the same products.amount column that UpdateProductStoreAmounts writes.
     */
    public boolean UpdateOrderAmount(String id, double amount) {
        ContentValues cv = new ContentValues();
        cv.put("amount", amount);
        return ExecuteUpdateSql("products", cv, "_id=?", new String[]{id});
    }


    /**
     * Stores a manual price for one product under the price list id given as var.
     */
    public boolean InsertProductPrices(int id, int var, double price) {
        ContentValues cv = new ContentValues();
        cv.put("product_id", id);
        cv.put("price_id", var);
        cv.put("manual_val", price);
        return ExecuteInsertSql("productprices", cv);
    }


    /**
     * Stores the image bytes as a blob linked to product_id.
     */
    public boolean InsertProductImages(int id, byte[] img) {
        ContentValues cv = new ContentValues();
        cv.put("product_id", id);
        cv.put("img", img);
        return ExecuteInsertSql("productimages", cv);
    }


    /**
     * Each call adds another company_rs row; getCompanyCode reads org_code from the first row the
     * query returns.
     */
    public boolean InsertCompanyRs(String RgAddress, String autoMark, String autoNum, String orgCode, String orgName, String conName, String conCode, String transpStart, String rsSPass, String rsSUname, String rsUserid) {

        ContentValues cv = new ContentValues();

        cv.put("org_code", orgCode);
        cv.put("org_name", orgName);
        cv.put("rg_address", RgAddress);
        cv.put("transp_start", transpStart);
        cv.put("auto_num", autoNum);
        cv.put("auto_mark", autoMark);
        cv.put("con_name", conName);
        cv.put("con_code", conCode);
        cv.put("rs_s_uname", rsSUname);
        cv.put("rs_s_pass", rsSPass);
        cv.put("rs_userid", rsUserid);

        return ExecuteInsertSql("company_rs", cv);
    }


    /**
     * Stores a consignment term value under the given _id.
     */
    public boolean InsertConsigmentTerms(int id, int term) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("value", term);
        return ExecuteInsertSql("consigmentterms", cv);
    }


    public boolean InsertCustomerAdresses(int id, String address) {
        ContentValues cv = new ContentValues();
        cv.put("customer_id", id);
        cv.put("address", address);
        return ExecuteInsertSql("customeradresses", cv);
    }


    /**
     * Stores a customer-specific price keyed by prod_id and contr_id.
     */
    public boolean InsertCustomerPrices(int pr_id, int co_id, double price) {
        ContentValues cv = new ContentValues();
        cv.put("prod_id", pr_id);
        cv.put("contr_id", co_id);
        cv.put("price", price);
        return ExecuteInsertSql("customerproductsprice", cv);
    }


    /**
     * is_active is stored as 1 or 0; the boxed price_type and discount may be null and are then
     * stored as NULL.
     */
    public boolean InsertStock(int _id, String stdate, String etdate, boolean is_active, int stock_type, double type_value, Integer price_type, Integer discount) {

        ContentValues cv = new ContentValues();
        cv.put("_id", _id);
        cv.put("stdate", stdate);
        cv.put("etdate", etdate);
        cv.put("is_active", is_active ? 1 : 0);
        cv.put("stock_type", stock_type);
        cv.put("type_value", type_value);
        cv.put("price_type", price_type);
        cv.put("discount", discount);
        return ExecuteInsertSql("stocks", cv);
    }


    /**
     * Links a product to a stock action; InsertStockResultProduct writes the same columns to
     * stock_result_products.
     */
    public boolean InsertStockActionProduct(int _id, int stock_id, int product_id) {
        ContentValues cv = new ContentValues();

        cv.put("_id", _id);
        cv.put("stock_id", stock_id);
        cv.put("product_id", product_id);

        return ExecuteInsertSql("stock_action_products", cv);
    }


    public boolean InsertStockResultProduct(int _id, int stock_id, int product_id) {
        ContentValues cv = new ContentValues();

        cv.put("_id", _id);
        cv.put("stock_id", stock_id);
        cv.put("product_id", product_id);

        return ExecuteInsertSql("stock_result_products", cv);
    }


    /**
     * Keeps at most one visit row per customer through this method: it updates the existing row
     * when one is found and inserts otherwise.
     */
    public boolean UpdateCustomerVisits(String customer_id, String visit_date) {
        ContentValues cv = new ContentValues();

        cv.put("visit_date", visit_date);
        cv.put("customer_id", customer_id);

        // A failed count returns -1, which is not positive, so that case also takes the insert
        // path.
        int visit_count = GetIntegerValue("select count(*) from customervisits where customer_id=?", new String[]{customer_id});

        if (visit_count > 0)
            return ExecuteUpdateSql("customervisits", cv, "customer_id=?", new String[]{customer_id});

        return ExecuteInsertSql("customervisits", cv);
    }


    /**
     * Column 1 must hold at least two space-separated parts, such as "a b", which become "a" and
     * "b"; a value without a space throws. The cursor is only read and is left open for the
     * caller.
     */
    public List<BaseListDataModel> getBaseListDataFromCursor(Cursor c) {
        List<BaseListDataModel> listDataModels = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                listDataModels.add(new BaseListDataModel(c.getLong(0), c.getString(1).split(" ")[0], c.getString(1).split(" ")[1], c.getString(2), c.getDouble(3), c.getInt(4), c.getString(5)));
            }
            while (c.moveToNext());
        }

        return listDataModels;
    }


    /**
     * Builds models from columns 0 and 1 of each row; the caller keeps ownership of the cursor and
     * closes it.
     */
    public List<GroupDataModel> getGroupsListFromCursor(Cursor c) {
        List<GroupDataModel> groups = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                groups.add(new GroupDataModel(c.getLong(0), c.getString(1)));
            }
            while (c.moveToNext());
        }

        return groups;
    }


    /**
     * Same column use and ownership as getGroupsListFromCursor, producing StoreDataModel values.
     */
    public List<StoreDataModel> getStoresListFromCursor(Cursor c) {
        List<StoreDataModel> stores = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                stores.add(new StoreDataModel(c.getLong(0), c.getString(1)));
            }
            while (c.moveToNext());
        }

        return stores;
    }


    /**
     * Runs the SQL itself, reads columns 0 and 1 of each row and closes its own cursor, unlike the
     * FromCursor converters.
     */
    public List<IdNameModel> getIdNameData(String sql) {
        List<IdNameModel> list = new ArrayList<>();

        Cursor c = GetDataBase().rawQuery(sql,null);

        if (c.moveToFirst()) {
            do {
                list.add(new IdNameModel(c.getLong(0), c.getString(1)));
            }
            while (c.moveToNext());
        }

        c.close();
        return list;
    }


    /**
     * Reads id, two texts and a price from columns 0 to 3; the cursor stays open.
     */
    public List<ServiceDataModel> getServicesListFromCursor(Cursor c) {
        List<ServiceDataModel> services = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                services.add(new ServiceDataModel(c.getLong(0), c.getString(1), c.getString(2), c.getDouble(3)));
            }
            while (c.moveToNext());
        }

        return services;
    }


    /**
     * Reads columns 0 to 5, with column 5 read as an int; the cursor stays open.
     */
    public List<CustomerDataModel> getCustomersListFromCursor(Cursor c) {

        List<CustomerDataModel> customersList = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                customersList.add(new CustomerDataModel(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5)));
            }
            while (c.moveToNext());
        }

        return customersList;
    }


    /**
     * Column 5 is not read; the last text comes from column 6, so the query must return at least
     * seven columns.
     */
    public List<ProductDataModel> getProductsListFromCursor(Cursor c) {
        List<ProductDataModel> products = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                products.add(new ProductDataModel(c.getLong(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4), c.getString(6)));
            }
            while (c.moveToNext());
        }

        return products;
    }


    /**
     * Reads columns 0 to 4 into StoreOrderProductDataModel; the cursor stays open.
     */
    public List<StoreOrderProductDataModel> getStoreOrderProductsListFromCursor(Cursor c) {
        List<StoreOrderProductDataModel> products = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                products.add(new StoreOrderProductDataModel(c.getLong(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4)));
            }
            while (c.moveToNext());
        }

        return products;
    }


    /**
     * Returns org_code of the first company_rs row the query returns, or "" when the table is
     * empty.
     */
    public String getCompanyCode() {
        return GetStringValue("select org_code from company_rs limit 1", new String[]{});
    }

}
