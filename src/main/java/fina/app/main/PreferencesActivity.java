/*
 * Shows five settings entries, each a map holding its display text and the string resource id used
 * to tell it apart. A tap is dispatched on that id: the server dialog writes isDynamicIP,
 * serviceAddr and servUniqueCode, and the language dialog stores the chosen index in lang. The
 * distributor choice is fetched through SyncModule on a worker thread, then shown on the main
 * thread, and the selected id and name are saved. The databases and fallback entries open other
 * activities.
 */
package fina.app.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sync.SyncModule;

import utils.DialogsForAll;
import utils.Functions;

public class PreferencesActivity extends FinaBaseActivity{

	SimpleAdapter adapter;
	ArrayList<HashMap<String, Object>> items;
	ListView lvMain;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preferences);
		setHeaderTitle(getString(R.string.parametrebi));

		lvMain = findViewById(R.id.lvPreferences);
		items = new ArrayList<>();

		HashMap<String, Object> item;

		item = new HashMap<>();
		item.put("text", getResources().getString(R.string.serveris_misamarti));
		item.put("name", R.string.serveris_misamarti);

		HashMap<String, Object> item1 = new HashMap<>();
		item1.put("text", getResources().getString(R.string.ena));
		item1.put("name", R.string.ena);

		HashMap<String, Object> item2 = new HashMap<>();
		item2.put("text", getResources().getString(R.string.bazebi));
		item2.put("name", R.string.bazebi);

		HashMap<String, Object> item3 = new HashMap<>();
		item3.put("text", getResources().getString(R.string.distributoris_ID));
		item3.put("name", R.string.distributoris_ID);

		HashMap<String, Object> item4 = new HashMap<>();
		item4.put("text", getResources().getString(R.string.privilegiebi));
		item4.put("name", R.string.privilegiebi);

		// The order of these calls, not the order of declaration, sets the display order: server,
		// distributor, privileges, language, databases.
		items.add(item);
		items.add(item3);
		items.add(item4);
		items.add(item1);
		items.add(item2);

		adapter = new SimpleAdapter(this, items, R.layout.list_item,
				new String[]{"text"}, new int[] { R.id.id_list_item_text });

		lvMain.setAdapter(adapter);

		lvMain.setOnItemClickListener((parent, itemClicked, position, id) -> {

			HashMap<String, Object> hm = items.get(position);
			// Dispatching on the stored resource id keeps clicks correct even if the list order
			// changes. Any id not matched below, such as privilegiebi, falls through to
			// SettingsActivity.
			int value = (int) Objects.requireNonNull(hm.get("name"));

			if (value == R.string.serveris_misamarti) {
				getServer(position);
			}
			else if (value == R.string.ena) {
				onChangeLanguage();
			}
			else if (value == R.string.bazebi) {
				startActivity(new Intent(this, DataBaseListActivity.class));
			}
			else if (value == R.string.distributoris_ID) {
				getDistributors();
			}
			else {
				startActivity(new Intent(this, SettingsActivity.class));
			}
		});
	}

	//Change Language Settings
	private void onChangeLanguage() {

		new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(R.string.ena)
				.setSingleChoiceItems(R.array.languages, Integer.parseInt(GetDataManager().GetParamValue("lang")), (dialog, which) -> {
					GetDataManager().SetParamValue("lang", String.valueOf(which));
					dialog.dismiss();
				})
				.create()
				.show();
	}

	private void getServer(int position) {

		LayoutInflater inflater;
		View dialogLayout;
		CheckBox chksrvip;
		EditText txtSettServerName;
		EditText txtservCode;

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogLayout = inflater.inflate(R.layout.settings_server, this.<ViewGroup>findViewById(R.id.linearLayoutSettingsServer), true);
		chksrvip = dialogLayout.findViewById(R.id.checkIsStaticIp);
		txtSettServerName = dialogLayout.findViewById(R.id.txtSettServerName);
		txtservCode = dialogLayout.findViewById(R.id.txtSettServerUnique);

		// Checking the box locks the address field to a fixed host and port and enables the
		// unique-code field. Unchecking clears the address and makes it editable again.
		chksrvip.setOnCheckedChangeListener((buttonView, isChecked) -> {

			txtSettServerName.setEnabled(!isChecked);
			txtservCode.setEnabled(isChecked);

			if (isChecked)
				txtSettServerName.setText("app-server.example:8089");
			else
				txtSettServerName.setText("");

		});

		new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle((String) items.get(position).get("text"))
				.setView(dialogLayout)
				.setPositiveButton(getResources().getString(R.string.shenaxva), (dialog, which) -> {
					// Nothing is saved unless the positive button is pressed; closing the dialog
					// keeps the stored values.
					GetDataManager().SetParamValue("isDynamicIP", chksrvip.isChecked() ? "1" : "0");
					GetDataManager().SetParamValue("serviceAddr", txtSettServerName.getText().toString());
					GetDataManager().SetParamValue("servUniqueCode", txtservCode.getText().toString());
				})
				.setNegativeButton(getResources().getString(R.string.daxurva), (dialog, which) -> dialog.dismiss())
				.create()
				.show();

		// Calling setChecked(true) runs the listener above, so in this case the field shows the
		// fixed address, not the stored serviceAddr.
		if (GetDataManager().GetParamValue("isDynamicIP").contentEquals("1")) {
			chksrvip.setChecked(true);
			txtSettServerName.setEnabled(false);
		}
		else
			txtSettServerName.setText(GetDataManager().GetParamValue("serviceAddr"));

		txtservCode.setText(GetDataManager().GetParamValue("servUniqueCode"));

	}

	/**
	 * Fetches the distributor list on a single-thread executor, because the network call can't run
	 * on the UI thread. The result is posted back through a main-looper Handler to build the
	 * dialog.
	 */
	private void getDistributors() {
		Handler handler = new Handler(Looper.getMainLooper());
		ExecutorService executor = Executors.newSingleThreadExecutor();

		AlertDialog dialog = DialogsForAll.getProgressDialog(this, true);
		dialog.show();

		executor.execute(() -> {

			SyncModule module = new SyncModule(GetDataManager(), getApplicationContext());
			ArrayList<HashMap<String, String>> dist_list = module.GetDistributors();

			handler.post(() -> {

				dialog.dismiss();

				// A null list just closes the progress dialog, with no message.
				if (dist_list != null) {

					// The saved distributorID decides which row starts selected.
					int selectedPosition = Functions.getArrayListPosition(dist_list, GetDataManager().GetParamValue("distributorID"));

					new AlertDialog.Builder(this, R.style.FinaAlertDialog).setSingleChoiceItems(Functions.SettingsArrayToCharSequence(dist_list), selectedPosition, (dialog1, which) -> {
								String keyVal = dist_list.get(which).get("id");
								GetDataManager().SetParamValue("distributorID", keyVal);
								GetDataManager().SetParamValue("DistrName", dist_list.get(which).get("name"));
								dialog1.dismiss();
							})
							.setCancelable(true).create().show();
				}
			});
		});
		// shutdown() still lets the queued fetch finish and then lets the worker thread end.
		executor.shutdown();
	}
}
