/*
 * Builds and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. Table
 * definitions are SQL string constants. On a new file, onCreate runs all of them and fills the
 * name/value params table with default rows. On an existing file, onUpgrade replays numbered
 * migration steps from the stored schema version up to the requested one. The file name and target
 * version are read from the "DataBase" shared preferences when the helper is built. No file is
 * opened until CreateDatabase calls getWritableDatabase, which is when the helper chooses between
 * create and upgrade.
 */
package dbgenerator;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//относится к классу для работы с БД
public class DbManager extends SQLiteOpenHelper{
	
    // определяем переменные класса
    private static final int DB_VERSION = 1;
	/**
	 * Like most tables here, _id is declared "integer primary key", so it aliases the SQLite
	 * rowid: callers may supply ids, and rows inserted without one get the next rowid. The
	 * declared types "float" and "real" both give REAL affinity in SQLite.
	 */
	private static final String CREATE_TABLE_CUSTOMERS = "create table customers (_id integer primary key," +
			"group_id integer, name text,tel text,short_name text,code text,address text,type integer,vat_type integer," +
			"region text,climit real,price_id integer,discount real,cons_period integer,visit_day integer, order_min_amount float);";
	/**
	 * params has no key or unique constraint, so each insert adds a row even when the name already
	 * exists. Readers must look rows up by name, and any step that re-inserts a name produces a
	 * second row with it.
	 */
	private static final String CREATE_TABLE_PARAMS = "create table params (name text,value text);";
	
	/**
	 * order_by is NOT NULL with no default in this definition, so inserts into a freshly created
	 * products table must supply it. Upgrade step 45 adds the same column with "default 0",
	 * because SQLite refuses to add a NOT NULL column to an existing table without a non-null
	 * default.
	 */
	private static final String CREATE_TABLE_PRODUCTS = "create table products (_id integer primary key,group_id integer,name text" +
			",amount real,unit_id integer,main_whill_id integer,bort_amount real,code text,unit_name text, barcodes TEXT, order_by integer not null);";
	/**
	 * The "datetime" declared type gets NUMERIC affinity in SQLite, so the stored form of tdate
	 * depends on what the inserting code writes.
	 */
	private static final String CREATE_TABLE_GENERAL_DOCS = "create table generaldocs (_id integer primary key,tdate datetime," +
			" user_id integer, cont_id integer,sync_status integer, sub_id integer, fina_id integer);";

	/**
	 * Unlike the other tables, company_rs has no _id column, so rows can only be identified by
	 * their contents.
	 */
	private static final String CREATE_TABLE_RSCOMPANY = "create table company_rs (org_code text,org_name text," +
			"rg_address text,transp_start text,transp_end text,auto_num text," +
			"auto_mark text,con_name text,con_code text,rs_s_uname text,rs_s_pass text,rs_userid integer);";

	/**
	 * realize_date, address and comment are part of the fresh definition; databases at older
	 * versions receive them through upgrade steps 63, 35 and 29.
	 */
	private static final String CREATE_TABLE_CUSTOMERORDER = "create table customerorders (_id integer primary key,general_id integer" +
			",amount real,pay_type integer," +
			"pay_date text,discount_percent real,price_type integer,pay_days integer,comment text, address integer," +
			" realize_date text);";
	
	/**
	 * AUTOINCREMENT makes SQLite never reuse the id of a deleted row; ids only grow. out_id and
	 * inv_diff are added to older databases by steps 58 and 74.
	 */
	private static final String CREATE_TABLE_PRODUCTSFLOW = "create table productsflow (_id integer primary key autoincrement,product_id integer," +
			"general_id integer,amount real,price real,unit_id integer, out_id integer, inv_diff real);";
	
	private static final String CREATE_TABLE_GROUPPRODUCTS = "create table productgroups (_id integer primary key,path text,name text,parent_id integer);";
	
	/**
	 * The amount column here is declared integer, while the comparable amounts in customerorders
	 * and customerreturn are real; INTEGER affinity will store whole-valued numbers as integers.
	 */
	private static final String CREATE_TABLE_PRODUCTSOUT = "create table productsout (_id integer primary key,general_id integer," +
			"amount integer,pay_type integer,pay_date text,discount_percent real,price_type integer," +
			"pay_days integer,wabel_num text,wabel_id integer,comment text, address integer);";

	/**
	 * This definition already includes address and store_id, so step 48 creates the table complete
	 * and needs no later column additions.
	 */
	private static final String CREATE_TABLE_RETURNORDER = "create table returnorder (_id integer primary key autoincrement,general_id integer," +
			"amount real, address integer, store_id integer);";
	
	/**
	 * debt_correction uses the declared type "int", which gets the same INTEGER affinity as
	 * "integer".
	 */
	private static final String CREATE_TABLE_MONEYIN = "create table moneyin (_id integer primary key,general_id integer,amount integer, comment text, debt_correction int);";
	
	/**
	 * store_id and order_id are in the fresh definition. On upgraded databases, step 48 adds
	 * store_id with default 0, so existing rows read 0 rather than NULL, and step 52 adds
	 * order_id.
	 */
	private static final String CREATE_TABLE_CUSTOMERRETURN = "create table customerreturn (_id integer primary key,general_id integer,amount real,wabel_num text," +
					"wabel_id integer,discount_percent real, address integer, store_id integer, order_id integer);";

	private static final String CREATE_TABLE_PAYDOCUMENTS = "create table paydocuments (_id integer primary key,tdate text,amount real,pay_type integer," +
					"pay_date text,general_id integer,doc_general_id integer);";
	
	private static final String CREATE_TABLE_PRICES = "create table prices (_id integer primary key,name text,val real);";
	
	/**
	 * manual_val is nullable, so a row can exist for a product/price pair without a manual value.
	 */
	private static final String CREATE_TABLE_PRODUCTPRICES = "create table productprices (_id integer primary key autoincrement," +
					"product_id integer,price_id integer,manual_val real);";
	
	/**
	 * operation is included here and is also added by step 2 for databases created before it
	 * existed.
	 */
	private static final String CREATE_TABLE_PRODUCTSOUT_REST = "create table productsout_rest (_id integer primary key autoincrement," +
				"out_id integer,product_id integer,cur_amount real,operation integer);";
	
	private static final String CREATE_TABLE_CUSTOMERPRODUCTSPRICE = "create table customerproductsprice (_id integer primary key," +
					"contr_id integer,prod_id integer,price real);";


	/**
	 * Upgrade step 2 creates this table with an identical literal statement. Steps 43 and 62 add
	 * wabel_num and to_store through addColumnIfMissing, so on such databases they find the
	 * columns already present and do nothing.
	 */
	private static final String CREATE_TABLE_PRODUCTSMOVE = "create table productsmove (_id integer primary key" +
			",general_id integer,amount real,wabel_num text, to_store text);";

	/**
	 * Step 2 creates product_shipping with waybil_id already present, so step 42's
	 * addColumnIfMissing on that column finds it and skips the ALTER.
	 */
	private static final String CREATE_TABLE_DISTRZEDNADEBI = "create table product_shipping (_id integer primary key autoincrement," +
			"wabel_num text,amount real,tdate datetime,waybil_id text);";

	/**
	 * Step 4 creates sales from this constant, which already contains pay_type, so step 69's
	 * addColumnIfMissing finds the column and skips. A plain ALTER there would fail with a
	 * duplicate column error.
	 */
	private static final String CREATE_TABLE_SALES = "create table sales (_id integer primary key," +
			"amount_from double,amount_to double,percent double, pay_type int);";

	/**
	 * Step 14 creates this table with debt_amount, in_date and address already present. Steps 15,
	 * 18 and 47 therefore use addColumnIfMissing, which finds each column and issues no ALTER.
	 */
	private static final String CREATE_TABLE_CUSTOMERINVENTORY = "create table customerinventory (_id integer primary key," +
			"general_id integer,amount real,debt_amount real,in_date datetime, address text);";

	private static final String CREATE_TABLE_STOREINVENTORY = "create table storeinventory (_id integer primary key," +
			"general_id integer,amount real,debt_amount real,in_date datetime, address text, store_name text);";

	/**
	 * The index customervisits_idx_customer_id01 is created with this table both in onCreate and
	 * in step 17.
	 */
	private static final String CREATE_TABLE_CUSTOMERVISITS = "create table customervisits (_id integer primary key autoincrement," +
			"customer_id integer,visit_date datetime);";

	/**
	 * value is NOT NULL, so every inserted term must carry text; an insert without it fails.
	 */
	private static final String CREATE_TABLE_CONSIGMENTTERMS = "create table consigmentterms (_id integer primary key," +
			"value text not null);";

	private static final String CREATE_TABLE_CUSTOMERADRESSES = "create table customeradresses (_id integer primary key autoincrement," +
			"customer_id integer,address text)";

	private static final String CREATE_TABLE_STOREORDER = "create table storeorders (_id integer primary key autoincrement," +
			"general_id integer,amount real, store_name text);";

	private static final String CREATE_TABLE_GROUPCUSTOMERS = "create table customergroups (_id integer primary key," +
			"path text,name text,parent_id integer);";

	private static final String CREATE_TABLE_PRODUCTSCHEDULES = "create table productschedules (_id integer primary key autoincrement, " +
			"product_id integer not null, amount real, done_amount real);";

	/**
	 * Images are stored inline as BLOB rows keyed by product_id. product_id is NOT NULL but not
	 * unique, so one product can have several rows.
	 */
	private static final String CREATE_TABLE_PRODUCTIMAGES = "create table productimages (_id integer primary key autoincrement, " +
			"product_id integer not null, img blob)";

	/**
	 * Step 56 creates stocks from this constant, which already includes price_type and discount.
	 * Steps 57 and 59 use addColumnIfMissing and find both columns present.
	 */
	private static final String CREATE_TABLE_STOCKS = "create table stocks (_id integer primary key, " +
			"stdate datetime, etdate datetime, is_active integer, " +
			"stock_type integer, type_value real, price_type integer, discount integer);";

	private static final String CREATE_TABLE_STOCK_ACTION_PRODUCTS = "create table stock_action_products (_id integer primary key, " +
			"stock_id integer, product_id integer);";

	private static final String CREATE_TABLE_STOCK_RESULT_PRODUCTS = "create table stock_result_products (_id integer primary key, " +
			"stock_id integer, product_id integer);";

	private static final String CREATE_TABLE_SUBCUSTOMERS = "create table subcustomers (_id integer primary key, " +
			"customer_id integer, sub_account text)";

	private static final String CREATE_TABLE_STORES = "create table stores (_id integer primary key," +
			" name text, is_bort integer);";

	private static final String CREATE_TABLE_SERVICESOUT = "create table servicesout (_id integer primary key autoincrement," +
			"general_id integer,amount real, discount_percent real);";

	private static final String CREATE_TABLE_SERVICES = "create table services (_id integer primary key," +
			" name text, code text, price real);";

	private static final String CREATE_TABLE_INVENTORYSTORES = "create table inventory_stores (_id integer primary key," +
			" name text);";
    
    /**
     * Fallback file name, used only when the "currentBase" preference is absent.
     */
    private static final String DB_NAME = "fina.db";
    /**
     * Stays null until CreateDatabase runs; callers that read it earlier get null.
     */
    public SQLiteDatabase m_DataBase = null;
    
    // конструктор
    public DbManager(Context context) {
    	// Both the file name and the version come from the private "DataBase" preferences,
    	// defaulting to DB_NAME and DB_VERSION. For example, if currentVersion is 75 and the file
    	// was last opened at 70, opening it calls onUpgrade(db, 70, 75). SQLiteOpenHelper rejects
    	// versions below 1, and by default it throws if the stored version is higher than the
    	// requested one.
    	super(context, context.getSharedPreferences("DataBase", Context.MODE_PRIVATE).getString("currentBase", DB_NAME), 
    			null, context.getSharedPreferences("DataBase", Context.MODE_PRIVATE).getInt("currentVersion", DB_VERSION));
    }
    
    /**
     * Runs only when the file does not exist yet, and builds the full current schema in one pass.
     * A new database opened at any version therefore never replays the onUpgrade steps.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {
    	// создаём таблицы
        db.execSQL(CREATE_TABLE_CUSTOMERS); //таблица клиентов
        db.execSQL(CREATE_TABLE_PARAMS); //таблица параметров
        db.execSQL(CREATE_TABLE_PRODUCTS); //таблица продуктов
        db.execSQL(CREATE_TABLE_GENERAL_DOCS); //таблица основной информации о документах
        db.execSQL(CREATE_TABLE_CUSTOMERORDER); //таблица заказ клиентов
        db.execSQL(CREATE_TABLE_PRODUCTSFLOW);  //таблица ходовые товары
        db.execSQL(CREATE_TABLE_GROUPPRODUCTS);  //таблица групп товаров
        db.execSQL(CREATE_TABLE_PRODUCTSOUT);  //таблица заказы
        db.execSQL(CREATE_TABLE_MONEYIN);  //таблица принятые деньги
        db.execSQL(CREATE_TABLE_CUSTOMERRETURN);  //таблица возврат товара
        db.execSQL(CREATE_TABLE_PAYDOCUMENTS); //таблица платежных документов
        db.execSQL(CREATE_TABLE_PRICES);  //таблица прайс тип
        db.execSQL(CREATE_TABLE_PRODUCTPRICES);  //таблица продукт-цены
        db.execSQL(CREATE_TABLE_PRODUCTSOUT_REST);  //таблица расходы товаров
        db.execSQL(CREATE_TABLE_CUSTOMERPRODUCTSPRICE);  //цены на продукты отдельных клиентов
        db.execSQL(CREATE_TABLE_RSCOMPANY);
        db.execSQL(CREATE_TABLE_PRODUCTSMOVE);
        // Creation order does not matter for correctness here, because the statements declare no
        // foreign keys between tables.
        db.execSQL(CREATE_TABLE_DISTRZEDNADEBI);
        
        //определяем параметры программы по умолчанию
        db.execSQL("insert into params values('user','');");
        db.execSQL("insert into params values('distributorID','');");
        db.execSQL("insert into params values('serviceAddr','');");
        db.execSQL("insert into params values('printerAddr','');");
        db.execSQL("insert into params values('summ','0');");
        db.execSQL("insert into params values('storeID','');");
        // oper is a comma-separated list of ten flags. Upgraded databases reach the same length:
        // step 2 sets six entries, step 67 appends three and step 72 appends one, giving 6 + 3 + 1
        // = 10.
        db.execSQL("insert into params values('oper','1,1,1,1,0,0,0,0,0,0');");
        db.execSQL("insert into params values('docPay','0');");
        db.execSQL("insert into params values('sPass','fina');");
        db.execSQL("insert into params values('curCust','');");
        db.execSQL("insert into params values('filterQuery','');");
        db.execSQL("insert into params values('priceType','0');");
        db.execSQL("insert into params values('disc','0');");
        db.execSQL("insert into params values('custAll','1');");
        db.execSQL("insert into params values('cashID','');");
        db.execSQL("insert into params values('orderStID','');");
        db.execSQL("insert into params values('isDynamicIP','0');");
        db.execSQL("insert into params values('dynamicIP','');");
        db.execSQL("insert into params values('servUniqueCode','');");
        // FTP host that keeps the dynamic addresses (SyncModule, FtpProcess.getIp)
        db.execSQL("insert into params values('ftpAddr','vendor.example');");
        db.execSQL("insert into params values('ftpUser','fina');");
        db.execSQL("insert into params values('ftpPass','fina');");
        // RS waybill service address (sync.RSService); empty keeps its own
        db.execSQL("insert into params values('rsServiceAddr','');");
        db.execSQL("insert into params values('priceId','3');");
        db.execSQL("insert into params values('groupID','11');");
        db.execSQL("insert into params values('RSupload','0,0');");
        db.execSQL("insert into params values('MonIn','0');");
        db.execSQL("insert into params values('DistrName','');");
        db.execSQL("insert into params values('DocFactura','0');");
        db.execSQL("insert into params values('pWaybill','');");
        // This params row is independent of SQLite's user_version, which the helper manages from
        // the constructor's version argument.
        db.execSQL("insert into params values('dbVersion','1');");
        db.execSQL("insert into params values('outsSync','0');");
        
        // Each table is created before or alongside the params rows of the upgrade step that
        // introduced it, so the order here follows the sequence of the upgrade steps.
        db.execSQL(CREATE_TABLE_SALES);
        db.execSQL("insert into params values('sales','0');");
        
        db.execSQL("insert into params values('custDebtState','1');");
        db.execSQL("insert into params values('WiFiPrinter','0');");
        db.execSQL("insert into params values('CodeAndName','0');");
        db.execSQL("insert into params values('OrderMinus','0');");
        db.execSQL("insert into params values('returnStore','');");
        db.execSQL("insert into params values('operDelete','0');");
        db.execSQL("insert into params values('payType','2');");
        db.execSQL("insert into params values('showGroups','1');");
        db.execSQL(CREATE_TABLE_CUSTOMERINVENTORY);
        db.execSQL("insert into params values('orderRestCheck','0');");

        db.execSQL(CREATE_TABLE_CUSTOMERVISITS);
        db.execSQL("insert into params values('custVisit','0');");
        db.execSQL("insert into params values('custAdd','0');");
        db.execSQL("insert into params values('round','2');");
        db.execSQL("insert into params values('marshrut','0');");
        db.execSQL(CREATE_TABLE_CONSIGMENTTERMS);

        db.execSQL("insert into params values('check_limit','0');");
        db.execSQL("insert into params values('check_return','0');");
        db.execSQL("insert into params values('lang','0');");
        // The row inserted as '0' above is set to '1' here, so a new database ends in the same
        // state as one upgraded through steps 19 and 28.
        db.execSQL("update params set value='1' where name='custAdd';");
        db.execSQL("insert into params values('minPrice','0');");
        db.execSQL("insert into params values('orderReserve','0');");
        db.execSQL("insert into params values('RsActiveDate','0');");
        db.execSQL("insert into params values('GroupsOper','');");
        db.execSQL("insert into params values('tara', '0');");
        db.execSQL("insert into params values('GroupTara', '11');");
        db.execSQL(CREATE_TABLE_CUSTOMERADRESSES);
        db.execSQL(CREATE_TABLE_STOREORDER);
        db.execSQL("insert into params values('SettingsSync', '0');");
        db.execSQL(CREATE_TABLE_GROUPCUSTOMERS);
        db.execSQL("insert into params values('showCustomerGroups', '0');");
        db.execSQL("insert into params values('schedule', '0');");
        db.execSQL("insert into params values('supervisorReports', '0');");

        db.execSQL(CREATE_TABLE_PRODUCTSCHEDULES);
        db.execSQL("insert into params values('BarcodeFind', '0');");
        db.execSQL("insert into params values('MoveRsUpload', '0');");
        db.execSQL("insert into params values('license_key', '');");
        db.execSQL("insert into params values('product_images', '0');");
        db.execSQL(CREATE_TABLE_PRODUCTIMAGES);
        db.execSQL("insert into params values('sales_limit', '0');");
        db.execSQL("insert into params values('prices_by_period', '0');");
        db.execSQL(CREATE_TABLE_RETURNORDER);
        db.execSQL("insert into params values('minAmountLimit', '0');");
        db.execSQL("insert into params values('PaidAutomatization', '0');");
        db.execSQL("insert into params values('stocks', '0');");
        db.execSQL(CREATE_TABLE_STOCKS);
        db.execSQL(CREATE_TABLE_STOCK_ACTION_PRODUCTS);
        db.execSQL(CREATE_TABLE_STOCK_RESULT_PRODUCTS);
        db.execSQL(CREATE_TABLE_SUBCUSTOMERS);
        db.execSQL(CREATE_TABLE_STORES);
        // A new database gets storesAll '1', while step 64 inserts '0' for an upgraded one, so the
        // starting value depends on how the database came to exist.
        db.execSQL("insert into params values('storesAll','1');");
        db.execSQL("insert into params values('debtLimitCheck','0');");
        db.execSQL(CREATE_TABLE_SERVICESOUT);
        db.execSQL(CREATE_TABLE_SERVICES);
        db.execSQL("insert into params values('globalDiscount','0');");
        db.execSQL("insert into params values('staffDailyLimit','0');");
        db.execSQL(CREATE_TABLE_STOREINVENTORY);
        db.execSQL(CREATE_TABLE_INVENTORYSTORES);

        // These indexes cover the general_id and product_id columns used to filter the document
        // and price tables. The customervisits, storeorders and returnorder indexes carry the same
        // names as those created in steps 17, 36 and 48.
        db.execSQL("create index products_idx_group_id01 on products (group_id);");
        db.execSQL("create index customerorders_idx_general_id01 on customerorders (general_id);");
        db.execSQL("create index productsout_idx_general_id01 on productsout (general_id);");
        db.execSQL("create index moneyin_idx_general_id01 on moneyin (general_id);");
        db.execSQL("create index customerreturn_idx_general_id01 on customerreturn (general_id);");
        db.execSQL("create index productprices_idx_product_id01 on productprices (product_id);");
        db.execSQL("create index productsout_rest_idx_product_id01 on productsout_rest (product_id);");
        db.execSQL("create index customervisits_idx_customer_id01 on customervisits (customer_id);");
        db.execSQL("create index storeorders_idx_general_id01 on storeorders (general_id);");
        db.execSQL("create index returnorder_idx_general_id01 on returnorder (general_id);");
	}

	/**
	 * SQLiteOpenHelper calls this inside a transaction when the stored version is lower than the
	 * requested one, and records newVersion once it returns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An exception from any step ends the loop at that step and is caught here, so the steps
        // after it are not run.
        try {
        	// применяем изменения каждой версии по очереди
        	for (int i=oldVersion + 1; i < newVersion + 1; i++) {
        		// Each step number matches one increment of the version stored in the preferences.
        		// A number with no branch simply adds nothing during the loop.
        		if (i == 2) {
        			db.execSQL("ALTER TABLE customerreturn ADD wabel_num text;");
            		db.execSQL("insert into params values('DistrName','');");
            		db.execSQL("insert into params values('DocFactura','0');");
            		db.execSQL("insert into params values('pWaybill','');");
            		db.execSQL(CREATE_TABLE_RSCOMPANY);
            		db.execSQL("ALTER TABLE products ADD code text;");
            		db.execSQL("insert into params values('dbVersion','1');");
            		db.execSQL("create table productsmove (_id integer primary key,general_id integer,amount real,wabel_num text, to_store text);");
            		db.execSQL("create table product_shipping (_id integer primary key autoincrement,wabel_num text,amount real,tdate datetime,waybil_id text);");
            		// oper becomes a six-entry list here, and steps 67 and 72 later lengthen it by
            		// appending entries.
            		db.execSQL("update params set value='1,1,1,1,0,0' where name='oper';");
            		db.execSQL("ALTER TABLE productsout_rest ADD operation integer;");
            		db.execSQL("update params set value='0,0' where name='RSupload';");
        		}
        		if (i == 3) {
        			db.execSQL("update params set value='1' where name='dbVersion';");
        			db.execSQL("insert into params values('outsSync','0');");
        		}
        		if (i == 4) {
        			db.execSQL("ALTER TABLE productsout ADD wabel_id integer;");
        			db.execSQL("ALTER TABLE customerreturn ADD wabel_id integer;");
        			db.execSQL(CREATE_TABLE_SALES);
            		db.execSQL("insert into params values('sales','0');");
            		db.execSQL("ALTER TABLE products ADD unit_name text;");
        		}
        		if (i == 5) {
            		db.execSQL("insert into params values('custDebtState','1');");
            		db.execSQL("update params set value='1' where name='dbVersion';");
        		}
        		if (i == 6) {
            		db.execSQL("insert into params values('WiFiPrinter','0');");
        		}
        		if (i == 7) {
            		db.execSQL("insert into params values('CodeAndName','0');");
            		db.execSQL("insert into params values('OrderMinus','0');");
        		}
        		// Deleting every row with these two names and then inserting one each leaves
        		// exactly one row per name, even if step 7 had already added them.
        		if (i == 8) {
            		db.execSQL("update params set value='1' where name='dbVersion';");
            		db.execSQL("delete from params where name='CodeAndName';");
            		db.execSQL("delete from params where name='OrderMinus';");
            		db.execSQL("insert into params values('CodeAndName','0');");
            		db.execSQL("insert into params values('OrderMinus','0');");
        		}
        		if (i == 9) {
            		db.execSQL("insert into params values('returnStore','');");
        		}
        		if (i == 10) {
            		db.execSQL("insert into params values('operDelete','0');");
        		}
        		if (i == 11) {
            		db.execSQL("insert into params values('payType','2');");
        		}
        		if (i == 12) {
            		db.execSQL("insert into params values('showGroups','1');");
        		}
        		if (i == 13) {
        			db.execSQL("ALTER TABLE customerreturn ADD discount_percent real;");
        		}
        		if (i == 14) {
        			db.execSQL(CREATE_TABLE_CUSTOMERINVENTORY);
        		}
        		// Goes through the existence check because step 14 already creates
        		// customerinventory with debt_amount, and a plain ALTER would fail with a
        		// duplicate column.
        		if (i == 15) {
        			addColumnIfMissing(db, "customerinventory", "debt_amount", "real");
        		}
        		if (i == 16) {
            		db.execSQL("insert into params values('orderRestCheck','0');");
        		}
        		if (i == 17) {
        			db.execSQL(CREATE_TABLE_CUSTOMERVISITS);
        			db.execSQL("create index customervisits_idx_customer_id01 on customervisits (customer_id);");
            		db.execSQL("insert into params values('custVisit','0');");
        		}
        		if (i == 18) {
        			addColumnIfMissing(db, "customerinventory", "in_date", "datetime");
        		}
        		if (i == 19) {
        			db.execSQL("insert into params values('custAdd','0');");
        		}
        		// Step 25 later changes round to '2', so a database upgraded through both steps
        		// ends with the same value a new database starts with.
        		if (i == 20) {
        			db.execSQL("insert into params values('round','0');");
        		}
        		if (i == 21) {
        			db.execSQL("ALTER TABLE productsout ADD comment text;");
        		}
        		if (i == 22) {
        			db.execSQL("ALTER TABLE customers ADD cons_period integer;");
        			db.execSQL("ALTER TABLE customers ADD visit_day integer;");
            		db.execSQL("insert into params values('marshrut','0');");
        		}
        		if (i == 23) {
        			db.execSQL(CREATE_TABLE_CONSIGMENTTERMS);
        		}
        		if (i == 24) {
        			db.execSQL("insert into params values('check_limit','0');");
        		}
        		if (i == 25) {
        			db.execSQL("update params set value='2' where name='round';");
        		}
        		if (i == 26) {
        			db.execSQL("insert into params values('check_return','0');");
        		}
        		if (i == 27) {
        			db.execSQL("insert into params values('lang','0');");
        		}
        		if (i == 28) {
        			db.execSQL("update params set value='1' where name='custAdd';");
        		}
        		if (i == 29) {
        			db.execSQL("ALTER TABLE customerorders ADD comment text;");
        			db.execSQL("insert into params values('minPrice','0');");
        		}
        		if (i == 30) {
        			db.execSQL("insert into params values('orderReserve','0');");
        		}
        		if (i == 31) {
        			db.execSQL("insert into params values('RsActiveDate','0');");
        		}
        		if (i == 32) {
        			db.execSQL("insert into params values('GroupsOper','');");
        		}
        		if (i == 33) {
        			db.execSQL("insert into params values('tara', '0');");
        			db.execSQL("insert into params values('GroupTara', '11');");
        		}
        		if (i == 34) {
        			db.execSQL(CREATE_TABLE_CUSTOMERADRESSES);
        		}
        		if (i == 35) {
        			db.execSQL("ALTER TABLE productsout ADD address integer;");
        			db.execSQL("ALTER TABLE customerorders ADD address integer;");
        		}
        		if (i == 36) {
        			db.execSQL(CREATE_TABLE_STOREORDER);
        			db.execSQL("create index storeorders_idx_general_id01 on storeorders (general_id);");
        		}
        		if (i == 37) {
        			db.execSQL("insert into params values('SettingsSync', '0');");
        		}
        		if (i == 38) {
        			db.execSQL("ALTER TABLE customerreturn ADD address integer;");
        		}
        		if (i == 39) {
        			db.execSQL(CREATE_TABLE_GROUPCUSTOMERS);
                    db.execSQL("insert into params values('showCustomerGroups', '0');");
        			db.execSQL("ALTER TABLE customers ADD group_id integer;");
            		db.execSQL("insert into params values('schedule', '0');");
        		}
        		if (i == 40) {
            		db.execSQL("insert into params values('supervisorReports', '0');");
        		}
        		if (i == 41) {
        			db.execSQL(CREATE_TABLE_PRODUCTSCHEDULES);
        		}
        		if (i == 42) {
        			addColumnIfMissing(db, "product_shipping", "waybil_id", "text");
        			db.execSQL("ALTER TABLE products ADD barcodes text;");
        			db.execSQL("insert into params values('BarcodeFind', '0');");
        		}
        		if (i == 43) {
        			db.execSQL("insert into params values('MoveRsUpload', '0');");
        			addColumnIfMissing(db, "productsmove", "wabel_num", "text");
        		}
        		if (i == 44) {
        			db.execSQL("insert into params values('license_key', '');");
        		}
        		if (i == 45) {
        			// The "default 0" is required for SQLite to add a NOT NULL column to a table
        			// that may already hold rows; existing products read 0 for order_by.
        			db.execSQL("ALTER TABLE products ADD order_by integer not null default 0;");
        		}
        		if (i == 46) {
            		db.execSQL("insert into params values('product_images', '0');");
        			db.execSQL(CREATE_TABLE_PRODUCTIMAGES);
        		}
        		if (i == 47) {
        			db.execSQL("insert into params values('sales_limit', '0');");
        			addColumnIfMissing(db, "customerinventory", "address", "text");
        			db.execSQL("insert into params values('prices_by_period', '0');");
        		}
        		if (i == 48) {
        			db.execSQL(CREATE_TABLE_RETURNORDER);
        			db.execSQL("create index returnorder_idx_general_id01 on returnorder (general_id);");
        			// DEFAULT 0 fills store_id for existing returns, so they read 0 rather than
        			// NULL.
        			db.execSQL("ALTER TABLE customerreturn ADD store_id integer DEFAULT 0;");
        		}
        		if (i == 50) {
        			db.execSQL("ALTER TABLE moneyin ADD comment text;");
        		}
        		if (i == 52) {
        			db.execSQL("ALTER TABLE customerreturn ADD order_id integer;");
        		}
        		if (i == 53) {
        			db.execSQL("insert into params values('minAmountLimit', '0');");
        		}
        		if (i == 54) {
        			db.execSQL("insert into params values('PaidAutomatization', '0');");
        		}
        		if (i == 55) {
        			db.execSQL("ALTER TABLE customers ADD order_min_amount float default 0;");
        		}
        		// The three stock tables are created from the current constants, which already
        		// include the columns that steps 57 and 59 check for.
        		if (i == 56) {
            		db.execSQL("insert into params values('stocks', '0');");
            		db.execSQL(CREATE_TABLE_STOCKS);
                    db.execSQL(CREATE_TABLE_STOCK_ACTION_PRODUCTS);
        			db.execSQL(CREATE_TABLE_STOCK_RESULT_PRODUCTS);
        		}
        		if (i == 57) {
        			addColumnIfMissing(db, "stocks", "price_type", "integer");
        		}
        		if (i == 58) {
        			db.execSQL("ALTER TABLE productsflow ADD out_id integer");
        		}
                if (i == 59) {
                    addColumnIfMissing(db, "stocks", "discount", "integer");
                }
                if (i == 60) {
                    db.execSQL(CREATE_TABLE_SUBCUSTOMERS);
                }
                if (i == 61) {
                    db.execSQL("ALTER TABLE generaldocs ADD sub_id integer");
                }
                if (i == 62) {
                    addColumnIfMissing(db, "productsmove", "to_store", "text");
                }
                if (i == 63) {
                    db.execSQL("ALTER TABLE customerorders ADD realize_date text");
                }
                if (i == 64) {
                	db.execSQL(CREATE_TABLE_STORES);
                	db.execSQL("insert into params values('storesAll','0');");
                }
                if (i == 65) {
            		db.execSQL("insert into params values('debtLimitCheck','0');");
        		}
                if (i == 67) {
                	// SQLite's || operator concatenates text, so this appends three more entries
                	// to the existing oper list without rewriting the current flags.
                	db.execSQL("update params set value = value || ',0,0,0' where name='oper';");
                    db.execSQL(CREATE_TABLE_SERVICESOUT);
                    db.execSQL(CREATE_TABLE_SERVICES);
                }
                if (i == 68) {
                	db.execSQL("alter table moneyin add debt_correction int;");
                }
                if (i == 69) {
                	addColumnIfMissing(db, "sales", "pay_type", "int");
                	db.execSQL("insert into params values('globalDiscount','0');");
                }
                if (i == 70) {
            		db.execSQL("insert into params values('staffDailyLimit','0');");
                }
                if (i == 71) {
                	db.execSQL(CREATE_TABLE_STOREINVENTORY);
                	db.execSQL(CREATE_TABLE_INVENTORYSTORES);
                }
                if (i == 72) {
                	// Appends one more entry, bringing the oper list to the ten entries a new
                	// database starts with.
                	db.execSQL("update params set value = value || ',0' where name='oper';");
                }
                if (i == 73) {
                	db.execSQL("ALTER TABLE customers ADD discount real;");
                }
                if (i == 74) {
                	db.execSQL("ALTER TABLE productsflow ADD inv_diff real;");
                }
                if (i == 75) {
                    db.execSQL("ALTER TABLE generaldocs ADD fina_id integer;");
                }
        	}
        } catch (Exception ex) {}
	}

	/**
	 * Adds a column only if the table lacks it, so a step can run against tables whose creating
	 * statement may already have included that column.
	 */
	private static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			while (c.moveToNext()) {
				// The comparison ignores case, matching SQLite's case-insensitive column names.
				// For example, an existing "Debt_Amount" counts as "debt_amount", and the method
				// returns without altering the table.
				if (column.equalsIgnoreCase(c.getString(1))) return;
			}
		} finally {
			// The cursor is closed in finally, so it is released both on the early return and when
			// no match is found.
			c.close();
		}
		// Reached only after all rows were scanned without a match. An empty result, as for a
		// table that does not exist, also leads here, and the ALTER then fails.
		db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type + ";");
	}
	
	/**
	 * Opening the writable database here is what makes the helper run onCreate or onUpgrade. The
	 * returned handle is kept in m_DataBase for other code to use.
	 */
	public void CreateDatabase() {
		m_DataBase = this.getWritableDatabase();
	}
}
