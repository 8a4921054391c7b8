/*
 * Presents a settings screen that is reachable only after a password check and whose rows read and
 * write named parameters through GetDataManager(). onCreate opens the login dialog. A password
 * accepted by isLogged builds the row model in setItems and binds it to the list in ContentFill;
 * any other outcome finishes the activity. Tapping a row does one of three things: it flips a
 * checkbox and stores "0" or "1" at once, it opens a text dialog that stores on its positive
 * button, or it opens a choice dialog. Choice dialogs load their options from local tables or
 * SyncModule on a worker thread, and the result is posted back to the main thread.
 */
package fina.app.main;

import adapters.SettingsAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

/**
 * setHeaderTitle, GetDataManager and ShowHideKeyboard are called unqualified and are not defined
 * here, so they are inherited from FinaBaseActivity or its ancestors.
 */
public class SettingsActivity extends FinaBaseActivity {

    /**
     * Assigned only in ContentFill, so it stays null until the login password has been accepted.
     */
    ListView lvMain;
    /**
     * Row model for the list. Each map holds "name", a string resource id that both labels the row
     * and selects its behaviour, and, for toggle rows, "check" with the stored 0/1 value. The list
     * position equals the row position the click listener receives.
     */
    ArrayList<HashMap<String, Integer>> items;

    /**
     * Built in ContentFill from items; it is only set after a successful login.
     */
    SettingsAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setHeaderTitle(getResources().getString(R.string.privilegiebi));
        // Nothing else is set up here: the list stays empty until the login dialog accepts a
        // password, because setItems and ContentFill are only called from its positive button.
        ShowLoginDialog();
    }


    /**
     * Shows a modal password prompt. Success fills and binds the settings list. A wrong password
     * or the negative button closes the activity, so there is no retry inside the same dialog.
     */
    private void ShowLoginDialog() {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root and attachToRoot true, inflate returns that root rather than the
        // layout's top view, and the password field is then looked up beneath it.
        final View v = factory.inflate(R.layout.login_dialog,
                (ViewGroup) findViewById(R.id.login_moadl_dialog), true);
        final EditText mPassEdit = (EditText) v.findViewById(R.id.editTxt_password);
        new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(getResources().getString(R.string.shesvla)).setView(v).setPositiveButton(getResources().getString(R.string.shesvla), (dialog, which) -> {
                            String pass = mPassEdit.getText().toString().trim();
                            // The typed password is trimmed before isLogged sees it, so
                            // surrounding spaces never count. setItems must run before ContentFill
                            // because the adapter is constructed from items.
                            if (GetDataManager().isLogged(pass)) {
                                setItems();
                                ContentFill();
                                ShowHideKeyboard(false, mPassEdit);
                            } else {
                                // A rejected password finishes the activity outright rather than
                                // reopening the prompt.
                                ShowHideKeyboard(false, mPassEdit);
                                finish();
                            }
                        }
                ).setNegativeButton(getResources().getString(R.string.daxurva), (dialog, which) -> {
                    ShowHideKeyboard(false, mPassEdit);
                    // The dialog is cancelled before finish() so it is not left attached to a
                    // finishing activity.
                    dialog.cancel();
                    finish();
                }
        ).create().show();
        // The keyboard request is made after show() so the dialog and its field are already on
        // screen.
        ShowHideKeyboard(true, mPassEdit);
    }


    /**
     * Binds items to the list and routes every tap. If the row's label view is visible, the tap
     * opens a dialog. Otherwise, if the checkbox view is visible, the tap toggles it and writes
     * the matching parameter immediately. There is no separate save step.
     */
    private void ContentFill() {

        lvMain = (ListView) findViewById(R.id.lvSetting);
        adapter = new SettingsAdapter(this, items, R.layout.settings_list, null, null);
        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener((parent, view, pos, id) -> {
            // pos indexes items directly, so the order of items.add in setItems must match the
            // order the adapter draws the rows.
            HashMap<String, Integer> item = items.get(pos);
            TextView modal = (TextView) view.findViewById(R.id.settings_item_label);
            // Which of the label or checkbox views is visible is decided by the adapter; here
            // visibility alone selects between the dialog path and the toggle path.
            if (modal.isShown()) {
                // equals is called on the tag, so every row that shows its label must carry a
                // setting_other_modal tag, or this line throws a NullPointerException. "no" sends
                // the row to showModalDialog, and any other tag falls through to the name checks
                // below.
                if (modal.getTag(R.id.setting_other_modal).equals("no")) {
                    showModalDialog(pos);
                } else if (item.get("name") == R.string.operaciebis_martva) {
                    getOperations();
                } else if (item.get("name") == R.string.fasis_tipi) {
                    getPriceTypes(pos);
                } else if (item.get("name") == R.string.rs_ge) {
                    getRS(pos);
                } else if (item.get("name") == R.string.gadaxdis_saxeoba) {
                    getPayTypes(pos);
                }
            } else {
                CheckedTextView check = (CheckedTextView) view.findViewById(R.id.settings_checkText);
                if (check.isShown()) {
                    // The box is flipped first and the value is then read from the new state. For
                    // example, an unchecked box becomes checked, so !check.isChecked() is false
                    // and "1" is stored.
                    check.setChecked(!check.isChecked());
                    // Switching on the unboxed resource id works because R.string fields are
                    // compile-time constants. The parameter keys differ from the resource names;
                    // for example, R.string.fasis_shecvla writes "summ" and
                    // R.string.tanxis_safudzveli writes "docPay".
                    switch (item.get("name")) {
                        case R.string.RS_atvirtva:
                            setRSUpload(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.yvela_myidveli:
                            setCustomersSync(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.yvela_sawyobi:
                            setStoresSync(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.angarish_factura:
                            setDocFactura(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.avtomaturi_tanxis_migheba:
                            setAvtomatMoneyId(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.gaxidvebis_chamotvirtva:
                            setOutsSync(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.avtomaturi_fasdakleba:
                            setAutoSales(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.myidvelis_davalianeba:
                            setCustomerDebtSign(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.shekvetebis_minusebshi_gaxidva:
                            setOrderMinus(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.saqonlis_jgufebis_gamochena:
                            setShowGroups(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.myidvelebis_jgufebis_gamochena:
                            setShowCustomerGroups(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.operaciebis_cashla:
                            setOperDelete(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.shekvetebis_shemocmeba:
                            setOrderCheck(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.shekvetebis_rezervacia:
                            setOrderReserve(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.viziti_myidveltan:
                            setCustomerVisit(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.myidvelis_damateba:
                            setCustomerAdd(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.limitis_shemowmeba:
                            setCheckLimit(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.dabrunebebis_shemowmeba:
                            setReturnCheck(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.min_fasi:
                            setMinPrice(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.shtrixkodit_dzebna:
                            setBarcodeFind(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.rs_aqtivaciis_tarigis_minicheba:
                            setRsActiveDate(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.kodi_da_dasaxeleba_saqonelshi:
                            setCodeAndName(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.staff_daily_limit:
                            setStaffDailyLimit(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.tara:
                            setTara(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.parametrebis_sinqronizacia:
                            setSettingsSync(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.tanxis_gegma:
                            setAmountSchedule(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.superviser_angarishgebebi:
                            setSupervizorReport(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.saqonlis_suratebi:
                            setProductImages(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.fasebi_periodit:
                            setSalesByPeriod(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.minimaluri_tanxis_limiti:
                            setMinAmountLimit(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.davalianebis_vadis_limiti:
                            setDebtAmountLimit(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.gadaxdis_vadis_avtomatizacia:
                            setPaidAutomatization(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.aqciebi:
                            setStocks(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.fasis_shecvla:
                            setSummChange(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.tanxis_safudzveli:
                            setDocPayChange(!check.isChecked() ? "0" : "1");
                            break;
                        case R.string.fasdakleba:
                            setDiscount(!check.isChecked() ? "0" : "1");
                            break;
                    }
                }
            }
        });
    }

    /**
     * Rebuilds items from scratch. Each toggle row reads its current stored value so the checkbox
     * opens in the right state. Rows without a "check" entry carry only their name and are handled
     * through the dialog path.
     */
    private void setItems() {

        // A new list replaces any earlier one, so a repeat call never duplicates rows.
        items = new ArrayList<>();

        HashMap<String, Integer> map1 = new HashMap<>();
        map1.put("name", R.string.bortis_ID);

        HashMap<String, Integer> map2 = new HashMap<>();
        map2.put("name", R.string.shekvetis_sawyobi);

        HashMap<String, Integer> map3 = new HashMap<>();
        map3.put("name", R.string.dabrunebis_sawyobi);

        HashMap<String, Integer> map8 = new HashMap<>();
        map8.put("name", R.string.fasis_shecvla);
        // Integer.valueOf requires the stored text to be a plain integer such as "0" or "1". Empty
        // or non-numeric text throws NumberFormatException here, and the same holds for every
        // GetParamValue read in this method except prices_by_period.
        map8.put("check", Integer.valueOf(GetDataManager().GetParamValue("summ")));

        HashMap<String, Integer> map9 = new HashMap<>();
        map9.put("name", R.string.operaciebis_martva);

        HashMap<String, Integer> map11 = new HashMap<>();
        map11.put("name", R.string.tanxis_safudzveli);
        map11.put("check", Integer.valueOf(GetDataManager().GetParamValue("docPay")));

        HashMap<String, Integer> map12 = new HashMap<>();
        map12.put("name", R.string.fasis_tipi);

        HashMap<String, Integer> map44 = new HashMap<>();
        map44.put("name", R.string.fasdakleba);
        map44.put("check", Integer.valueOf(GetDataManager().GetParamValue("disc")));

        HashMap<String, Integer> map4 = new HashMap<>();
        map4.put("name", R.string.yvela_myidveli);
        map4.put("check", Integer.valueOf(GetDataManager().GetParamValue("custAll")));

        HashMap<String, Integer> map5 = new HashMap<>();
        map5.put("name", R.string.yvela_sawyobi);
        map5.put("check", Integer.valueOf(GetDataManager().GetParamValue("storesAll")));

        HashMap<String, Integer> map6 = new HashMap<>();
        map6.put("name", R.string.salaros_ID);

        HashMap<String, Integer> map7 = new HashMap<>();
        map7.put("name", R.string.jgufis_ID);

        HashMap<String, Integer> map13 = new HashMap<>();
        map13.put("name", R.string.avtomaturi_tanxis_migheba);
        map13.put("check", Integer.valueOf(GetDataManager().GetParamValue("MonIn")));

        HashMap<String, Integer> map10 = new HashMap<>();
        map10.put("name", R.string.rs_ge);

        HashMap<String, Integer> map15 = new HashMap<>();
        map15.put("name", R.string.angarish_factura);
        map15.put("check", Integer.valueOf(GetDataManager().GetParamValue("DocFactura")));

        HashMap<String, Integer> map16 = new HashMap<>();
        map16.put("name", R.string.gaxidvebis_chamotvirtva);
        map16.put("check", Integer.valueOf(GetDataManager().GetParamValue("outsSync")));

        HashMap<String, Integer> map17 = new HashMap<>();
        map17.put("name", R.string.avtomaturi_fasdakleba);
        map17.put("check", Integer.valueOf(GetDataManager().GetParamValue("sales")));

        HashMap<String, Integer> map18 = new HashMap<>();
        map18.put("name", R.string.myidvelis_davalianeba);
        map18.put("check", Integer.valueOf(GetDataManager().GetParamValue("custDebtState")));

        HashMap<String, Integer> map19 = new HashMap<>();
        map19.put("name", R.string.shekvetebis_minusebshi_gaxidva);
        map19.put("check", Integer.valueOf(GetDataManager().GetParamValue("OrderMinus")));

        HashMap<String, Integer> map20 = new HashMap<>();
        map20.put("name", R.string.operaciebis_cashla);
        map20.put("check", Integer.valueOf(GetDataManager().GetParamValue("operDelete")));

        HashMap<String, Integer> map21 = new HashMap<>();
        map21.put("name", R.string.saqonlis_jgufebis_gamochena);
        map21.put("check", Integer.valueOf(GetDataManager().GetParamValue("showGroups")));

        HashMap<String, Integer> map38 = new HashMap<>();
        map38.put("name", R.string.myidvelebis_jgufebis_gamochena);
        map38.put("check", Integer.valueOf(GetDataManager().GetParamValue("showCustomerGroups")));

        HashMap<String, Integer> map28 = new HashMap<>();
        map28.put("name", R.string.parolis_shecvla);

        HashMap<String, Integer> map14 = new HashMap<>();
        map14.put("name", R.string.gadaxdis_saxeoba);

        HashMap<String, Integer> map22 = new HashMap<>();
        map22.put("name", R.string.shekvetebis_shemocmeba);
        map22.put("check", Integer.valueOf(GetDataManager().GetParamValue("orderRestCheck")));

        HashMap<String, Integer> map23 = new HashMap<>();
        map23.put("name", R.string.shekvetebis_rezervacia);
        map23.put("check", Integer.valueOf(GetDataManager().GetParamValue("orderReserve")));

        HashMap<String, Integer> map24 = new HashMap<>();
        map24.put("name", R.string.viziti_myidveltan);
        map24.put("check", Integer.valueOf(GetDataManager().GetParamValue("custVisit")));

        HashMap<String, Integer> map25 = new HashMap<>();
        map25.put("name", R.string.myidvelis_damateba);
        map25.put("check", Integer.valueOf(GetDataManager().GetParamValue("custAdd")));

        HashMap<String, Integer> map26 = new HashMap<>();
        map26.put("name", R.string.limitis_shemowmeba);
        map26.put("check", Integer.valueOf(GetDataManager().GetParamValue("check_limit")));

        HashMap<String, Integer> map41 = new HashMap<>();
        map41.put("name", R.string.minimaluri_tanxis_limiti);
        map41.put("check", Integer.valueOf(GetDataManager().GetParamValue("minAmountLimit")));

        HashMap<String, Integer> map42 = new HashMap<>();
        map42.put("name", R.string.davalianebis_vadis_limiti);
        map42.put("check", Integer.valueOf(GetDataManager().GetParamValue("debtLimitCheck")));

        HashMap<String, Integer> map27 = new HashMap<>();
        map27.put("name", R.string.dabrunebebis_shemowmeba);
        map27.put("check", Integer.valueOf(GetDataManager().GetParamValue("check_return")));

        HashMap<String, Integer> map45 = new HashMap<>();
        map45.put("name", R.string.tanxis_damrgvaleba);

        HashMap<String, Integer> map29 = new HashMap<>();
        map29.put("name", R.string.min_fasi);
        map29.put("check", Integer.valueOf(GetDataManager().GetParamValue("minPrice")));

        HashMap<String, Integer> map30 = new HashMap<>();
        map30.put("name", R.string.shtrixkodit_dzebna);
        map30.put("check", Integer.valueOf(GetDataManager().GetParamValue("BarcodeFind")));

        HashMap<String, Integer> map31 = new HashMap<>();
        map31.put("name", R.string.rs_aqtivaciis_tarigis_minicheba);
        map31.put("check", Integer.valueOf(GetDataManager().GetParamValue("RsActiveDate")));

        HashMap<String, Integer> map32 = new HashMap<>();
        map32.put("name", R.string.jgufebis_martva);

        HashMap<String, Integer> map33 = new HashMap<>();
        map33.put("name", R.string.tara);
        map33.put("check", Integer.valueOf(GetDataManager().GetParamValue("tara")));

        HashMap<String, Integer> map34 = new HashMap<>();
        map34.put("name", R.string.taras_jgufi);

        HashMap<String, Integer> map35 = new HashMap<>();
        map35.put("name", R.string.parametrebis_sinqronizacia);
        map35.put("check", Integer.valueOf(GetDataManager().GetParamValue("SettingsSync")));

        HashMap<String, Integer> map36 = new HashMap<>();
        map36.put("name", R.string.tanxis_gegma);
        map36.put("check", Integer.valueOf(GetDataManager().GetParamValue("schedule")));

        HashMap<String, Integer> map37 = new HashMap<>();
        map37.put("name", R.string.superviser_angarishgebebi);
        map37.put("check", Integer.valueOf(GetDataManager().GetParamValue("supervisorReports")));

        HashMap<String, Integer> map39 = new HashMap<>();
        map39.put("name", R.string.saqonlis_suratebi);
        map39.put("check", Integer.valueOf(GetDataManager().GetParamValue("product_images")));

        HashMap<String, Integer> map43 = new HashMap<>();
        map43.put("name", R.string.fasdaklebis_limiti);

        HashMap<String, Integer> map40 = new HashMap<>();
        map40.put("name", R.string.fasebi_periodit);
        // Only this parameter is defaulted: an empty stored value is read as "0", so a missing
        // prices_by_period shows as unchecked instead of failing in Integer.valueOf.
        String check40 = GetDataManager().GetParamValue("prices_by_period");
        if (check40.isEmpty()) {
            check40 = "0";
        }
        map40.put("check", Integer.valueOf(check40));

        HashMap<String, Integer> map46 = new HashMap<>();
        map46.put("name", R.string.gadaxdis_vadis_avtomatizacia);
        map46.put("check", Integer.valueOf(GetDataManager().GetParamValue("PaidAutomatization")));

        HashMap<String, Integer> map47 = new HashMap<>();
        map47.put("name", R.string.aqciebi);
        map47.put("check", Integer.valueOf(GetDataManager().GetParamValue("stocks")));

        HashMap<String, Integer> map48 = new HashMap<>();
        map48.put("name", R.string.staff_daily_limit);
        map48.put("check", Integer.valueOf(GetDataManager().GetParamValue("staffDailyLimit")));

        // The map numbers do not set the order; these add calls do. For example, map12
        // (R.string.fasis_tipi) is added sixth and so is row position 5.
        items.add(map1);

        items.add(map2);
        items.add(map3);
        items.add(map6);
        items.add(map7);
        items.add(map12);
        items.add(map14);
        items.add(map10);
        items.add(map31);
        items.add(map8);
        items.add(map11);
        items.add(map44);
        items.add(map4);
        items.add(map5);
        items.add(map9);
        items.add(map13);
        items.add(map15);
        items.add(map16);
        items.add(map35);
        items.add(map17);
        items.add(map43);
        items.add(map40);
        items.add(map18);
        items.add(map19);
        items.add(map21);
        items.add(map38);
        items.add(map20);
        items.add(map22);
        items.add(map23);
        items.add(map24);
        items.add(map25);
        items.add(map26);
        items.add(map41);
        items.add(map42);
        items.add(map27);
        items.add(map45);
        items.add(map29);
        items.add(map30);
        items.add(map32);
        items.add(map28);
        items.add(map33);
        items.add(map34);
        items.add(map36);
        items.add(map37);
        items.add(map39);
        items.add(map46);
        items.add(map47);
        items.add(map48);

    }

    /**
     * Text-dialog setters copy the EditText text as typed, untrimmed and possibly empty, into one
     * parameter each. The String setters further down receive "0" or "1" from the toggle handler.
     */
    private void setBortID(EditText mValue) {
        GetDataManager().SetParamValue("user", mValue.getText().toString());
    }

    private void setDistributorID(EditText mValue) {
        GetDataManager().SetParamValue("distributorID", mValue.getText().toString());
        // After storing the new id, the same text is also handed to SyncModule.SyncDistributor on
        // the calling thread.
        new SyncModule(GetDataManager(), SettingsActivity.this).SyncDistributor(mValue.getText().toString());
    }

    private void setCashID(EditText mValue) {
        GetDataManager().SetParamValue("cashID", mValue.getText().toString());
    }

    private void setGroupID(EditText mValue) {
        GetDataManager().SetParamValue("groupID", mValue.getText().toString());
    }

    /**
     * Toggle setters like this one store whatever flag string they are given; the click handler
     * only ever passes "0" or "1".
     */
    private void setTara(String value) {
        GetDataManager().SetParamValue("tara", value);
    }

    private void setTaraGroup(EditText mValue) {
        GetDataManager().SetParamValue("GroupTara", mValue.getText().toString());
    }

    private void setSummChange(String value) {
        GetDataManager().SetParamValue("summ", value);
    }

    private void setDocPayChange(String value) {
        GetDataManager().SetParamValue("docPay", value);
    }

    private void setStoreID(EditText mValue) {
        GetDataManager().SetParamValue("storeID", mValue.getText().toString());
    }

    private void setReturnStoreID(EditText mValue) {
        GetDataManager().SetParamValue("returnStore", mValue.getText().toString());
    }

    private void setDiscount(String value) {
        GetDataManager().SetParamValue("disc", value);
    }

    private void setBarcodeFind(String value) {
        GetDataManager().SetParamValue("BarcodeFind", value);
    }

    private void setRSUpload(String value) {
        GetDataManager().SetParamValue("RSupload", value);
    }

    private void setCustomersSync(String value) {
        GetDataManager().SetParamValue("custAll", value);
    }

    private void setStoresSync(String value) {
        GetDataManager().SetParamValue("storesAll", value);
    }

    private void setDocFactura(String value) {
        GetDataManager().SetParamValue("DocFactura", value);
    }

    private void setAvtomatMoneyId(String value) {
        GetDataManager().SetParamValue("MonIn", value);
    }

    private void setOutsSync(String value) {
        GetDataManager().SetParamValue("outsSync", value);
    }

    private void setAutoSales(String value) {
        GetDataManager().SetParamValue("sales", value);
    }

    private void setOperDelete(String value) {
        GetDataManager().SetParamValue("operDelete", value);
    }

    private void setCustomerDebtSign(String value) {
        GetDataManager().SetParamValue("custDebtState", value);
    }

    private void setSettingsSync(String value) {
        GetDataManager().SetParamValue("SettingsSync", value);
    }

    private void setAmountSchedule(String value) {
        GetDataManager().SetParamValue("schedule", value);
    }

    private void setSupervizorReport(String value) {
        GetDataManager().SetParamValue("supervisorReports", value);
    }

    private void setProductImages(String value) {
        GetDataManager().SetParamValue("product_images", value);
    }

    private void setSalesByPeriod(String value) {
        GetDataManager().SetParamValue("prices_by_period", value);
    }

    private void setPaidAutomatization(String value) {
        GetDataManager().SetParamValue("PaidAutomatization", value);
    }

    private void setStocks(String value) {
        GetDataManager().SetParamValue("stocks", value);
    }

    private void setStaffDailyLimit(String value) {
        GetDataManager().SetParamValue("staffDailyLimit", value);
    }

    private void setRsActiveDate(String value) {
        GetDataManager().SetParamValue("RsActiveDate", value);
    }

    private void setCodeAndName(String value) {
        GetDataManager().SetParamValue("CodeAndName", value);
    }

    private void setOrderMinus(String value) {
        GetDataManager().SetParamValue("OrderMinus", value);
    }

    private void setOrderReserve(String value) {
        GetDataManager().SetParamValue("orderReserve", value);
    }

    private void setShowGroups(String value) {
        GetDataManager().SetParamValue("showGroups", value);
    }

    private void setShowCustomerGroups(String value) {
        GetDataManager().SetParamValue("showCustomerGroups", value);
    }

    /**
     * An empty field is stored as an empty sPass value; nothing here rejects it.
     */
    private void setParolChange(EditText mValue) {
        GetDataManager().SetParamValue("sPass", mValue.getText().toString());
    }

    private void setOrderCheck(String value) {
        GetDataManager().SetParamValue("orderRestCheck", value);
    }

    private void setReturnCheck(String value) {
        GetDataManager().SetParamValue("check_return", value);
    }

    private void setCustomerVisit(String value) {
        GetDataManager().SetParamValue("custVisit", value);
    }

    private void setCustomerAdd(String value) {
        GetDataManager().SetParamValue("custAdd", value);
    }

    private void setCheckLimit(String value) {
        GetDataManager().SetParamValue("check_limit", value);
    }

    private void setMinPrice(String value) {
        GetDataManager().SetParamValue("minPrice", value);
    }

    private void setMinAmountLimit(String value) {
        GetDataManager().SetParamValue("minAmountLimit", value);
    }

    private void setDebtAmountLimit(String value) {
        GetDataManager().SetParamValue("debtLimitCheck", value);
    }

    private void setSummRound(EditText mValue) {
        GetDataManager().SetParamValue("round", mValue.getText().toString());
    }

    private void setSalesLimit(EditText mValue) {
        GetDataManager().SetParamValue("sales_limit", mValue.getText().toString());
    }

    /**
     * Shows a one-field text dialog for the row at position. The row's name picks both the getter
     * that pre-fills the field and the setter that the positive button calls. Rows whose name has
     * no case are shown with an empty field, and pressing save stores nothing for them.
     */
    private void showSetingsTextDialog(final int position) {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = factory.inflate(R.layout.settings_dialog,
                (ViewGroup) findViewById(R.id.settings_modal_dialog), true);
        // Whether the numeric filter in the watcher below applies depends on this field's input
        // type, which getStoreID and getParolChange override to plain text.
        final EditText eText = (EditText) v.findViewById(R.id.txtSettingsInput);

        eText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // for non-text input, drop the last typed character when the value no longer parses as a number
                if (eText.getInputType() != InputType.TYPE_CLASS_TEXT) {
                    // An empty field is left alone, so clearing the text never triggers trimming.
                    if (!s.toString().isEmpty()) {
                        // Functions.tryParse returning 0 is treated as a parse failure unless the
                        // text is a zero such as "0" or "0.0". setText re-runs this watcher on the
                        // shorter text, so characters keep being dropped while the value still returns 0.
                        if (Functions.tryParse(s.toString()) == 0 && !s.toString().matches("0+\\.?0*")) {
                            // For example, while typing "0.5" the intermediate text "0." matches
                            // the zero pattern and is kept, after which "0.5" parses as non-zero.
                            // A comparison with exactly TYPE_CLASS_TEXT means any other input
                            // type, including text with extra flags, is filtered.
                            eText.setText(s.toString().substring(0, s.toString().length() - 1));
                        }
                    }
                }
            }
        });


        // The title is the row's own name resource. The positive button dispatches on that same
        // name to the matching setter, then hides the keyboard; nothing is written if the name has
        // no case.
        new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(getResources().getString(items.get(position).get("name"))).setView(v).setPositiveButton(getResources().getString(R.string.shenaxva), (dialog, which) -> {
                    switch (items.get(position).get("name")) {
                        case R.string.bortis_ID:
                            setBortID(eText);
                            break;
                        case R.string.distributoris_ID:
                            setDistributorID(eText);
                            break;
                        case R.string.shekvetis_sawyobi:
                        // Both names store into the same "storeID" parameter.
                        case R.string.sawyobis_ID:
                            setStoreID(eText);
                            break;
                        case R.string.dabrunebis_sawyobi:
                            setReturnStoreID(eText);
                            break;
                        case R.string.salaros_ID:
                            setCashID(eText);
                            break;
                        case R.string.jgufis_ID:
                            setGroupID(eText);
                            break;
                        case R.string.taras_jgufi:
                            setTaraGroup(eText);
                            break;
                        case R.string.parolis_shecvla:
                            setParolChange(eText);
                            break;
                        case R.string.tanxis_damrgvaleba:
                            setSummRound(eText);
                            break;
                        case R.string.fasdaklebis_limiti:
                            setSalesLimit(eText);
                            break;
                    }
                    ShowHideKeyboard(false, eText);
                }
        ).setNegativeButton(getResources().getString(R.string.daxurva), (dialog, which) -> {
                    // Cancelling writes nothing; only the keyboard is hidden.
                    ShowHideKeyboard(false, eText);
                    dialog.cancel();
                }
        ).create().show();

        // Pre-filling happens after show(), and because setText fires the TextWatcher, a stored
        // value in a numeric field also passes through the filter above.
        switch (items.get(position).get("name")) {
            case R.string.bortis_ID:
                getBortID(eText);
                break;
            case R.string.distributoris_ID:
                getDistributorID(eText);
                break;
            case R.string.shekvetis_sawyobi:
                getStoreID(eText);
                break;
            case R.string.dabrunebis_sawyobi:
                getReturnStoreID(eText);
                break;
            case R.string.salaros_ID:
                getCashID(eText);
                break;
            case R.string.jgufis_ID:
                getGroupID(eText);
                break;
            case R.string.taras_jgufi:
                getTaraGroup(eText);
                break;
            case R.string.parolis_shecvla:
                getParolChange(eText);
                break;
            case R.string.tanxis_damrgvaleba:
                getSummRound(eText);
                break;
            case R.string.fasdaklebis_limiti:
                getSalesLimit(eText);
                break;
        }

        // Places the cursor after the pre-filled value so typing appends instead of inserting at
        // the start.
        eText.setSelection(eText.getText().length());
        ShowHideKeyboard(true, eText);

    }

    /**
     * Rows backed by a list of ids go to getSettingsChoiceData, which falls back to the text
     * dialog when its source yields null. Names with no case here make the tap do nothing.
     */
    private void showModalDialog(final int position) {
        switch (items.get(position).get("name")) {
            case R.string.bortis_ID:
                getSettingsChoiceData(R.string.bortis_ID, position);
                break;
            case R.string.distributoris_ID:
                getSettingsChoiceData(R.string.distributoris_ID, position);
                break;
            case R.string.shekvetis_sawyobi:
                getSettingsChoiceData(R.string.shekvetis_sawyobi, position);
                break;
            case R.string.dabrunebis_sawyobi:
                getSettingsChoiceData(R.string.dabrunebis_sawyobi, position);
                break;
            case R.string.salaros_ID:
                getSettingsChoiceData(R.string.salaros_ID, position);
                break;
            case R.string.jgufis_ID:
                getSettingsChoiceData(R.string.jgufis_ID, position);
                break;
            case R.string.jgufebis_martva:
                getSettingsChoiceData(R.string.jgufebis_martva, position);
                break;
            case R.string.taras_jgufi:
                getSettingsChoiceData(R.string.taras_jgufi, position);
                break;
            // These three rows have no list to choose from and go straight to free text entry.
            case R.string.parolis_shecvla:
            case R.string.tanxis_damrgvaleba:
            case R.string.fasdaklebis_limiti:
                showSetingsTextDialog(position);
                break;
        }
    }

    /**
     * Getters fill the dialog field from the stored parameter, with the same keys the matching
     * setters write.
     */
    private void getBortID(EditText mValue) {
        mValue.setText(GetDataManager().GetParamValue("user"));
    }

    private void getStoreID(EditText mValue) {
        // Switching to plain text stops the numeric filter from trimming the value. storeID can
        // hold a comma-separated list, as the split in getSettingsChoiceData shows.
        mValue.setInputType(InputType.TYPE_CLASS_TEXT);
        mValue.setText(GetDataManager().GetParamValue("storeID"));
    }

    private void getReturnStoreID(EditText mValue) {
        mValue.setText(GetDataManager().GetParamValue("returnStore"));
    }

    private void getGroupID(EditText mValue) {
        mValue.setText(GetDataManager().GetParamValue("groupID"));
    }

    private void getTaraGroup(EditText mValue) {
        mValue.setText(GetDataManager().GetParamValue("GroupTara"));
    }

    private void getDistributorID(EditText mValue) {
        mValue.setText(GetDataManager().GetParamValue("distributorID"));
    }

    private void getCashID(EditText mValue) {
        mValue.setText(GetDataManager().GetParamValue("cashID"));
    }

    private void getSummRound(EditText mValue) {
        mValue.setText(GetDataManager().GetParamValue("round"));
    }

    private void getSalesLimit(EditText mValue) {
        mValue.setText(GetDataManager().GetParamValue("sales_limit"));
    }

    private void getParolChange(EditText mValue) {
        // The password field is also switched to plain text so non-numeric characters survive the
        // watcher.
        mValue.setInputType(InputType.TYPE_CLASS_TEXT);
        mValue.setText(GetDataManager().GetParamValue("sPass"));
    }

    /**
     * Shows a multi-choice list of operation types backed by the "oper" parameter, a
     * comma-separated string of "0"/"1" flags. Every tick rewrites the whole string at once; the
     * negative button only closes the dialog.
     */
    private void getOperations() {
        final String oper = GetDataManager().GetParamValue("oper");
        // "oper" must split into at least ten parts; fewer makes the indexing below throw
        // ArrayIndexOutOfBoundsException before the dialog opens.
        final String[] operations = oper.split(",");
        final boolean[] checkedOperations = {operations[0].contentEquals("1"),
                operations[1].contentEquals("1"),
                operations[2].contentEquals("1"),
                operations[3].contentEquals("1"),
                operations[4].contentEquals("1"),
                operations[5].contentEquals("1"),
                operations[6].contentEquals("1"),
                operations[7].contentEquals("1"),
                operations[8].contentEquals("1"),
                operations[9].contentEquals("1")};
        // Label order must match flag order: label i is shown checked from operations[i], and a
        // tap on it writes that same slot.
        final CharSequence[] oper_array = {getString(R.string.gayidvebi),
                getString(R.string.shekvetebi),
                getString(R.string.migebuli_tanxebi),
                getString(R.string.dabrunebebis_sia),
                getString(R.string.gadatanebi),
                getString(R.string.shekveta_sawyobshi),
                getString(R.string.myidvelis_agcera),
                getString(R.string.dabrunebis_shekveta),
                getString(R.string.momsaxurebebi),
                getString(R.string.distribuciebi)};
        new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(R.string.operaciebis_martva).setMultiChoiceItems(oper_array, checkedOperations, (dialogInterface, item, isChecked) -> {
                    switch (item) {
                        case 0:
                            // Each case writes the slot equal to the tapped index. For example,
                            // with "1,0,1,1,1,1,1,1,1,1" stored, ticking label 1 sets
                            // operations[1] to "1", and the join below stores ten ones.
                            operations[0] = !isChecked ? "0" : "1";
                            break;
                        case 1:
                            operations[1] = !isChecked ? "0" : "1";
                            break;
                        case 2:
                            operations[2] = !isChecked ? "0" : "1";
                            break;
                        case 3:
                            operations[3] = !isChecked ? "0" : "1";
                            break;
                        case 4:
                            operations[4] = !isChecked ? "0" : "1";
                            break;
                        case 5:
                            operations[5] = !isChecked ? "0" : "1";
                            break;
                        case 6:
                            operations[6] = !isChecked ? "0" : "1";
                            break;
                        case 7:
                            operations[7] = !isChecked ? "0" : "1";
                            break;
                        case 8:
                            operations[8] = !isChecked ? "0" : "1";
                            break;
                        case 9:
                            operations[9] = !isChecked ? "0" : "1";
                            break;
                    }
                    // The shared array is rejoined and saved after every tap, so changes persist
                    // even if the dialog is closed with the negative button.
                    GetDataManager().SetParamValue("oper", Functions.join(operations, ","));
                }

        ).setIcon(android.R.drawable.ic_menu_more).setNegativeButton(R.string.daxurva, (dialogInterface, i) -> dialogInterface.dismiss()).create().show();

    }

    /**
     * Shows a single-choice list of pay types. "payType" stores the chosen position, not a name,
     * so the order returned by Functions.getPayTypes must stay stable for stored values to keep
     * their meaning.
     */
    private void getPayTypes(final int position) {
        // parseInt requires "payType" to be integer text; an empty or non-numeric value throws
        // NumberFormatException before the dialog is built.
        final int pay_type = Integer.parseInt(GetDataManager().GetParamValue("payType"));
        final String[] pay_types = Functions.getPayTypes(getApplicationContext());
        new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(getResources().getString(items.get(position).get("name"))).setIcon(android.R.drawable.ic_menu_more).setSingleChoiceItems(pay_types, pay_type, (dialogInterface, item) -> {
                    // The tapped position is stored as text, for example "2" for the third entry,
                    // and the dialog closes after one pick.
                    GetDataManager().SetParamValue("payType", String.valueOf(item));
                    dialogInterface.dismiss();
                }

        ).create().show();

    }

    /**
     * Lets the user pick a default price type from the prices table and switch a price-type flag.
     * An empty result shows a toast instead of a dialog. Both the list and the checkbox write
     * their parameters on each change.
     */
    private void getPriceTypes(int position) {
        // Rows come back in ascending _id order, and one row is excluded by its exact name.
        Cursor cursor = GetDataManager().GetCursor("select _id,name from prices where name != 'მინ ფასი' order by _id asc");
        if (cursor.moveToFirst()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the view is handed to the dialog through setView.
            final View v = inflater.inflate(R.layout.pricetypes_dialog, null, true);
            String selected = GetDataManager().GetParamValue("priceId");
            // A missing or empty "priceId" counts as 0. Non-numeric stored text still throws in
            // parseInt.
            int priceId = (selected != null && !selected.isEmpty()) ? Integer.parseInt(selected) : 0;
            // The cursor backs the list adapter, so it is closed only when the dialog is
            // dismissed, not when this method returns.
            new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(getResources().getString(items.get(position).get("name"))).setIcon(android.R.drawable.ic_menu_more).setView(v).setPositiveButton(getResources().getString(R.string.daxurva), null).setOnDismissListener(d -> cursor.close()).create().show();
            // The views are filled after show(), which works because they belong to v, the view
            // already placed in the visible dialog.
            ListView listView = (ListView) v.findViewById(R.id.lvDefpriceType);
            CheckBox chkBox = (CheckBox) v.findViewById(R.id.chkEnablePriceypes);
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_single_choice, cursor, new String[]{"name"}, new int[]{android.R.id.text1}, Integer.MIN_VALUE);
            listView.setAdapter(adapter);
            // Functions.getAdapterPositionById receives the adapter and the stored id, and its
            // result is the row marked checked.
            listView.setItemChecked(Functions.getAdapterPositionById(adapter, priceId), true);
            // The mapping is inverted: "priceType" "0" shows the box checked and any other value
            // leaves it unchecked.
            chkBox.setChecked(GetDataManager().GetParamValue("priceType").contentEquals("0"));
            // Ticking the box stores "0" and unticking it stores "1", the same inverted mapping
            // used when reading it.
            chkBox.setOnCheckedChangeListener((buttonView, isChecked) -> GetDataManager().SetParamValue("priceType", isChecked ? "0" : "1"));
            // For a cursor adapter, id is the row's _id column, so "priceId" stores the database
            // id rather than the list position.
            listView.setOnItemClickListener((parent, view, pos, id) -> GetDataManager().SetParamValue("priceId", String.valueOf(id)));
        } else {
            // No dialog owns the cursor on this path, so it is closed here.
            cursor.close();
            Toast.makeText(this, R.string.fasis_tipebi_carielia, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows three checkable options. The first two are stored as the first two comma-separated
     * flags of "RSupload"; the third lives in its own "MoveRsUpload" parameter.
     */
    private void getRS(final int position) {
        final String value = GetDataManager().GetParamValue("RSupload");
        // "RSupload" must split into at least two parts, or RS[1] below throws
        // ArrayIndexOutOfBoundsException.
        final String[] RS = value.split(",");
        final String value2 = GetDataManager().GetParamValue("MoveRsUpload");
        // Only the exact text "1" counts as checked; any other value, including an empty one,
        // shows unchecked.
        final boolean[] checkedRS = {RS[0].contentEquals("1"), RS[1].contentEquals("1"), value2.contentEquals("1")};
        final CharSequence[] RS_array = {getString(R.string.RS_atvirtva), getString(R.string.rs_gauqmeba), getString(R.string.gadatanis_RS_atvirtva)};
        // items.get(...).get("name") is an Integer that unboxes to int, so the setTitle(int)
        // resource overload is chosen.
        new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(items.get(position).get("name")).setMultiChoiceItems(RS_array, checkedRS, (dialogInterface, item, isChecked) -> {
                    switch (item) {
                        case 0:
                            RS[0] = !isChecked ? "0" : "1";
                            break;
                        case 1:
                            RS[1] = !isChecked ? "0" : "1";
                            break;
                        case 2:
                            // The third option bypasses the RS array and is saved straight to its
                            // own parameter.
                            GetDataManager().SetParamValue("MoveRsUpload", !isChecked ? "0" : "1");
                            break;
                    }
                    // RSupload is rejoined and saved on every tap, including taps on the third
                    // option that leave RS unchanged.
                    GetDataManager().SetParamValue("RSupload", Functions.join(RS, ","));
                }

        ).setIcon(android.R.drawable.ic_menu_more).setNegativeButton(getResources().getString(R.string.daxurva), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                }
        ).create().show();

    }

    /**
     * Reads stores filtered by the is_bort flag into maps with "id" and "name". Its callers run it
     * on a worker thread.
     */
    private ArrayList<HashMap<String, String>> populateStores(boolean isBort) {
        ArrayList<HashMap<String, String>> settingsArray = new ArrayList<>();
        // The boolean becomes the literal 1 or 0 in the query, so no user text reaches the SQL.
        Cursor mCursor = GetDataManager().GetCursor("select _id, name from stores where is_bort=" + (isBort ? "1" : "0"));
        if (mCursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<>();
                // The integer id is stored as text so it can be compared with the string values
                // kept in the parameters.
                map.put("id", String.valueOf(mCursor.getInt(0)));
                map.put("name", mCursor.getString(1));
                settingsArray.add(map);
            } while (mCursor.moveToNext());
        }
        // The cursor is closed on both paths. No matching rows give an empty list, not null, so
        // the caller shows an empty choice list rather than the text fallback.
        mCursor.close();
        return settingsArray;
    }

    /**
     * type is the row's name resource and selects both the data source and the parameter to
     * update. dialog is the row position, used only for the text-dialog fallback. Loading runs on
     * a worker thread while a progress dialog shows, then the result is handled on the main
     * thread.
     */
    private void getSettingsChoiceData(int type, int dialog) {
        // Bound to the main looper so the posted block below can touch dialogs and views.
        final Handler handler = new Handler(Looper.getMainLooper());
        // A new single-thread executor is created on every call and is shut down once its task is queued.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Shown on the calling main thread before the work is queued, and dismissed first thing in
        // the posted block.
        AlertDialog progressDialog = DialogsForAll.getProgressDialog(this, true);
        progressDialog.show();
        executor.execute(() -> {
            // Built with the application context, so the worker holds no reference to the activity
            // through this object.
            final SyncModule syncModule = new SyncModule(GetDataManager(), getApplicationContext());
            // Stays null for types without a case, and also when the chosen source returns null;
            // either way the text dialog is used instead.
            ArrayList<HashMap<String, String>> settingsArray = null;
            switch (type) {
                case R.string.bortis_ID:
                    settingsArray = populateStores(true);
                    break;
                case R.string.distributoris_ID:
                    settingsArray = syncModule.GetDistributors();
                    break;
                case R.string.shekvetis_sawyobi:
                case R.string.dabrunebis_sawyobi:
                    settingsArray = populateStores(false);
                    break;
                case R.string.salaros_ID:
                    settingsArray = syncModule.GetCashes();
                    break;
                case R.string.jgufis_ID:
                case R.string.jgufebis_martva:
                case R.string.taras_jgufi:
                    settingsArray = syncModule.GetGroupProducts();
                    break;
            }
            // The lambda below needs an effectively final variable, and settingsArray is
            // reassigned in the switch.
            final ArrayList<HashMap<String, String>> finalSettingsArray = settingsArray;
            // Everything from here runs on the main thread through the handler.
            handler.post(() -> {
                progressDialog.dismiss();
                // The null case falls back to free text entry for the same row.
                if (finalSettingsArray != null) {
                    // -1 leaves the single-choice list with nothing preselected. It stays -1 for
                    // jgufebis_martva, which uses the multi-choice list instead.
                    int pos = -1;
                    switch (type) {
                        case R.string.bortis_ID:
                            pos = Functions.getArrayListPosition(finalSettingsArray, GetDataManager().GetParamValue("user"));
                            break;
                        case R.string.distributoris_ID:
                            pos = Functions.getArrayListPosition(finalSettingsArray, GetDataManager().GetParamValue("distributorID"));
                            break;
                        case R.string.shekvetis_sawyobi:
                            String store = GetDataManager().GetParamValue("storeID");
                            if (store != null && !store.isEmpty()) {
                                // Only the first id of a comma-separated value is matched, so a
                                // stored "3,7" preselects the row whose id is "3". Saving from
                                // this list later replaces the whole value with a single id.
                                store = store.split(",")[0];
                            }
                            pos = Functions.getArrayListPosition(finalSettingsArray, store);
                            break;
                        case R.string.dabrunebis_sawyobi:
                            String returnStore = GetDataManager().GetParamValue("returnStore");
                            if (returnStore != null && !returnStore.isEmpty()) {
                                returnStore = returnStore.split(",")[0];
                            }
                            pos = Functions.getArrayListPosition(finalSettingsArray, returnStore);
                            break;
                        case R.string.salaros_ID:
                            pos = Functions.getArrayListPosition(finalSettingsArray, GetDataManager().GetParamValue("cashID"));
                            break;
                        case R.string.jgufis_ID:
                            pos = Functions.getArrayListPosition(finalSettingsArray, GetDataManager().GetParamValue("groupID"));
                            break;
                        case R.string.taras_jgufi:
                            pos = Functions.getArrayListPosition(finalSettingsArray, GetDataManager().GetParamValue("GroupTara"));
                            break;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
                    // jgufebis_martva is the only type that uses a multi-select list; all others
                    // pick a single id.
                    if (type != R.string.jgufebis_martva) {
                        builder.setSingleChoiceItems(Functions.SettingsArrayToCharSequence(finalSettingsArray), pos, (dialog1, item) -> {
                                    // The selected row's "id", not its position or name, is what
                                    // gets stored.
                                    String id = finalSettingsArray.get(item).get("id");
                                    switch (type) {
                                        case R.string.bortis_ID:
                                            GetDataManager().SetParamValue("user", id);
                                            break;
                                        case R.string.distributoris_ID:
                                            GetDataManager().SetParamValue("distributorID", id);
                                            // For distributors the display name is stored too,
                                            // under "DistrName".
                                            GetDataManager().SetParamValue("DistrName", finalSettingsArray.get(item).get("name"));
                                            break;
                                        case R.string.shekvetis_sawyobi:
                                            GetDataManager().SetParamValue("storeID", id);
                                            break;
                                        case R.string.dabrunebis_sawyobi:
                                            GetDataManager().SetParamValue("returnStore", id);
                                            break;
                                        case R.string.salaros_ID:
                                            GetDataManager().SetParamValue("cashID", id);
                                            break;
                                        case R.string.jgufis_ID:
                                            GetDataManager().SetParamValue("groupID", id);
                                            break;
                                        case R.string.taras_jgufi:
                                            GetDataManager().SetParamValue("GroupTara", id);
                                            break;
                                    }
                                    // A single tap both saves and closes the dialog.
                                    dialog1.dismiss();
                                }
                        ).setCancelable(true).create().show();
                    } else {
                        // "GroupsOper" holds the selected group ids as a comma-separated list; an
                        // empty value means none are selected.
                        String storesToSync = GetDataManager().GetParamValue("GroupsOper");
                        final String[] params = storesToSync.split(",");
                        final CharSequence[] groups = Functions.SettingsArrayToCharSequence(finalSettingsArray);
                        // Each group starts checked when Functions.storeContains finds its id
                        // among the stored ones.
                        boolean[] checkedGroups = new boolean[finalSettingsArray.size()];
                        if (!storesToSync.trim().isEmpty()) {
                            for (int count = 0; count < finalSettingsArray.size(); count++) {
                                boolean isExist = Functions.storeContains(params, finalSettingsArray.get(count).get("id"));
                                checkedGroups[count] = isExist;
                            }
                        } else {
                            for (int count = 0; count < finalSettingsArray.size(); count++) {
                                checkedGroups[count] = false;
                            }
                        }
                        builder.setMultiChoiceItems(groups, checkedGroups, new DialogInterface.OnMultiChoiceClickListener() {
                            // Holds the id list for the current dialog. It starts null and is
                            // refreshed from storage after every tap, so consecutive taps build on
                            // each other.
                            String[] p = null;

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                // The first tap uses the ids read when the dialog opened.
                                if (p == null)
                                    p = params;
                                String sync = "";
                                boolean isExist = Functions.storeContains(p, finalSettingsArray.get(which).get("id"));
                                // When Functions.storeContains reports the id absent, it is
                                // appended. When the id is present and the tap unchecked it,
                                // Functions.remove drops it. For example, with "" stored and "5"
                                // ticked, sync becomes ",5"; then ticking "8" gives "5,8".
                                if (!isExist)
                                    sync = Functions.join(p, ",") + "," + finalSettingsArray.get(which).get("id");
                                else if (!isChecked)
                                    sync = "," + Functions.join(Functions.remove(p, finalSettingsArray.get(which).get("id")), ",");
                                // The leading comma left by joining an empty list, or prepended on
                                // removal, is dropped. Removing the last id turns "," into "",
                                // which stores an empty selection.
                                sync = sync.startsWith(",") ? sync.substring(1) : sync;
                                GetDataManager().SetParamValue("GroupsOper", sync);
                                // Re-reading the stored value keeps p equal to what was actually
                                // saved for the next tap.
                                p = GetDataManager().GetParamValue("GroupsOper").split(",");
                            }
                        }
                        ).setCancelable(true).create().show();
                    }
                } else {
                    // The text dialog receives the row position that was passed in as dialog.
                    showSetingsTextDialog(dialog);
                }
            });
        });
        // shutdown does not cancel the queued task; it lets this executor's thread end after that
        // task finishes instead of waiting idle.
        executor.shutdown();
    }

}
