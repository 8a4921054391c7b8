/*
 * Base activity for the app's screens. On creation it prepares the databases, opens a DataManager
 * over the created database and applies the stored language to the resources. Subclasses reach
 * data through GetDataManager, and the manager is closed in onDestroy. The back key and the
 * home-up button finish the activity. For four document screens the back key first shows a
 * confirmation dialog, but only after setIsClosing(false) was called. The current customer is kept
 * as the "curCust" parameter in the data manager.
 */
package fina.app.main;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import dbgenerator.DataBases;
import dbgenerator.DataManager;
import dbgenerator.DbManager;

import java.util.HashMap;
import java.util.Locale;

public class FinaBaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate and closed in onDestroy, so it is null before onCreate and must not be
     * used after onDestroy.
     */
    private DataManager m_Dm = null;
    private HashMap<String, String> curCustomer;
    /**
     * True lets back finish at once; document screens call setIsClosing(false) to get the
     * confirmation dialog instead.
     */
    private boolean mClosing = true;
    /**
     * Overwritten in onCreate with the count reported by DataBases.
     */
    public int mDataBaseCount = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fina);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // FinaActivity gets no up arrow; any other screen shows one, handled in
            // onOptionsItemSelected.
            if (!(this instanceof FinaActivity)) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
            ab.setDisplayUseLogoEnabled(true);
        }
        // Databases are prepared before DbManager creates its database, and setLanguage needs the
        // DataManager, so this order has to stay.
        final DataBases dataBases = new DataBases(this);
        dataBases.onInitDataBase();
        mDataBaseCount = dataBases.getDatabasesCount();

        final DbManager dbMgr = new DbManager(this);
        dbMgr.CreateDatabase();

        m_Dm = new DataManager();
        m_Dm.Initialize(dbMgr.m_DataBase);
        setLanguage();
    }

    private void setLanguage() {
        final Resources res = getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();
        final Configuration conf = res.getConfiguration();

        String lang_key = GetDataManager().GetParamValue("lang");
        // The stored parameter is an index into languages_keys, so "1" selects the second key; a
        // non-numeric value makes parseInt throw.
        lang_key = getResources().getStringArray(R.array.languages_keys)[Integer.parseInt(lang_key)];

        // The lowercased country of the current locale is compared with the key, and only on a
        // mismatch is the configuration replaced by a locale built from the key.
        String is_lang = conf.locale.getCountry().toLowerCase();
        if(!is_lang.contentEquals(lang_key)) {
            conf.locale = new Locale(lang_key);
            res.updateConfiguration(conf, dm);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            onActivityBack();
            return true;
        }
        // Back is handled above; other keys reach the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void onActivityBack() {
        // Only these four screens can ask before closing; every other screen finishes directly.
        if(this instanceof CustomerOrderActivity || this instanceof CustomerReturnActivity ||
            this instanceof ProductOutActivity || this instanceof MoneyInActivity)
        {
            if(!mClosing) {
                showClosingModal();
            }else
            {
                finish();
            }
        }else
        {
            finish();
        }
    }
    public void setHeaderTitle(final String docName) {
        setTitle(docName);
    }

    public DataManager GetDataManager() {
        return m_Dm;
    }

    //Current customer
    public HashMap<String, String> getCurCustomer() {
        // The map is rebuilt from the parameter on each call; when the id is empty the previously
        // built map is returned, or null if none was built yet.
        final String custId = GetDataManager().GetParamValue("curCust");
        if (!custId.isEmpty()) {
            final String custName = GetDataManager().getCustomerFullNameByID(custId);
            curCustomer = new HashMap<>();
            curCustomer.put("name", custName);
            curCustomer.put("id", custId);
        }
        return curCustomer;
    }

    protected void setCurCustomer(final String custId) {
        // Stored as a parameter, so getCurCustomer on any screen reads the same value.
        m_Dm.SetParamValue("curCust", custId);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    protected void setIsClosing(final boolean closing) {
        mClosing = closing;
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closed after the platform teardown, so nothing may call the data manager after this.
        GetDataManager().Close();
    }

    public void ShowHideKeyboard(final boolean show, final EditText et)
    {
        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // The EditText is used only when hiding, for its window token.
        if(show)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        else
            imm.hideSoftInputFromWindow(et.getApplicationWindowToken(), 0);
    }

    private void showClosingModal()
    {
        // The positive button finishes the activity; the negative button only dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.davtovo_activity))
                .setPositiveButton(getResources().getString(R.string.diax), (dialog, which) -> finish()).setNegativeButton(getResources().getString(R.string.ara), (dialog, which) -> dialog.dismiss()).create().show();
    }
}
