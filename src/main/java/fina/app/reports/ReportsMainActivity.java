/*
 * Builds the list of reports and opens the one the user picks. FillReportsList puts the titles
 * together from string resources and binds them with an ArrayAdapter. Some titles are added only
 * when the schedule or supervisorReports parameter is "1", or when the company code matches one of
 * several fixed values. The click listener reads the tapped title back and goes through a chain of
 * text comparisons to choose the target activity. For some targets it adds an id or title extra
 * before starting it. The list is rebuilt on each onCreate, so the entries shown follow the
 * parameters current at that time.
 */
package fina.app.reports;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fina.app.main.FinaBaseActivity;
import fina.app.main.R;

import java.util.ArrayList;
import java.util.Objects;

public class ReportsMainActivity extends FinaBaseActivity {

    private ListView lvReports;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reports);
        setHeaderTitle(getResources().getString(R.string.reports));
        // The onlistItemClick field is set during construction, so it already exists when
        // FillReportsList attaches it.
        FillReportsList();
    }

    private void FillReportsList() {
        lvReports = findViewById(R.id.lvReports);
        // The order of these adds is the order on screen; the entries added outside any condition
        // are always shown.
        ArrayList<String> list = new ArrayList<>();
        list.add(getString(R.string.momcodeblebis_brunva));
        list.add(getString(R.string.gaxidvebi_jamuri));
        list.add(getString(R.string.mighebuli_tanxebi));
        list.add(getString(R.string.saqonlis_nashtebi_bortze));
        list.add(getString(R.string.saqonlis_nashtebi_sawyobshi));
        list.add(getString(R.string.zeddebulis_reestri));
        list.add(getString(R.string.tanxis_amogebis_reestri));
        list.add(getString(R.string.samushaos_shesrulebis_reestri));
        list.add(getString(R.string.myidvelis_agcerebi));
        // The tanxis_gegma entry is added only when the schedule parameter is exactly "1"; any
        // other value hides it.
        if (GetDataManager().GetParamValue("schedule").contentEquals("1")) {
            list.add(getString(R.string.tanxis_gegma));
        }
        // The three entries gated by supervisorReports appear together or not at all.
        if (GetDataManager().GetParamValue("supervisorReports").contentEquals("1")
        ) {
            list.add(getString(R.string.distributoris_nashtebi_misamartebit));
            list.add(getString(R.string.distributoris_nashtebi_bortze));
            list.add(getString(R.string.myidvelebis_detaluri_brunva));
        }
        list.add(getString(R.string.dabrunebis_shekvetebi));
        list.add(getString(R.string.shida_gadazidvebi));
        list.add(getString(R.string.tanamshromlis_realizaciebi));
        String companyCode = GetDataManager().getCompanyCode();
        // Five extra entries are shown only for either of two fixed company codes. Objects.equals
        // tolerates null, so a null company code just skips them.
        if (Objects.equals(companyCode, "402050819") || Objects.equals(companyCode, "404507173")) {
            list.add(getString(R.string.fuli_gzashi));
            list.add(getString(R.string.jixurisgan_migebuli_tanxebi));
            list.add(getString(R.string.salaros_shemosavlis_orderi));
            list.add(getString(R.string.salaros_wigni));
            list.add(getString(R.string.gayidvebi_myidvelebit));
        }
        // One more entry is limited to a single different company code.
        if (Objects.equals(companyCode, "401945222")){
            list.add(getString(R.string.samushaos_shesrulebis_statistika));
        }
        // Each row uses the list_item layout and writes its title into id_list_item_text.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ReportsMainActivity.this,
                R.layout.list_item,R.id.id_list_item_text,list);
        lvReports.setAdapter(adapter);
        lvReports.setOnItemClickListener(onlistItemClick);
    }

    AdapterView.OnItemClickListener onlistItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The report is chosen by its title text, not by position, because the conditional
            // entries shift positions from one setup to another. Each branch compares against the
            // same resource that was used to build the list.
            String itemText = lvReports.getItemAtPosition(position).toString();
            Intent intemtStartOrder;
            if (itemText.contentEquals(getString(R.string.momcodeblebis_brunva))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, CustomersDebtActivity.class);
            } else if (itemText.contentEquals(getString(R.string.gaxidvebi_jamuri)
            )) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, SalesSummaryActivity.class);
            } else if (itemText.contentEquals(getString(R.string.mighebuli_tanxebi
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, SummInActivity.class);

            } else if (itemText.contentEquals(getString(R.string.zeddebulis_reestri
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, ZeddebulisReestrArctivity.class);
            } else if (itemText.contentEquals(getString(R.string.tanxis_amogebis_reestri
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, TanxisAmogebisReestrActivity.class);
            } else if (itemText.contentEquals(getString(R.string.samushaos_shesrulebis_reestri
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, SamushaosReestrActivity.class);
            } else if (itemText.contentEquals(getString(R.string.saqonlis_nashtebi_bortze
            ))) {
                // This branch and the next open the same screen. The id extra decides which rests
                // getProductFinalRest loads: the user parameter here and storeID below. The title
                // is passed as a resource id.
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, ProductFinalRestActivity.class);
                intemtStartOrder.putExtra("id", GetDataManager().GetParamValue("user"));
                intemtStartOrder.putExtra("title", R.string.saqonlis_nashtebi_bortze);
            } else if (itemText.contentEquals(getString(R.string.saqonlis_nashtebi_sawyobshi
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, ProductFinalRestActivity.class);
                intemtStartOrder.putExtra("id", GetDataManager().GetParamValue("storeID"));
                intemtStartOrder.putExtra("title", R.string.saqonlis_nashtebi_sawyobshi);
            } else if (itemText.contentEquals(getString(R.string.myidvelis_agcerebi
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, CustomerInventoriesActivity.class);
            } else if (itemText.contentEquals(getString(R.string.tanxis_gegma
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, AmountScheduleActivity.class);
            } else if (itemText.contentEquals(getString(R.string.distributoris_nashtebi_bortze
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, SupervisorDistrRestActivity.class);
            } else if (itemText.contentEquals(getString(R.string.distributoris_nashtebi_misamartebit
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, SupervisorDistrRestByAddressActivity.class);
            } else if (itemText.contentEquals(getString(R.string.myidvelebis_detaluri_brunva
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, CustomersDetailDebtActivity.class);
            } else if (itemText.contentEquals(getString(R.string.dabrunebis_shekvetebi
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, OrderReturnsActivity.class);
                // OrderReturnsActivity reads this id in onCreate and loads return orders for the
                // current user parameter.
                intemtStartOrder.putExtra("id", GetDataManager().GetParamValue("user"));
            } else if (itemText.contentEquals(getString(R.string.tanamshromlis_realizaciebi
            ))) {
                // No extras are needed, because ReportStaffSalesDetaledActivity sets its own date
                // range.
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, ReportStaffSalesDetaledActivity.class);
            } else if (itemText.contentEquals(getString(R.string.shida_gadazidvebi
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, ApprovingProductMovesActivity.class);
            } else if (itemText.contentEquals(getString(R.string.fuli_gzashi
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, CashInRoadActivity.class);
                // The distributorID parameter is passed as id to this screen and to the next two
                // cash screens.
                intemtStartOrder.putExtra("id", GetDataManager().GetParamValue("distributorID"));
            } else if (itemText.contentEquals(getString(R.string.jixurisgan_migebuli_tanxebi
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, CashInActivity.class);
                intemtStartOrder.putExtra("id", GetDataManager().GetParamValue("distributorID"));
            } else if (itemText.contentEquals(getString(R.string.salaros_shemosavlis_orderi
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, CashIncomeInvoiceActivity.class);
                intemtStartOrder.putExtra("id", GetDataManager().GetParamValue("distributorID"));
            } else if (itemText.contentEquals(getString(R.string.salaros_wigni
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, CashBookActivity.class);
            } else if (itemText.contentEquals(getString(R.string.samushaos_shesrulebis_statistika
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, MasterSamushaosShesrulebisActivity.class);
            } else if (itemText.contentEquals(getString(R.string.gayidvebi_myidvelebit
            ))) {
                intemtStartOrder =
                        new Intent(ReportsMainActivity.this, LottoCustomerSalesActivity.class);
            } else {
                intemtStartOrder = new Intent();
            }
            // Each branch only picks the Intent, and the launch happens once here.
            startActivity(intemtStartOrder);
        }
    };
}
