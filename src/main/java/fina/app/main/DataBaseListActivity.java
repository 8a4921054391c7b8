/*
 * Lists the database entries kept by DataBases and lets the user add, rename or delete them. Each
 * entry is a map with "file", "name" and "version" keys, and the SimpleAdapter shows its "name".
 * Every change goes to DataBases first and is copied into the shared array only when DataBases
 * reports success. notifyDataSetChanged then redraws the list from that same array.
 */
package fina.app.main;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;

import dbgenerator.DataBases;

import java.util.ArrayList;
import java.util.HashMap;

public class DataBaseListActivity extends FinaBaseActivity {

    private DataBases dBases;
    private ArrayList<HashMap<String, String>> array;
    SimpleAdapter adapter;
    ListView lvDatabases;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_database_list_activity);
        lvDatabases = (ListView) findViewById(R.id.lvDatabases);
        setTitle(getResources().getString(R.string.bazebi));

        dBases = new DataBases(this);
        // Initialisation runs before the list is read, so getDataBases sees the databases it
        // prepares.
        dBases.onInitDataBase();
        array = dBases.getDataBases();
        fillList();
    }

    public void fillList() {

        // The adapter keeps a reference to array, so later edits to that list plus
        // notifyDataSetChanged are enough to update the screen.
        adapter = new SimpleAdapter(this, array, R.layout.list_item, new String[]{"name"}, new int[]{R.id.id_list_item_text});
        lvDatabases.setAdapter(adapter);

        // A tap opens a menu whose positions map to edit, delete and close. Position i is captured
        // for the chosen action.
        lvDatabases.setOnItemClickListener((adapterView, view, i, l) -> {
            new AlertDialog.Builder(DataBaseListActivity.this).setCancelable(true).setItems(R.array.databaseadd_menu, (dialog, which) -> {
                switch (which) {
                    case 0:
                        editDataBase(i);
                        break;
                    case 1:
                        // Delete is ignored while only one entry is left, so the list never
                        // becomes empty.
                        if (array.size() > 1)
                            delDataBase(i);
                        break;
                    case 2:
                        dialog.dismiss();
                        break;
                }
            }).create().show();
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.databaseadd, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_odatabase_add) {
            addDataBase();
            return true;
        } else {
            // Any other item reports it as not handled.
            return false;
        }
    }

    private void delDataBase(final int pos) {
        // The row is removed by its position only after DataBases confirms it deleted the file.
        if (dBases.onDeleteDatabase(array.get(pos).get("file"))) {
            array.remove(pos);
            adapter.notifyDataSetChanged();
        }
    }

    private void editDataBase(final int pos) {

        final EditText txt = new EditText(this);
        txt.setFocusable(true);
        txt.setText(array.get(pos).get("name"));
        txt.requestFocus();

        new AlertDialog.Builder(this).setTitle(R.string.bazis_damateba).setView(txt)
                .setPositiveButton(R.string.shenaxva, (dialog, which) -> {
                    // An empty name is ignored. The row keeps its old name when the update fails.
                    if (!txt.getText().toString().isEmpty())
                        if (dBases.onUpdateDataBaseName(array.get(pos).get("file"), txt.getText().toString())) {
                            array.get(pos).put("name",txt.getText().toString());
                            adapter.notifyDataSetChanged();
                        }
                }).setNegativeButton(R.string.daxurva, (dialog, which) -> dialog.dismiss()).create().show();
    }

    private void addDataBase() {

        final EditText txt = new EditText(this);
        txt.setFocusable(true);
        txt.requestFocus();

        new AlertDialog.Builder(this, R.style.FinaAlertDialog).setTitle(R.string.bazis_damateba)
                .setView(txt)
                .setPositiveButton(R.string.shenaxva, (dialog, which) -> {
                    if (!txt.getText().toString().isEmpty()) {
                        // An empty file name from DataBases means the add failed, and then no row
                        // is added.
                        String fileName = dBases.onAddDataBase(txt.getText().toString());
                        if (!fileName.isEmpty()) {
                            HashMap<String, String> dbItem = new HashMap<>();
                            dbItem.put("file", fileName);
                            dbItem.put("name", txt.getText().toString());
                            // A new entry starts at version "1".
                            dbItem.put("version", "1");
                            array.add(dbItem);
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(R.string.daxurva, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }
}
