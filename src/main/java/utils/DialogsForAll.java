/*
 * Builds and shows the app's modal dialogs from a context and a data manager. These are a customer
 * action menu, a customer details card, a date picker, a sale-options form and a numeric keypad
 * calculator. Most values come from m_Dm parameters and SQL-backed cursor adapters. Results go
 * back through callbacks, or are written into the text and tag of a caller's TextView. The
 * sale-options form opens the calculator for pay days and discount, and the keypad digits are
 * routed through this object's onClick. Because of that routing, the calculator and the keypad
 * share the calc_layout and calcSign fields.
 */
package utils;

import adapters.IdNameListAdapter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbgenerator.DataManager;

import fina.app.main.CustomerCycleActivity;
import fina.app.main.CustomersActivity;
import fina.app.main.R;
import fina.app.reports.TaraRestActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import sync.SyncModule;

/**
 * Acts as the click listener for the calculator digit buttons, so one instance serves every
 * calculator it opens.
 */
public class DialogsForAll implements View.OnClickListener {

    /**
     * Used to inflate layouts, read string resources and start activities; GetCalculator casts it
     * to Activity, so that method needs an Activity context.
     */
    private final Context context;
    /**
     * The most recently inflated calculator view; onClick reads the result field from it, so it
     * must be set by GetCalculator before any digit press.
     */
    View            calc_layout;

    /**
     * Source of parameter values, cursor adapters and customer rows for every dialog here.
     */
    private final DataManager m_Dm;
    /**
     * Labels for the customer VAT type, filled by ShowCustomerDetails and indexed by the cursor's
     * column 6 value, which must be 0 to 3.
     */
    private CharSequence[] vats;
    /**
     * Mode of the open calculator ("PAYDATE", "DISCOUNT", "MONEYIN", "PRICE" or another
     * caller-chosen value); onClick uses it to allow "00" and the decimal point.
     */
    private String calcSign;

    public DialogsForAll(Context context, DataManager m_Dm) {
        this.context = context;
        this.m_Dm = m_Dm;
    }


    /**
     * Shows a list of customer actions; only the first listener in cLis is notified, and only
     * after a recorded visit.
     */
    public void ShowCustomerContextMenu(int customerId, final OnCustomerVisitListener... cLis){

        // The list is built conditionally, so positions shift between setups; the click handler
        // matches on the label text rather than on the index.
        List<String> menuItems = new ArrayList<>();
        menuItems.add(context.getString(R.string.aqtivacia));
        menuItems.add(context.getString(R.string.informacia));
        menuItems.add(context.getString(R.string.brunva));

        // The tara entry appears only when the "tara" parameter is exactly "1"; any other value
        // hides it.
        if (m_Dm.GetParamValue("tara").contentEquals("1")){
            menuItems.add(context.getString(R.string.taras_nashtebi));
        }

        // The visit entry appears only when "custVisit" is "1".
        if(m_Dm.GetParamValue("custVisit").contentEquals("1")){
            menuItems.add(context.getString(R.string.vizitis_shesruleba));
        }
        menuItems.add("GPS");
        menuItems.add(context.getString(R.string.daxurva));

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FinaAlertDialog);

        builder.setCancelable(true)
                .setItems(menuItems.toArray(new CharSequence[0]), (di, selIndex) -> {
                    // The chosen label is compared with each resource string in turn, and the
                    // first match wins.
                    String tag = menuItems.get(selIndex);

                    if (tag.contentEquals(context.getString(R.string.aqtivacia))) {
                        // Activation only stores the id as the "curCust" parameter; no screen is
                        // opened.
                        setCurCustomer(String.valueOf(customerId));
                    } else if (tag.contentEquals(context.getString(R.string.informacia))) {
                        ShowCustomerDetails(customerId);
                    } else if (tag.contentEquals(context.getString(R.string.brunva))) {

                        Intent intent = new Intent(context, CustomerCycleActivity.class);
                        intent.putExtra("customer_id", customerId);
                        context.startActivity(intent);
                    } else if (tag.contentEquals(context.getString(R.string.taras_nashtebi))) {

                        Intent intent = new Intent(context, TaraRestActivity.class);
                        intent.putExtra("customer_id", customerId);
                        context.startActivity(intent);
                    } else if (tag.contentEquals(context.getString(R.string.vizitis_shesruleba))) {

                        // Visit time is stamped to the minute in the device's default time zone.
                        String visitDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                                .format(Calendar.getInstance().getTime());
                        // The listener fires only when UpdateCustomerVisits reports success; on
                        // failure the menu closes silently.
                        if (m_Dm.UpdateCustomerVisits(String.valueOf(customerId), visitDateTime)) {
                            cLis[0].onVisitDone();
                        }
                    } else if (tag.contentEquals("GPS")) {

                        // Coordinates can be sent only from CustomersActivity; from any other
                        // context the GPS entry does nothing.
                        if (context instanceof CustomersActivity) {
                            ((CustomersActivity) context).sendCoordinates(customerId);
                        }
                    } else if (tag.contentEquals(context.getString(R.string.daxurva))) {
                        di.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Persists the chosen customer id as the "curCust" parameter.
     */
    private void setCurCustomer(String customer_id) {
        m_Dm.SetParamValue("curCust", customer_id);
    }

    /**
     * Inflates the details layout, shows it, then fills it from the database; vats must be
     * assigned before onCustomersDetails runs, because that method indexes into it.
     */
    public void ShowCustomerDetails(final long id) {
        final AlertDialog dlg;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View mView = inflater.inflate(R.layout.customer_details, null);

        vats = new CharSequence[]{context.getString(R.string.ar_aris_dxgs_gadamxdeli), context.getString(R.string.dxgs_gadamxdeli), context.getString(R.string.gant_chatvlis_uplebit), context.getString(R.string.gant_chatvlis_uplebis_gareshe)};

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FinaAlertDialog);

        builder.setCancelable(true)
                .setView(mView)
                .setPositiveButton(R.string.daxurva, (di, sum) -> di.cancel());

        dlg = builder.create();

        dlg.show();
        // Filling happens after show(), so the fields are populated on the already visible dialog.
        onCustomersDetails(mView, id);
    }

    /**
     * Copies columns 0, 2, 3, 4, 6, 7 and 8 of the customer row into the details view, then adds
     * the debt reported by SyncModule.
     */
    private void onCustomersDetails(View vDialog, long id) {

        // The cast to int drops the high bits of a long id beyond the int range.
        Cursor dataCur = m_Dm.GetCustomerByID((int) id);

        // With no row, the fields keep their layout defaults, and the cursor is still closed
        // below.
        if (dataCur != null && dataCur.moveToFirst()) {
            ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_name)).setText(dataCur.getString(0));
            ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_code)).setText(dataCur.getString(2));
            ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_tel)).setText(dataCur.getString(3));
            ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_address)).setText(dataCur.getString(4));
            ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_vatType)).setText(vats[dataCur.getInt(6)]);
            ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_limit)).setText(dataCur.getString(7));
            ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_region)).setText(dataCur.getString(8));

            // A null debt string leaves the debt fields untouched.
            String deptStr = new SyncModule(m_Dm, context).getCustomerDebt((int) id);

            if (deptStr != null) {
                // The sign decides the title while the absolute value is shown; for example
                // "-25.5" displays 25.5 under R.string.zedmetoba, and "40" displays 40.0 under
                // R.string.cust_debt. A value of exactly zero takes the zedmetoba title.
                double fDept = Double.parseDouble(deptStr);

                ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_debt)).setText(
                        String.format("%s %s", Math.abs(fDept), context.getString(R.string.lari)));

                if (fDept > 0) {
                    ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_debtTitle)).setText(R.string.cust_debt);
                } else {
                    ((TextView) vDialog.findViewById(R.id.txtCustomerDetails_debtTitle)).setText(R.string.zedmetoba);
                }
            }
        }
        // The cursor is closed whether or not it had a row.
        if (dataCur != null) {
            dataCur.close();
        }
    }

    /**
     * Opens a date picker seeded from the view's text, which must start with a yyyy-MM-dd value;
     * typeSign is not read.
     */
    public void ShowDateTimeDialog(String typeSign, final TextView view) {

        String date_time = view.getText().toString();
        // Fixed offsets are used: characters 0-3 give the year, 5-6 the month and 8-9 the day;
        // shorter or non-numeric text throws before the dialog opens.
        int mYear = Integer.parseInt(date_time.substring(0, 4));
        // DatePickerDialog takes months starting at 0, so one is subtracted here and added back
        // when the date is written out.
        int mMonth = Integer.parseInt(date_time.substring(5, 7)) - 1;
        int mDay = Integer.parseInt(date_time.substring(8, 10));

        DatePickerDialog mDate = new DatePickerDialog(context, R.style.FinaAlertDialog, (datePicker, i, i1, i2) -> {
            // Month and day are zero-padded to two digits; for example, picking month index 2 and
            // day 7 writes "-03-07" after the year.
            String monthSign = i1 + 1 < 10 ? "0" + (i1 + 1) : String.valueOf(i1 + 1);
            String daySign = i2 < 10 ? "0" + i2 : String.valueOf(i2);
            view.setText(i + "-" + monthSign + "-" + daySign);

        }, mYear, mMonth, mDay);

        mDate.show();
    }

    /**
     * Callback for a visit recorded from the customer menu.
     */
    public interface OnCustomerVisitListener {
        void onVisitDone();
    }

    /**
     * Receives every choice from the sale-options form as id-and-label pairs, plus the pay-day
     * count and its label.
     */
    public interface OnOutDialogResultListener {
        void onDialogResult(int payTypeId, String payType, double discount, String discountText, int priceTypeId, String priceType, long subAccountId, String subAccount, int addressId, String address, int payDateDays, String payDateLabel);
    }

    /**
     * Builds the sale-options form; privousOutData must hold an Integer "customer_id" and "id" and
     * a non-null "address", since these are unboxed or dereferenced without checks.
     */
    public void ShowProductOutDialog(final int selectedPayTypeId, final int selectedPayDays, final int selectedPriceTypeId,
                                     final double discount, final long subAccountId, final HashMap<String, Object> privousOutData, final OnOutDialogResultListener listener) {

        final AlertDialog dlg;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View mView = inflater.inflate(R.layout.outs_layout, null);
        final Spinner spinnerPayTypes = mView.findViewById(R.id.spinnerPayTypes);
        final Spinner spinnerPriceTypes = mView.findViewById(R.id.spinnerPriceTypes);
        final Spinner spinnerCustomerSubAccounts = mView.findViewById(R.id.spinnerCustomerSubAccounts);
        final Spinner spinnerConsegmentTerms = mView.findViewById(R.id.spinnerpayDate);
        final Spinner spinnerAddresses = mView.findViewById(R.id.spinnerCustomerAddresses);

        final LinearLayout layoutChoisePayDate = mView.findViewById(R.id.layoutChoisePayDate);
        final TextView payDateModal = mView.findViewById(R.id.txt_PayDate);
        final TextView discountModal = mView.findViewById(R.id.txt_DiscountModal);

        final int paydate_sign;
        final SimpleCursorAdapter pay_dates;

        // The number of consignment terms decides which pay-date input is used: a dropdown of
        // terms, or the calculator-driven label.
        paydate_sign = m_Dm.GetIntegerValue("select count(*) from consigmentterms", null);

        if (paydate_sign > (0)) {
            spinnerConsegmentTerms.setVisibility(View.VISIBLE);

            // Row _id 0 is a placeholder label placed ahead of the real terms, which get a day
            // suffix; the positive button relies on that shape.
            pay_dates = m_Dm.getAdapter(context, android.R.layout.simple_spinner_item, new String[]{"value"}, new int[]{android.R.id.text1},
                    "select 0 as _id,'გადახდის თარიღი' as value union select _id,value || ' დღე' as value from consigmentterms");

            pay_dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerConsegmentTerms.setAdapter(pay_dates);
            if (spinnerConsegmentTerms.getCount() != 0) {
                spinnerConsegmentTerms.setSelection(Functions.getPayDateAdapterPosition(pay_dates, selectedPayDays));
            }

            // With terms available, the calculator entry for pay days is hidden.
            layoutChoisePayDate.setVisibility(View.GONE);
        } else {
            // A null value marks the no-terms path; every later use is guarded by paydate_sign.
            pay_dates = null;
        }


        // Sub-accounts are loaded only for a real customer id; otherwise the spinner keeps no
        // adapter and the result reports sub-account 0 with an empty label.
        if ((int) privousOutData.get("customer_id") > 0) {
            // An AtomicReference lets the lambdas below swap the adapter, since captured locals
            // must be effectively final.
            AtomicReference<SimpleCursorAdapter> sub_accounts = new AtomicReference<>(
                    m_Dm.getAdapter(context, android.R.layout.simple_spinner_item, new String[]{"sub_account"}, new int[]{android.R.id.text1},
                            "select 0 as _id, 'ქვე ანგარიში' as sub_account union select _id, sub_account from subcustomers where customer_id=" + privousOutData.get("customer_id")));

            // The count includes the placeholder row, so the section becomes visible only when at
            // least one real sub-account exists.
            if (sub_accounts.get().getCount() > 1) {
                mView.findViewById(R.id.layoutCustomerSubAccounts).setVisibility(View.VISIBLE);
            }
            sub_accounts.get().setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Up to five rows stay in a plain dropdown; more switch to the search dialog.
            if (sub_accounts.get().getCount() <= 5) {
                spinnerCustomerSubAccounts.setAdapter(sub_accounts.get());
                spinnerCustomerSubAccounts.setSelection(Functions.getAdapterPositionById(sub_accounts.get(), subAccountId));
            } else {
                // For a long list, a previously chosen sub-account is shown as a one-row adapter
                // so that it stays selected and readable as a Cursor on save.
                if (subAccountId > 0) {
                    sub_accounts.set(m_Dm.getAdapter(context, android.R.layout.simple_spinner_item,
                            new String[]{"sub_account"}, new int[]{android.R.id.text1}, "select _id, sub_account from subcustomers where _id=" + subAccountId));
                    spinnerCustomerSubAccounts.setAdapter(sub_accounts.get());
                    spinnerCustomerSubAccounts.setSelection(0);
                } else {
                    // A plain string adapter means the selection is not a Cursor, so the save
                    // handler reports no sub-account until one is picked.
                    spinnerCustomerSubAccounts.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                            new String[]{"ქვე ანგარიში"}));
                }

                // Long lists are picked through a searchable dialog instead of the dropdown
                spinnerCustomerSubAccounts.setOnTouchListener((v, event) -> {

                    // Only ACTION_DOWN opens the dialog; returning true below consumes every
                    // touch, so the native dropdown never opens.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        View dialogView = ((LayoutInflater) context.getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_search_sub_account, null);

                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                        alertDialogBuilder.setTitle(R.string.qve_angarishi)
                                .setView(dialogView);

                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                        RecyclerView recyclerViewSubAccounts = dialogView.findViewById(R.id.recyclerViewSubAccountsSearch);
                        SearchView subAccountsSearchView = dialogView.findViewById(R.id.subAccountsSearchView);

                        List<models.IdNameModel> subAccounts = m_Dm.getIdNameData("select _id, sub_account AS name from subcustomers where customer_id=" +
                                privousOutData.get("customer_id"));

                        // Picking a row replaces the spinner's adapter with a one-row adapter for
                        // that id, then closes the previous cursor only after the spinner no
                        // longer uses it.
                        IdNameListAdapter mAdapter = new IdNameListAdapter(subAccounts, (id, position) -> {

                            Cursor oldCursor = sub_accounts.get().getCursor();
                            sub_accounts.set(m_Dm.getAdapter(context, android.R.layout.simple_spinner_item,
                                    new String[]{"sub_account"}, new int[]{android.R.id.text1}, "select _id, sub_account from subcustomers where _id=" + id));

                            spinnerCustomerSubAccounts.setAdapter(sub_accounts.get());
                            spinnerCustomerSubAccounts.setSelection(0);
                            if (oldCursor != null) {
                                oldCursor.close();
                            }
                            alertDialog.dismiss();
                        });

                        recyclerViewSubAccounts.setAdapter(mAdapter);

                        subAccountsSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextSubmit(String query) {
                                return false;
                            }

                            @Override
                            public boolean onQueryTextChange(String newText) {

                                // Each keystroke runs a fresh LIKE query; single quotes in the
                                // text are doubled so that they stay inside the SQL literal.
                                List<models.IdNameModel> subAccounts = m_Dm.getIdNameData(
                                        "select _id, sub_account AS name from subcustomers where customer_id=" +
                                        privousOutData.get("customer_id") + " AND sub_account like '%" + newText.replace("'", "''") + "%' ");

                                mAdapter.refreshData(subAccounts);

                                // Returning false lets the SearchView keep its default handling.
                                return false;
                            }
                        });

                        // Layout manager, animator and divider are attached after the adapter;
                        // each touch builds a new dialog and RecyclerView, so decorations do not
                        // pile up.
                        recyclerViewSubAccounts.setHasFixedSize(true);
                        recyclerViewSubAccounts.setLayoutManager(new LinearLayoutManager(context));
                        recyclerViewSubAccounts.setItemAnimator(new DefaultItemAnimator());
                        recyclerViewSubAccounts.addItemDecoration(new DividerItemDecoration(recyclerViewSubAccounts.getContext(),
                                DividerItemDecoration.VERTICAL));

                    }
                    return true;
                });
            }
        }

        // Pay-type spinner positions serve as their ids, because ArrayAdapter reports the position
        // as the item id; selectedPayTypeId is therefore used as a position.
        String[] payTypes = Functions.getPayTypes(context);

        ArrayAdapter<String> adpPayType = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, payTypes);

        adpPayType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerPayTypes.setAdapter(adpPayType);
        spinnerPayTypes.setSelection(selectedPayTypeId);

        if (spinnerPriceTypes.getCount() != 0) {
            spinnerPriceTypes.setSelection(Functions.getAdapterPositionById(adpPayType, selectedPayTypeId));
        }

        // Price type can be changed only when the "priceType" parameter is "0".
        spinnerPriceTypes.setEnabled(m_Dm.GetParamValue("priceType").contentEquals("0"));

        // The price list has no placeholder row, so an empty prices table leaves nothing selected;
        // the save handler reads that selection as a Cursor.
        SimpleCursorAdapter adpPriceType = m_Dm.getAdapter(context, android.R.layout.simple_spinner_item,
                new String[]{"name"}, new int[]{android.R.id.text1}, "select _id,name from prices");

        adpPriceType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerPriceTypes.setAdapter(adpPriceType);

        if (spinnerPriceTypes.getCount() != 0) {
            spinnerPriceTypes.setSelection(Functions.getAdapterPositionById(adpPriceType, selectedPriceTypeId));
        }

        String privousAddress = "";
        // An empty previous address is shown with a fixed fallback label instead.
        if (privousOutData.get("address").equals("")) {
            privousAddress = "მისამართი";
        } else {
            privousAddress = privousOutData.get("address").toString();
        }
        // The first row carries _id 0 and the previous address label; UNION ALL keeps it even if
        // the same text exists as a stored address.
        String qry = "select 0 AS _id, '" + privousAddress.replace("'", "''") + "' as address union all select _id, address from customeradresses where customer_id=" + privousOutData.get("customer_id");
        AtomicReference<SimpleCursorAdapter> addresses = new AtomicReference<>(
                m_Dm.getAdapter(context, android.R.layout.simple_spinner_item, new String[]{"address"}, new int[]{android.R.id.text1}, qry));

        addresses.get().setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The previous address id picks the dropdown row, or the one-row adapter in the long-list
        // case.
        int selectedAddressId = (int) privousOutData.get("id");

        // Five rows or fewer, counting the leading row, stay in the dropdown; with more, the
        // search dialog is used as for sub-accounts.
        if (addresses.get().getCount() <= 5) {
            spinnerAddresses.setAdapter(addresses.get());
            spinnerAddresses.setSelection(Functions.getAdapterPositionById(addresses.get(), selectedAddressId));
        } else {
            // With an address already chosen, the spinner is given a one-row adapter for just
            // that record so the choice stays; otherwise it shows only the previous address label.
            if (selectedAddressId > 0) {
                addresses.set(m_Dm.getAdapter(context, android.R.layout.simple_spinner_item,
                        new String[]{"address"}, new int[]{android.R.id.text1}, "select _id, address from customeradresses where _id=" + selectedAddressId));
                spinnerAddresses.setAdapter(addresses.get());
                spinnerAddresses.setSelection(0);
            } else {
                spinnerAddresses.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                        new String[]{privousAddress}));
            }

            // Works like the sub-account touch handler: it consumes all touches and opens a
            // searchable list on ACTION_DOWN.
            spinnerAddresses.setOnTouchListener((v, event) -> {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    View dialogView = ((LayoutInflater) context.getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_search_sub_account, null);

                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    alertDialogBuilder.setTitle(R.string.misamartebi)
                            .setView(dialogView);

                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    RecyclerView recyclerViewSubAccounts = dialogView.findViewById(R.id.recyclerViewSubAccountsSearch);
                    SearchView subAccountsSearchView = dialogView.findViewById(R.id.subAccountsSearchView);

                    // The search list takes the address rows of the current customer from
                    // privousOutData.
                    List<models.IdNameModel> subAccounts = m_Dm.getIdNameData("select _id, address from customeradresses where customer_id=" +
                            privousOutData.get("customer_id"));


                    // On a pick, the spinner gets a one-row adapter for the chosen address id, and
                    // the old cursor is closed after the swap.
                    IdNameListAdapter mAdapter = new IdNameListAdapter(subAccounts, (id, position) -> {

                        Cursor oldCursor = addresses.get().getCursor();
                        addresses.set(m_Dm.getAdapter(context, android.R.layout.simple_spinner_item,
                                new String[]{"address"}, new int[]{android.R.id.text1}, "select _id, address from customeradresses where _id=" + id));

                        spinnerAddresses.setAdapter(addresses.get());
                        spinnerAddresses.setSelection(0);
                        if (oldCursor != null) {
                            oldCursor.close();
                        }
                        alertDialog.dismiss();
                    });

                    recyclerViewSubAccounts.setAdapter(mAdapter);

                    subAccountsSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Filtering matches the typed text anywhere in the address, with
                            // single quotes doubled for SQL.
                            List<models.IdNameModel> subAccounts = m_Dm.getIdNameData("select _id, address AS name from customeradresses where customer_id=" +
                                    privousOutData.get("customer_id") + " AND address like '%" + newText.replace("'", "''") + "%' ");

                            mAdapter.refreshData(subAccounts);

                            return false;
                        }
                    });

                    recyclerViewSubAccounts.setHasFixedSize(true);
                    recyclerViewSubAccounts.setLayoutManager(new LinearLayoutManager(context));
                    recyclerViewSubAccounts.setItemAnimator(new DefaultItemAnimator());
                    recyclerViewSubAccounts.addItemDecoration(new DividerItemDecoration(recyclerViewSubAccounts.getContext(),
                            DividerItemDecoration.VERTICAL));

                }
                return true;
            });
        }

        // Changing the pay type resets or restores the pay-date choice; this also runs once when
        // the spinner first reports its initial selection.
        spinnerPayTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                if (paydate_sign > (0)) {


                    // Pay type id 0 means position 0, which forces the placeholder term; any other
                    // type restores the term matching selectedPayDays.
                    if (id == 0) {
                        spinnerConsegmentTerms.setSelection(0);
                    } else {
                        spinnerConsegmentTerms.setSelection(Functions.getPayDateAdapterPosition(pay_dates, selectedPayDays));
                    }

                } else {
                    // Without terms, the label and tag both carry the day count: 0 for pay type 0,
                    // otherwise selectedPayDays.
                    if (id == 0) {
                        payDateModal.setText(String.format("%s  0 %s", context.getString(R.string.gadaxdis_tarigi), context.getString(R.string.dge)));
                        payDateModal.setTag(0);
                    } else {
                        payDateModal.setText(String.format("%s  %s %s", context.getString(R.string.gadaxdis_tarigi), selectedPayDays, context.getString(R.string.dge)));
                        payDateModal.setTag(selectedPayDays);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The tag holds the raw discount number that is parsed on save, while the text carries the
        // label for display.
        String discStr = String.format("%s  %s %%", context.getString(R.string.fasdakleba), discount);

        discountModal.setText(discStr);
        discountModal.setTag(discount);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.FinaAlertDialog);

        // On save, every spinner and tag is read once and passed to the listener in a single call.
        builder.setView(mView).setPositiveButton(R.string.shenaxva, (di, sum) -> {

            String subAccount = "";
            long selectedSubAccountId = 0;
            // Only a Cursor selection carries a real sub-account; the placeholder string adapter
            // yields id 0 and an empty label.
            if (spinnerCustomerSubAccounts.getSelectedItem() instanceof Cursor) {
                selectedSubAccountId = spinnerCustomerSubAccounts.getSelectedItemId();
                subAccount = ((Cursor) spinnerCustomerSubAccounts.getSelectedItem()).getString(1);
            }

            String payDateLabel = "";
            int payDateDays = 0;
            if (paydate_sign > (0)) {
                // The term label's first space-separated token is parsed as the day count; for
                // example a term value of 30 gives days 30. The placeholder row does not parse,
                // yields 0, and is relabelled as 0 days.
                payDateLabel = ((Cursor) spinnerConsegmentTerms.getSelectedItem()).getString(1);
                String[] strSplit = payDateLabel.split(" ");
                payDateDays = Functions.tryParse(strSplit[0].trim());
                if (payDateDays == 0) {
                    payDateLabel = String.format("%d %s", payDateDays, context.getString(R.string.dge));
                }
            } else {
                // Without terms, the day count comes from the tag, and the label text drops a
                // fixed 15-character prefix.
                payDateDays = Integer.parseInt(payDateModal.getTag().toString());
                payDateLabel = payDateModal.getText().toString().substring(15);
            }

            listener.onDialogResult(
                    (int) spinnerPayTypes.getSelectedItemId(),            // 0
                    spinnerPayTypes.getSelectedItem().toString(),         // 1
                    Double.parseDouble(discountModal.getTag().toString()),// 2
                    discountModal.getText().toString().substring(12),     // 3
                    (int) spinnerPriceTypes.getSelectedItemId(),          // 4
                    ((Cursor) spinnerPriceTypes.getSelectedItem()).getString(1), // 5
                    selectedSubAccountId,                                 // 6
                    subAccount,                                           // 7
                    (int) spinnerAddresses.getSelectedItemId(),           // 8
                    spinnerAddresses.getSelectedItem() instanceof Cursor
                            ? ((Cursor) spinnerAddresses.getSelectedItem()).getString(1)
                            : spinnerAddresses.getSelectedItem().toString(),
                    payDateDays,
                    payDateLabel

            );

            di.dismiss();
        }).setNegativeButton(R.string.daxurva, (di, sum) -> di.dismiss());

        dlg = builder.create();

        dlg.show();

        // Handlers are attached after show(); the pay-date row is hidden when terms exist, so the
        // calculator opens only on the no-terms path.
        layoutChoisePayDate.setOnClickListener(v -> GetCalculator(payDateModal, "PAYDATE"));
        // Discount can be edited through the calculator only when the "disc" parameter is "1";
        // otherwise the passed discount is kept.
        if(m_Dm.GetParamValue("disc").contentEquals("1")) {

            View disc_layout = mView.findViewById(R.id.layoutChoiseDiscount);
            disc_layout.setOnClickListener(v -> GetCalculator(discountModal, "DISCOUNT"));
        }
    }

    /**
     * Shows a keypad whose result is written into resTextView as a formatted label, with the raw
     * value stored in its tag; sign chooses the label format.
     */
    public void GetCalculator(final TextView resTextView, String sign) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated into the activity's calc_layout view group and kept in the field
        // so that onClick can find the result box.
        this.calc_layout = inflater.inflate(R.layout.calculator,
                (ViewGroup) ((Activity) context).findViewById(R.id.calc_layout), true);

        AlertDialog.Builder calc_builder = new AlertDialog.Builder(context, R.style.FinaAlertDialog);

        calc_builder.setView(calc_layout);
        final AlertDialog calc_alertDialog = calc_builder.create();
        calc_alertDialog.show();

        final EditText resultEt = (EditText) calc_layout.findViewById(R.id.txt_calc_res);
        // The keypad starts from the target's stored raw value, or from "0" when no tag has been
        // set.
        if (resTextView.getTag() == null) {
            resultEt.setText("0");
        } else {
            resultEt.setText(resTextView.getTag().toString());
        }

        calc_layout.findViewById(R.id.calcAmountTitlelayout).setVisibility(View.GONE);

        // Stored on the instance for onClick; opening another calculator replaces it.
        calcSign = sign;

        ((Button) calc_layout.findViewById(R.id.calc_btn_close)).
                setOnClickListener(v -> calc_alertDialog.dismiss());

        ((Button) calc_layout.findViewById(R.id.calc_btn_clear)).
                setOnClickListener(v -> {
                    // Acts as backspace: it removes the last character and falls back to "0" when
                    // nothing is left; for example "12" becomes "1", then "0".
                    String strCalc = resultEt.getText().toString();
                    if (!strCalc.isEmpty()) {
                        strCalc = strCalc.substring(0, strCalc.length() - 1);
                        if (strCalc.isEmpty()) {
                            strCalc = "0";
                        }
                        resultEt.setText(strCalc);
                    }
                });

        ((Button) calc_layout.findViewById(R.id.calc_btn_c)).
                setOnClickListener(v -> resultEt.setText("0"));

        ((Button) calc_layout.findViewById(R.id.calc_btn_ok)).
                setOnClickListener(v -> {
                    // Every branch except a rejected discount also stores the raw text as the tag
                    // and closes the keypad.
                    if (sign.contentEquals("PAYDATE")) {
                        resTextView.setText(String.format("%s  %s %s", context.getString(R.string.gadaxdis_tarigi), resultEt.getText().toString(), context.getString(R.string.dge)));
                    } else if (sign.contentEquals("DISCOUNT")) {
                        // A sales_limit of zero or below disables the check; a rejected value
                        // leaves the tag and the label as they were.
                        int paramLimit = Integer.parseInt(m_Dm.GetParamValue("sales_limit"));
                        if (paramLimit > 0) {
                            if (Double.parseDouble(resultEt.getText().toString()) > paramLimit) {
                                new AlertDialog.Builder(context, R.style.FinaAlertDialog).setMessage(R.string.fasdakleba_agemateba_limits)
                                .setNeutralButton(R.string.ok, (di, sum) -> di.dismiss())
                                .create()
                                .show();
                                return;
                            }
                        }
                        resTextView.setText(String.format("%s  %s %%", context.getString(R.string.fasdakleba), resultEt.getText().toString()));
                    } else if (sign.contentEquals("MONEYIN")) {
                        resTextView.setText(String.format("%s %s", resultEt.getText().toString(), context.getString(R.string.lari)));
                    } else {
                        resTextView.setText(resultEt.getText().toString());
                    }
                    // The tag keeps the bare number that the form's save handler parses.
                    resTextView.setTag(resultEt.getText().toString());
                    calc_alertDialog.dismiss();
                });

        // Digit, "00" and point buttons all use this object's onClick, which appends the button's
        // own text.
        calc_layout.findViewById(R.id.calc_btn_1).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_2).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_3).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_4).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_5).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_6).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_7).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_8).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_9).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_0).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_00).setOnClickListener(this);
        calc_layout.findViewById(R.id.calc_btn_point).setOnClickListener(this);
    }

    /**
     * Appends the pressed key's label to the calculator result, following the rules of the current
     * calcSign.
     */
    @Override
    public void onClick(View v) {
        // "00" is only allowed for amount-like inputs
        if (v.getId() == R.id.calc_btn_00) {
            // An empty branch means "continue": "00" passes for these three modes and is ignored
            // in all others.
            if (calcSign.contentEquals("MONEYIN") || calcSign.contentEquals("PRICE") || calcSign.contentEquals("DISCOUNT")) {
            } else {
                return;
            }
        }

        EditText resultTxt = (EditText) calc_layout.findViewById(R.id.txt_calc_res);
        String calcStr = resultTxt.getText().toString();
        // The appended value is the button's visible text, so the layout's labels define what gets
        // typed.
        String btnVal = ((Button) v).getText().toString();

        // Only one decimal point is allowed, and none for a pay date; a further press is ignored.
        // The point is appended even after "0", so "0" becomes "0.".
        if (btnVal.contentEquals(".")) {
            if (calcStr.contains(".") || calcSign.contentEquals("PAYDATE")) {
                return;
            }
            resultTxt.setText(calcStr + btnVal);
        } else {
            // A lone "0" is replaced rather than extended, so pressing 5 gives "5", not "05";
            // otherwise the key is appended, so "12" with 3 becomes "123".
            if (!calcStr.contentEquals("0")) {
                calcStr += btnVal;
            } else {
                calcStr = btnVal;
            }
            resultTxt.setText(calcStr);
        }
    }

    /**
     * Shows a progress dialog immediately and returns it, so the caller is responsible for
     * dismissing it.
     */
    public static AlertDialog getProgressDialog(Context context, boolean visibleCancelButton) {
        LayoutInflater inflater1 = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View pbar_view = inflater1.inflate(R.layout.layout_progress_bar, null);
        AlertDialog.Builder my_alertDialog = new AlertDialog.Builder(context, R.style.FinaDialog);

        // The flag only controls whether back or an outside tap can cancel the dialog; no cancel
        // button is added.
        my_alertDialog.setView(pbar_view)
                .setCancelable(visibleCancelButton);

        AlertDialog alertDialog = my_alertDialog.create();
        alertDialog.show();

        return alertDialog;
    }
}
