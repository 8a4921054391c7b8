/*
 * Builds a service-out document from a customer, a list of service rows (amount and price) and an
 * optional discount percentage, then writes it to the local database and can upload it. Rows come
 * back from a services picker and the customer from a customer list, both through activity-result
 * launchers. Every change to rows, prices or discount goes through getFullSumm, which writes
 * formatted totals into text views and their tags, and the save and update methods later read
 * those tags back as the stored amount. A "general_id" extra switches the screen to editing a
 * stored document. Debt lookup and upload run on a single-thread executor and post their results
 * back to the main looper.
 */
package fina.app.main;

import adapters.ProductProcessAdapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.ProductProcessModel;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class ServiceOutActivity extends FinaBaseActivity {
	/**
	 * Holds the rows on screen; its getData list is what totals, saving and updating read, so it,
	 * not processData, is the current state after edits.
	 */
	private ProductProcessAdapter adapter;
	/**
	 * Rows loaded from the database or returned by the picker; RefreshData hands them to the
	 * adapter.
	 */
	private List<ProductProcessModel> processData = new ArrayList<ProductProcessModel>();
	/**
	 * Calculator view from the most recent GetCalculator call; CalcNumberClick reads its input
	 * field, so a calculator must have been opened before any digit button fires.
	 */
	public View calc_layout;

	RecyclerView recyclerViewProductProcess;

	TextView summView;
	TextView percFullView;
	TextView percentableView;
	/**
	 * Decimal places taken from the "round" parameter; used for df and passed to the adapter.
	 */
	int mSummRound;
	/**
	 * Formats totals with English symbols and no grouping, so tag strings use '.' and no
	 * separators whatever the device locale.
	 */
	DecimalFormat df;

	/**
	 * Timestamp for the tdate column, to the minute, using the default locale.
	 */
	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Discount percentage; 0 or less means none. Set by the discount dialog, by the chosen
	 * customer's record or by a loaded document.
	 */
	double discount = 0;
	/**
	 * Id of the generaldocs row; set when a document is loaded or saved, and used by update and
	 * upload.
	 */
	private int mGeneralId;

	/**
	 * Receives the picker's result and replaces processData entirely, so rows survive only if the
	 * picker returns them in its "data" extra.
	 */
	ActivityResultLauncher<Intent> productsResultLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result.getResultCode() == RESULT_OK) {
					Intent data = result.getData();
					if (data != null) {
						processData = adapter.toClassArray((ArrayList) data.getExtras().get("data"));
						RefreshData();
					}
				}
			});

	/**
	 * Receives the chosen customer; a cancelled pick or missing data leaves the current customer
	 * unchanged.
	 */
	ActivityResultLauncher<Intent> customersResultLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
				if (result.getResultCode() == RESULT_OK) {
					Intent data = result.getData();
					if (data != null) {
						setCustomer(data);
					}
				}
			});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_out);

		// tryParse turns the "round" parameter into the number of decimals used for all totals.
		mSummRound = Functions.tryParse(GetDataManager().GetParamValue("round"));
		df = new DecimalFormat(Functions.getDecimaNumberZeros(mSummRound), new DecimalFormatSymbols(Locale.ENGLISH));
		df.setGroupingUsed(false);
		summView = findViewById(R.id.txt_FullSum);
		percFullView = findViewById(R.id.txt_summ);
		percentableView = findViewById(R.id.txt_percentableSum);
		recyclerViewProductProcess = findViewById(R.id.recyclerViewProductProcess);

		// A long press opens the context menu for the customer tagged on the customer button, and
		// does nothing while no customer is chosen; returning false leaves the event unconsumed.
		findViewById(R.id.operation_new).setOnLongClickListener(v -> {
			View imageButtonCustomer = findViewById(R.id.imageButtonCustomer);
			Object tag = imageButtonCustomer.getTag();
			if (tag != null) {
				DialogsForAll dialogsForAll = new DialogsForAll(this, GetDataManager());
				dialogsForAll.ShowCustomerContextMenu(Integer.parseInt(tag.toString()), () -> { });
			}
			return false;
		});

		recyclerViewProductProcess.setHasFixedSize(true);
		recyclerViewProductProcess.setLayoutManager(new LinearLayoutManager(this));
		recyclerViewProductProcess.setItemAnimator(new DefaultItemAnimator());
		recyclerViewProductProcess.addItemDecoration(new DividerItemDecoration(recyclerViewProductProcess.getContext(), DividerItemDecoration.VERTICAL));
		// The adapter starts empty and is filled by RefreshData; a row click opens an action list
		// for that row.
		adapter = new ProductProcessAdapter(new ArrayList<>(), mSummRound, (view, position) -> {

			ProductProcessModel rowData = adapter.getRowData(position);

			CharSequence[] items;
			// The price-change action is offered only when the "summ" parameter equals "1".
			if(!GetDataManager().GetParamValue("summ").contentEquals("1"))
				items = new CharSequence[]{getString(R.string.raodenobis_shecvla), getString(R.string.cashla), getString(R.string.daxurva)};
			else
				items = new CharSequence[]{getString(R.string.raodenobis_shecvla), getString(R.string.fasis_shecvla), getString(R.string.cashla), getString(R.string.daxurva)};
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
			builder.setCancelable(true);
			builder.setItems(items, (dialog, which) -> {
				// Actions are matched by their label text, so the string resources must stay
				// distinct.
				ListView lw = ((AlertDialog) dialog).getListView();
				String action = (String) lw.getItemAtPosition(which);
				// The list's second row view is used as the text target for the price calculator;
				// its watcher passes each new text on to ProductPriceChange for this row.
				TextView amountView = (TextView) lw.getChildAt(1);
				amountView.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable s) {
						ProductPriceChange(Double.parseDouble(s.toString()),position);
					}
				});
				// The row's current price is put on that view's tag before any calculator is
				// opened on it.
				amountView.setTag(String.valueOf(rowData.getPrice()));
				if (action.contentEquals(getString(R.string.raodenobis_shecvla)))
					GetCalculator(String.valueOf(rowData.getAmount()), String.valueOf(rowData.getProductId()), position);
				else if (action.contentEquals(getString(R.string.cashla)))
					ServiceOutProductsDel(position);
				else if (action.contentEquals(getString(R.string.fasis_shecvla))) {
					DialogsForAll dialogsForAll = new DialogsForAll(this, GetDataManager());
					dialogsForAll.GetCalculator(amountView, "PRICE");
				}
				else
					dialog.cancel();
			}).create().show();
		});
		recyclerViewProductProcess.setAdapter(adapter);

		// A "general_id" extra means edit mode; otherwise a new document starts with the current
		// customer, if one is stored, and its debt is fetched.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("general_id")) {
			setHeaderTitle(getString(R.string.momsaxureba) +":"+ getString(R.string.redaqtireba));
			setExistingData();
		} else {
			setHeaderTitle(getString(R.string.momsaxureba) +":"+ getString(R.string.axali));
			HashMap<String, String> curCst = getCurCustomer();
			if (curCst != null) {
				TextView txtCustomerName = findViewById(R.id.txtCustomerName);
				txtCustomerName.setText(curCst.get("name"));
				findViewById(R.id.imageButtonCustomer).setTag(curCst.get("id"));
				getCustomerDebt(Integer.parseInt(curCst.get("id")));
			}
			RefreshData();
		}
	}

	private void setExistingData() {
		Intent intent = getIntent();
		Integer GeneralId = Functions.tryParse(intent.getExtras().get("general_id").toString());
		int recID = GeneralId;
		// Inner joins mean a document with no rows in productsflow, services or servicesout loads
		// nothing, and the screen keeps the new-document layout apart from the title.
		Cursor cursor = GetDataManager().GetCursor("select t0._id,t0.cont_id, t2.name, t2.code,t1.product_id,t1.amount,t1.price,t3.discount_percent, t0.sync_status " +
				"from generaldocs as t0 inner join productsflow as t1 on t1.general_id=t0._id inner join services as t2 on t2._id=t1.product_id inner join servicesout as t3 on t3.general_id=t0._id where t0._id=" + recID);
		if (cursor.moveToFirst()) {
			// Header fields repeat on every joined row, so they are read once from the first.
			mGeneralId = cursor.getInt(0);
			String customerID = String.valueOf(cursor.getInt(1));
			String custName = GetDataManager().GetStringValue("select name from customers where _id=?", new String[]{customerID});
			discount = cursor.getDouble(cursor.getColumnIndex("discount_percent"));
			int syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));

			do {
				ProductProcessModel pm;
				// Each joined row becomes one model; the final flag is true only when the stored
				// price is exactly 0.001.
				processData.add(pm = new ProductProcessModel(recID,
						cursor.getInt(cursor.getColumnIndex("product_id")),
						cursor.getString(cursor.getColumnIndex("name")),
						cursor.getString(cursor.getColumnIndex("code")),
						cursor.getDouble(cursor.getColumnIndex("amount")),
						cursor.getDouble(cursor.getColumnIndex("price")),
						cursor.getDouble(cursor.getColumnIndex("price")) == 0.001));
			} while (cursor.moveToNext());
			// RefreshData fills the adapter before the cursor is closed and before the customer
			// fields are set.
			RefreshData();
			cursor.close();
			TextView txtCName = findViewById(R.id.txtCustomerName);
			txtCName.setText(custName);
			findViewById(R.id.imageButtonCustomer).setTag(customerID);
			Button btn = findViewById(R.id.btnCustomerOrderSaveUpdate);
			// an already synced document can no longer be updated
			if (syncStatus != 1) {
				// A non-null tag on the save button sends the next click down the update path.
				btn.setTag(GeneralId);
				btn.setText(getResources().getString(R.string.ganaxleba));
			} else {
				// An already synced document has its save button hidden.
				btn.setVisibility(Button.INVISIBLE);
			}
			getFullSumm();
			// Runs after getFullSumm, which sets this to false for a non-zero total, so a loaded
			// document ends with true.
			setIsClosing(true);
		} else {
			cursor.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.service_out, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The only handled menu item opens the discount dialog; everything else goes to the base
		// class.
		if (id == R.id.service_out_discount) {
			onDiscountDoalog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * An empty row list stops here. An untagged button saves a new document after asking whether
	 * to upload it; a tagged button updates the loaded one.
	 */
	public void btnCustomerOrderSaveUpdate_Click(View v) {
		if (this.adapter.getData().size() == 0) {
			Toast.makeText(this, R.string.sasaqonlo_sia_carielia, Toast.LENGTH_LONG).show();
			return;
		}

		if (v.getTag() == null) {
			// "Yes" saves and then uploads, and the upload callback closes the screen; if the save
			// fails nothing more happens and the screen stays open.
			new AlertDialog.Builder(this, R.style.FinaAlertDialog).setMessage(R.string.tan_avtvirto).setCancelable(true).setPositiveButton(R.string.diax, (dialog, which) -> {
				// confirmed
				if (OnServiceOutSave())
					OnSyncSingleServiceOut(mGeneralId);
			}).setNegativeButton(R.string.ara, (dialog, which) -> {
				// "No" saves and closes; a caller that passed "fromlist" gets RESULT_OK.
				if (OnServiceOutSave()) {
					if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")) {
						Intent data = new Intent();
						setResult(Activity.RESULT_OK, data);
					}
					finish();
				}
			}).create().show();
		} else {
			// Update always returns RESULT_OK on success, whether or not "fromlist" was passed.
			if (OnServiceOutUpdate()) {
				Intent data = new Intent();
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}

	}

	/**
	 * Needs a customer tag that is neither null nor "0". The three inserts share one transaction;
	 * any failed insert ends it without setTransactionSuccessful, so the database rolls back and
	 * false is returned.
	 */
	private boolean OnServiceOutSave() {
		ContentValues cv = new ContentValues();
		ImageView cust = findViewById(R.id.imageButtonCustomer);
		Object tag = cust.getTag();

		if (tag != null && !"0".equals(tag)) {
			String customerID = tag.toString();
			String userID = GetDataManager().GetParamValue("user");

			GetDataManager().m_DataBase.beginTransaction();
			// The header id comes from GetUniqueTableID; mGeneralId takes it only after that
			// insert succeeds.
			int uniqueTableID = GetDataManager().GetUniqueTableID("generaldocs");
			cv.put("_id", uniqueTableID);
			cv.put("tdate", formatter.format(Calendar.getInstance().getTime()));
			cv.put("user_id", userID);
			cv.put("cont_id", customerID);
			cv.put("sync_status", "0");
			cv.put("sub_id", 0);
			if (!GetDataManager().ExecuteInsertSql("generaldocs", cv)) {
				GetDataManager().m_DataBase.endTransaction();
				return false;
			}
			mGeneralId = uniqueTableID;

			cv.clear();
			cv.put("general_id", uniqueTableID);
			cv.put("discount_percent", discount);
			// The stored amount is the gross total when there is no discount and the net total
			// otherwise, read from tags set by getFullSumm. For example, a total of 200 with
			// discount 15 stores 170 in df's format.
			cv.put("amount", discount <= 0 ? summView.getTag().toString() : percFullView.getTag().toString());
			if (!GetDataManager().ExecuteInsertSql("servicesout", cv)) {
				GetDataManager().m_DataBase.endTransaction();
				return false;
			}

			// Each adapter row becomes one productsflow line tied to the new header.
			for (ProductProcessModel product : adapter.getData()) {
				cv.clear();
				cv.put("product_id", String.valueOf(product.getProductId()));
				cv.put("amount", product.getAmount());
				cv.put("price", product.getPrice());
				cv.put("unit_id", 3);
				cv.put("general_id", mGeneralId);
				if (!GetDataManager().ExecuteInsertSql("productsflow", cv)) {
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}
			}

			GetDataManager().m_DataBase.setTransactionSuccessful();
			GetDataManager().m_DataBase.endTransaction();

			return true;
		} else {
			Toast.makeText(this, R.string.myidveli_ar_aris_archeuli, Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Updates the header's customer and the servicesout total, then replaces all rows by deleting
	 * and inserting again, all in one transaction that is rolled back on any failure.
	 */
	private boolean OnServiceOutUpdate() {
		ContentValues cv = new ContentValues();
		View cust = findViewById(R.id.imageButtonCustomer);
		Object tag = cust.getTag();
		if (tag != null && !"0".equals(tag)) {
			GetDataManager().m_DataBase.beginTransaction();

			cv.put("cont_id", tag.toString());
			if (!GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=" + mGeneralId)) {
				GetDataManager().m_DataBase.endTransaction();
				return false;
			}

			cv.clear();
			cv.put("discount_percent", discount);
			cv.put("amount", discount <= 0 ? summView.getTag().toString() : percFullView.getTag().toString());
			if (!GetDataManager().ExecuteUpdateSql("servicesout", cv, "general_id=" + mGeneralId)) {
				GetDataManager().m_DataBase.endTransaction();
				return false;
			}

			// Old rows are deleted before the current ones are inserted, so a row removed on
			// screen disappears from the database too.
			if (!GetDataManager().ExecuteDeleteSql("productsflow", "general_id=?", new String[]{String.valueOf(mGeneralId)})) {
				GetDataManager().m_DataBase.endTransaction();
				return false;
			}

			for (ProductProcessModel product : adapter.getData()) {
				cv.clear();
				cv.put("product_id", String.valueOf(product.getProductId()));
				cv.put("amount", product.getAmount());
				cv.put("price", product.getPrice());
				cv.put("unit_id", 3);
				cv.put("general_id", mGeneralId);
				if (!GetDataManager().ExecuteInsertSql("productsflow", cv)) {
					GetDataManager().m_DataBase.endTransaction();
					return false;
				}
			}

			GetDataManager().m_DataBase.setTransactionSuccessful();
			GetDataManager().m_DataBase.endTransaction();

			return true;
		} else {
			Toast.makeText(this, getResources().getString(R.string.myidveli_ar_aris_archeuli), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * The input starts with the current discount; tryDoubleParse reads the new value and the
	 * totals are recomputed at once. Closing the dialog keeps the old discount.
	 */
	private void onDiscountDoalog() {
		EditText input = new EditText(this);
		input.setText(String.valueOf(discount));
		input.requestFocus();
		input.setGravity(Gravity.START | Gravity.TOP);
		ShowHideKeyboard(true, input);
		new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(R.string.fasdakleba).setView(input)
				.setNegativeButton(R.string.daxurva, (dialog, which) -> {
					dialog.dismiss();
				}).setPositiveButton(R.string.shenaxva, (dialog, which) -> {
			discount = Functions.tryDoubleParse(input.getText().toString());
			getFullSumm();
			ShowHideKeyboard(false, input);
		}).create().show();
	}

	public void getFullSumm() {
		// Adds up each row's getSum, then shows the result and keeps the same formatted text as
		// the tag, so the saved amount matches what is displayed, not the raw double.
		Double result = 0.0;
		for (ProductProcessModel product : adapter.getData()) {
			result += product.getSum();
		}
		summView.setText(df.format(result));
		summView.setTag(df.format(result));
		getPercentableSumm(result);

		// Only a non-zero total clears the closing flag; an empty or zero list leaves it as it
		// was.
		if (result != 0)
			setIsClosing(false);
	}

	/**
	 * The adapter takes processData, and the totals are rebuilt from the adapter's data.
	 */
	private void RefreshData() {
		adapter.refreshData(processData);

		getFullSumm();
	}

	public void getPercentableSumm(double result) {
		// With discount 15 and a total of 200, the discount is 15 / 100 * 200 = 30 and the net
		// shown is 170. Without a discount both views are hidden and their old tags are not read,
		// because saving then uses summView.
		if (discount > 0) {
			double percentable = discount / 100 * result;
			String res = df.format(percentable);
			percentableView.setVisibility(View.VISIBLE);
			percentableView.setText(getString(R.string.fasdakleba_short) + ":" + res);
			percentableView.setTag(res);
			percFullView.setVisibility(View.VISIBLE);
			percFullView.setText(getString(R.string.grid_full_sum_title) + df.format(result - percentable));
			percFullView.setTag(df.format(result - percentable));
		} else {
			percentableView.setVisibility(View.GONE);
			percFullView.setVisibility(View.GONE);
		}
	}

	/*******************************************************************************************************************************************/
	/** PRODUCTS ************/


	public void img_btn_CustOrderAdd_Click(View v) {
		onAdd_Products();
	}

	private void onAdd_Products() {
		Intent i = new Intent(this, ServicesListActivity.class);
		// The current rows are passed to the picker as "cur_array", and its reply replaces the
		// list.
		i.putExtra("cur_array", adapter.toHashArray());
		productsResultLauncher.launch(i);
	}

	/**
	 * Changes the row's price in place, then redraws and recomputes the totals.
	 */
	private void ProductPriceChange(Double price, int position) {
		ProductProcessModel product = adapter.getRowData(position);
		product.setPrice(price);
		adapter.refreshAdapter();
		getFullSumm();
	}

	/**
	 * Only after confirmation is the row removed at this position and the totals recomputed.
	 */
	private void ServiceOutProductsDel(int position) {
		new AlertDialog.Builder(this, R.style.FinaAlertDialog).setMessage(R.string.caishalos_axnishnuli_chanaceri).setCancelable(true).setPositiveButton(R.string.diax,
				(dialog, which) -> {
					// confirmed
					adapter.removeItem(position);
					adapter.refreshAdapter();
					getFullSumm();
				}).setNegativeButton(R.string.ara, (dialog, which) -> {
					dialog.cancel();
				}).create().show();
	}

	/**********************************************
	 * CUSTOMERS
	 *******************************************/
	public void getCustomer_Click(View v) {
		getCustomer();
	}

	public void getCustomer() {
		Intent i = new Intent(this, CustomersActivity.class);
		// The "isCorder" extra set to "1" is passed to the customer list.
		i.putExtra("isCorder", "1");
		customersResultLauncher.launch(i);
	}

    /**
     * Sets the name and tags the id for saving, stores it as the current customer and fetches the
     * debt. The discount from the customer record then replaces any discount entered by hand.
     */
    private void setCustomer(Intent data) {
		String name = data.getStringExtra("name");
		String c_id = data.getStringExtra("c_id");

		TextView txtCustName = findViewById(R.id.txtCustomerName);
		txtCustName.setText(name);
		findViewById(R.id.imageButtonCustomer).setTag(c_id);
		setCurCustomer(c_id);
		getCustomerDebt(Integer.parseInt(c_id));

		Cursor customer = GetDataManager().GetCustomerByID(Integer.parseInt(c_id));
		if (customer.moveToFirst()) {
			discount = Double.parseDouble(customer.getString(customer.getColumnIndex("discount")));
			getFullSumm();
		}
		customer.close();
	}

    /**
     * Shows a progress dialog, runs the debt request on a new single-thread executor and goes back
     * to the main looper to dismiss the dialog. A null reply leaves the debt panel unchanged.
     */
    private void getCustomerDebt(int customerId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        AlertDialog pd = DialogsForAll.getProgressDialog(this, true);

        pd.show();
        executorService.execute(() -> {
            SyncModule syncModule = new SyncModule(GetDataManager(), this);
            String res = syncModule.getCustomerDebt(customerId);

            mainHandler.post(() -> {
				pd.dismiss();
				if (res != null)
					drawCustomerDebt(String.valueOf(customerId), Double.parseDouble(res));
            });
        });
    }

    /**
     * Shows the absolute debt with a title based on its sign: positive uses the debt label, zero
     * or negative the other one.
     */
    private void drawCustomerDebt(String customerId, double debt) {
        View LayoutMoneyInCustomerDebt = findViewById(R.id.LayoutMoneyInCustomerDebt);
        LayoutMoneyInCustomerDebt.setVisibility(View.VISIBLE);
        TextView txtMoneyInCustDebt = findViewById(R.id.txtMoneyInCustDebt);
        txtMoneyInCustDebt.setText(String.format("%s %s", Math.abs(debt), getString(R.string.lari)));
		if (debt > 0)
			((TextView)findViewById(R.id.txtMoneyInCustDebt_Tilte)).setText(getResources().getString(R.string.cust_debt));
		else
			((TextView)findViewById(R.id.txtMoneyInCustDebt_Tilte)).setText(getResources().getString(R.string.zedmetoba));

        TextView txtMoneyInCustLimitTitle = findViewById(R.id.txtMoneyInCustLimitTitle);
        TextView txtMoneyInCustLimit = findViewById(R.id.txtMoneyInCustLimit);
        double getCustLimit = GetDataManager().getDoubleValue("select climit from customers where _id=? limit 1", new String[]{customerId});
        // With a positive limit, debt above it is red; for example a limit of 500 and a debt of
        // 620 turns red. Otherwise the colour is reset to the limit title's colours, because the
        // view may still be red from an earlier customer.
        if (getCustLimit > 0) {
            if (debt > getCustLimit)
                txtMoneyInCustDebt.setTextColor(Color.RED);
            else
                txtMoneyInCustDebt.setTextColor(txtMoneyInCustLimitTitle.getTextColors());
            txtMoneyInCustLimitTitle.setVisibility(View.VISIBLE);
            txtMoneyInCustLimit.setText(String.valueOf(getCustLimit));
        } else {
            txtMoneyInCustLimitTitle.setVisibility(View.GONE);
            txtMoneyInCustLimit.setText("");
            txtMoneyInCustDebt.setTextColor(txtMoneyInCustLimitTitle.getTextColors());
        }
    }

	/****************************************CALCULATOR**************************************************************************/
	private void GetCalculator(String amount, String prod_id, int position) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The inflated view is kept in calc_layout so that CalcNumberClick can find the input
		// field.
		calc_layout = inflater.inflate(R.layout.calculator, (ViewGroup) findViewById(R.id.calc_layout), true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
		builder.setView(calc_layout);
		AlertDialog alert = builder.create();
		alert.show();

		final EditText cal_text = calc_layout.findViewById(R.id.txt_calc_res);
		cal_text.setText(amount);
		TextView txt_calc_amountCount = calc_layout.findViewById(R.id.txt_calc_amountCount);
		// Shows, next to the input, the amount stored for this id in the products table, read as
		// an integer.
		txt_calc_amountCount.setText(String.valueOf(GetDataManager().GetIntegerValue("select amount from products where _id=?", new String[]{prod_id})));

		Button close = calc_layout.findViewById(R.id.calc_btn_close);
		close.setOnClickListener(view -> alert.dismiss());

		Button clear = calc_layout.findViewById(R.id.calc_btn_clear);
		// Removes the last character, and a value left empty becomes "0": "12.5" goes to "12." and
		// then "12".
		clear.setOnClickListener(view -> {
			String text = cal_text.getText().toString();
			if (!text.isEmpty()) {
				text = text.substring(0, text.length() - 1);
				if (text.isEmpty())
					text = "0";
				cal_text.setText(text);
			}
		});

		Button cbtn = calc_layout.findViewById(R.id.calc_btn_c);
		cbtn.setOnClickListener(view -> cal_text.setText("0"));

		Button ok = calc_layout.findViewById(R.id.calc_btn_ok);
		ok.setOnClickListener(view -> {
			// Zero is rejected with a toast and the dialog stays open; any other value becomes the
			// row's amount, and the totals are recomputed before the dialog closes.
			double returnValue = Double.parseDouble(((EditText) calc_layout.findViewById(R.id.txt_calc_res)).getText().toString());
			if (returnValue == 0) {
				Toast toast = Toast.makeText(ServiceOutActivity.this, getResources().getString(R.string.ricxvi_arascoria),
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				ProductProcessModel product = adapter.getRowData(position);
				product.setAmount(returnValue);
				adapter.refreshAdapter();
				getFullSumm();

				alert.dismiss();
			}
		});
	}

	/**
	 * A second "." is ignored. A digit replaces a lone "0" and is otherwise appended, so "0" plus
	 * "7" gives "7", while "0" plus "." gives "0.".
	 */
	public void CalcNumberClick(View v) {
		EditText textfield = calc_layout.findViewById(R.id.txt_calc_res);
		String text = textfield.getText().toString();
		String number = ((Button) v).getText().toString();
		if (number.contentEquals(".")) {
			if (text.contains("."))
				return;
			else
				text = text + number;
		} else {
			if (!text.contentEquals("0"))
				text = text + number;
			else
				text = number;
		}
		textfield.setText(text);
	}

	/**
	 * Sets sync_status to 1, which setExistingData later reads to hide the update button for this
	 * document.
	 */
	private void onUpdateAfterSync() {
		ContentValues cv = new ContentValues();
		cv.put("sync_status", 1);
		GetDataManager().ExecuteUpdateSql("generaldocs", cv, "_id=" + mGeneralId);
	}

	/**
	 * Uploads with the application context on a background thread. On the main thread it marks the
	 * document synced only on success and shows the result in a toast.
	 */
	private void OnSyncSingleServiceOut(long generalId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        AlertDialog pd = DialogsForAll.getProgressDialog(this, true);

        pd.show();
        executorService.execute(() -> {
            boolean res = false;
            SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            res = syncModule.SyncSingleServiceOut((int)generalId);

            boolean finalRes = res;
            mainHandler.post(() -> {
                pd.dismiss();
                if (finalRes) {
                    onUpdateAfterSync();
                    Toast.makeText(this, R.string.atvirtva_shesrulda, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.atvirtva_ver_shesrulda, Toast.LENGTH_LONG).show();
                }
				// The screen closes whatever the upload result; callers that passed "fromlist" get RESULT_OK.
				if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromlist")) {
					Intent data = new Intent();
					setResult(Activity.RESULT_OK, data);
				}
				finish();
            });
        });
    }
}
