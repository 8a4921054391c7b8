/*
 * Shows a list of maintenance actions, whose entries depend on the operDelete and license_key
 * parameters, and routes each tap by comparing the tapped row's text with string resources.
 * Deleting operations first needs a password that the data manager's isLogged accepts, then a
 * dialog of checkable operations and a date, which are passed to OperationsDelete. A connection
 * check and an APK download run as AsyncTasks behind progress dialogs. The download is kept only
 * if its package name and signatures match the running app, and is then handed to the system
 * installer. The Date view and apk_name are shared by the dialogs, the download task, installApk
 * and onDestroy.
 */
package fina.app.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import utils.DialogsForAll;
import utils.Functions;

public class OperationsActivity extends FinaBaseActivity {
	/**
	 * Set only when onOperationsDelete builds its dialog, and getDate_Click writes the chosen date
	 * into it, so getDate_Click depends on that dialog having been built first.
	 */
	private TextView Date;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.operations);
		setHeaderTitle(getString(R.string.operaciebi));

		FillReportsList();
	}

	private void FillReportsList() {

		// Only the value "1" adds the delete entry; any other value leaves it out of the list.
		boolean operDelete = GetDataManager().GetParamValue("operDelete").contentEquals("1");
		ArrayList<String> names = new ArrayList<String>();
		ListView lv_main;

		lv_main = (ListView) findViewById(R.id.lvOperations);
		names.add(getString(R.string.programis_ganaxleba));
		if (operDelete)
			names.add(getString(R.string.operaciebis_cashla));
		names.add(getString(R.string.kavshiris_shamocmeba));
		// A literal rather than a resource, so the click listener must compare against the same
		// literal.
		names.add("AndroidId");
		names.add(getString(R.string.programis_shesaxeb));
		// The entry appears only while license_key is non-empty. Tapping it clears the key, so the
		// entry is gone the next time the list is built.
		if (!GetDataManager().GetParamValue("license_key").isEmpty())
			names.add(getString(R.string.licenziis_sheyvana));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item, R.id.id_list_item_text, names);
		lv_main.setAdapter(adapter);
		// The listener matches rows by their displayed text, not by position, because positions
		// shift when optional entries are left out.
		lv_main.setOnItemClickListener(onlistItemClick);
	}

	private void ShowLoginDialog() {

		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		View dialogLayout;
		LayoutInflater inflater;
		EditText password;

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogLayout = inflater.inflate(R.layout.login_dialog, (ViewGroup) findViewById(R.id.login_moadl_dialog), true);

		password = (EditText) dialogLayout.findViewById(R.id.editTxt_password);

		builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
		builder.setTitle(R.string.shesvla);
		builder.setView(dialogLayout);
		// A wrong password closes the dialog without any message; only an accepted one goes on to
		// the delete dialog.
		builder.setPositiveButton(R.string.shesvla, (dialog, which) -> {
			String s = password.getText().toString().trim();

			if (GetDataManager().isLogged(s)) {
				dialog.dismiss();
				ShowHideKeyboard(false, password);
				onOperationsDelete();
			} else {
				ShowHideKeyboard(false, password);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.daxurva, (dialog, which) -> {
			ShowHideKeyboard(false, password);
			dialog.cancel();
		});

		alertDialog = builder.create();
		alertDialog.show();
		// Called after show() so the keyboard opens for the password field of the visible dialog.
		ShowHideKeyboard(true, password);
	}

	private void onOperationsDelete() {

		LayoutInflater inflater;
		View dialogLayout;
		ListView lv_operaciebi;

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		dialogLayout = inflater.inflate(R.layout.oper_delete_dialog,
				this.<ViewGroup>findViewById(R.id.operDelLayout), true);
		lv_operaciebi = (ListView) dialogLayout.findViewById(R.id.lvOperationsList);
		Date = (TextView) dialogLayout.findViewById(R.id.txt_operDelDate);

		// These labels are in the current locale and are shown to the user; the labels sent to
		// OperationsDelete are looked up separately below.
		String[] ops = Functions.getOperations(this);
		ArrayAdapter<String> Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, ops);
		lv_operaciebi.setAdapter(Adapter);
		lv_operaciebi.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		Calendar cal = Calendar.getInstance();
		@SuppressLint("SimpleDateFormat") SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		// Defaults to today's date in yyyy-MM-dd form; getDate_Click can replace it before the
		// delete runs.
		Date.setText(sf.format(cal.getTime()));

		new AlertDialog.Builder(this, R.style.FinaAlertDialog).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.cashla)
				.setView(dialogLayout)
				.setPositiveButton(R.string.shesruleba, (dialog, which) -> {

					ArrayList<String> selectedItemText = new ArrayList<>();
					// OperationsDelete knows the operations by their Georgian labels (values/)
					String[] georgianOps = Functions.getOperations(Functions.getGeorgianContext(this));

					// Checked positions are mapped by index into georgianOps, so both
					// getOperations arrays must have the same length and order. For example, if
					// rows 0 and 2 are checked, georgianOps[0] and georgianOps[2] are sent.
					SparseBooleanArray checked = lv_operaciebi.getCheckedItemPositions();
					for (int i = 0; i < lv_operaciebi.getCount(); i++) {
						if (checked.get(i)) {
							selectedItemText.add(georgianOps[i]);
						}
					}

					// The date string is read back from the view, so it includes any change made
					// through getDate_Click.
					boolean result = GetDataManager().OperationsDelete(selectedItemText, Date.getText().toString());
					if (result)
						Toast.makeText(OperationsActivity.this,
								getResources().getString(R.string.cashlis_operacia_carmatebit_shesrulda),
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(OperationsActivity.this,
								getResources().getString(R.string.cashlis_operacia_ver_shesrulda),
								Toast.LENGTH_SHORT).show();

				})
				.setNegativeButton(R.string.daxurva, (dialog, which) -> dialog.dismiss())
				.create()
				.show();
	}

	AdapterView.OnItemClickListener onlistItemClick = (parent, itemView, position, id) -> {
		String selectedItem = ((TextView) itemView.findViewById(R.id.id_list_item_text)).getText().toString();

		if (selectedItem.contentEquals(getString(R.string.programis_ganaxleba))) {

			// The input box is built from the application context and used as the dialog's whole
			// content view.
			final EditText passwrd = new EditText(getApplicationContext());
			passwrd.requestFocus();

			new AlertDialog.Builder(OperationsActivity.this, R.style.FinaAlertDialog)
					.setTitle(R.string.shesvla)
					.setView(passwrd)
					.setPositiveButton(R.string.shesvla, (dialog, which) -> {
						// The text is trimmed and lowercased with Locale.ROOT, so case and
						// surrounding spaces don't matter. Only a match starts DownloadFina;
						// anything else just closes the dialog.
						String s = passwrd.getText().toString().trim().toLowerCase(Locale.ROOT);
						if (s.contentEquals("fina_password"))
							new DownloadFina().execute("http://vendor.example/downloads/app.apk");
						else {
							ShowHideKeyboard(false, passwrd);
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.daxurva, (dialog, which) -> {
						ShowHideKeyboard(false, passwrd);
						dialog.dismiss();
					})
					.create()
					.show();

			ShowHideKeyboard(true, passwrd);
		} else if (selectedItem.contentEquals(getResources().getString(R.string.operaciebis_cashla)))
			ShowLoginDialog();
		else if (selectedItem.contentEquals(getResources().getString(R.string.kavshiris_shamocmeba)))
			new GetConnect().execute();
		else if (selectedItem.contentEquals("AndroidId")) {
			// The device's ANDROID_ID is shown in a long toast; it is not stored anywhere.
			String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			Toast.makeText(getApplicationContext(), android_id, Toast.LENGTH_LONG).show();
		} else if (selectedItem.contentEquals(getResources().getString(R.string.programis_shesaxeb)))
			onAboutUs();
		else if (selectedItem.contentEquals(getResources().getString(R.string.licenziis_sheyvana))) {
			// Clears the stored key; the list only reflects this when it is rebuilt.
			GetDataManager().SetParamValue("license_key", "");
			Toast.makeText(getApplicationContext(), R.string.licenzia_dabrunebulia, Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * Opens the shared date dialog and targets the Date view, so the chosen value ends up where
	 * the delete dialog reads it.
	 */
	public void getDate_Click(View sender) {

		String Header = getString(R.string.tarigi);
		DialogsForAll dialogsForAll = new DialogsForAll(this, GetDataManager());
		dialogsForAll.ShowDateTimeDialog(Header, Date);
	}

	/**
	 * Checks reachability by opening an HTTPS connection to a fixed public address, allowing five
	 * seconds each to connect and to read.
	 */
	private class GetConnect extends AsyncTask<Void, Void, Boolean> {

		private final ProgressDialog Dialog = new ProgressDialog(OperationsActivity.this, R.style.FinaDialog);

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				URL url = new URL("https://www.amazon.com/");
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(5 * 1000);
				urlConnection.setReadTimeout(5 * 1000);

				HttpURLConnection connection = (HttpURLConnection) urlConnection;

				try {
					connection.connect();

					// Only HTTP 200 counts as connected. Redirects or other codes give false, and
					// so does any IOException caught below.
					return connection.getResponseCode() == 200;
				} finally {
					// Runs in finally, so the connection is released even when connect or
					// getResponseCode throws.
					connection.disconnect();
				}
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the wait dialog is visible for the
			// whole check.
			Dialog.setMessage(getString(R.string.gtxovt_daelodot));
			Dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean b) {
			Dialog.dismiss();
			if (b)
				Toast.makeText(OperationsActivity.this, R.string.kavshiris_aris, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(OperationsActivity.this, R.string.kavshiris_araris, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the about dialog and fills its legal_text view with HTML from getInfoText.
	 */
	private void onAboutUs() {
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		View dialogLayout;
		LayoutInflater inflater;
		TextView LegalTxt;

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogLayout = inflater.inflate(R.layout.about_dialog, (ViewGroup) findViewById(R.id.aboutDialog_table), true);

		builder = new AlertDialog.Builder(this, R.style.FinaAlertDialog);
		builder.setTitle(R.string.programis_shesaxeb);
		builder.setView(dialogLayout);
		builder.setPositiveButton(R.string.daxurva, (dialog, which) -> dialog.dismiss());

		LegalTxt = dialogLayout.findViewById(R.id.legal_text);
		LegalTxt.setText(Html.fromHtml(getInfoText()));

		alertDialog = builder.create();
		alertDialog.show();
	}

	private String getInfoText() {

		String versianame;
		String txt;
		Calendar cal;
		int year;
		PackageManager packageManager;
		PackageInfo packageInfo;

		txt = "<h2>";
		try {
			packageManager = getPackageManager();
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versianame = packageInfo.versionName;
			cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			txt = txt + getString(R.string.fina_title) + "</h2><b>" + getString(R.string.versia) + " " + versianame + "</b><br /><b>" + getString(R.string.licenzia) + " " + GetDataManager().GetParamValue("license_key") + "</b><br />Example Ltd. Copyright &copy; 2010-" + year + "<br />Tel: (+000 00) 000-00-00";
			return txt;

		} catch (Exception x) {
			return null;
		}

	}

	/**
	 * Downloads an APK from the URL passed to execute, reporting percent progress in a horizontal
	 * dialog that can't be dismissed by the user.
	 */
	private class DownloadFina extends AsyncTask<String, Integer, Boolean> {

		ProgressDialog dlg;

		/**
		 * The dialog is prepared here and shown in onPreExecute, so it exists before any progress
		 * update arrives.
		 */
		public DownloadFina() {
			this.dlg = new ProgressDialog(OperationsActivity.this, R.style.FinaDialog);
			this.dlg.setMessage(getResources().getString(R.string.programis_gadmicera));
			this.dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dlg.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			HttpURLConnection connection;
			InputStream inputStream;
			OutputStream apkOut;
			File apkFile;
			int fileSize;
			long total;

			try {
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();

				connection.setConnectTimeout(5000);
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				// Requesting identity encoding makes the content length match the bytes actually
				// read, so the percentage below stays in step.
				connection.setRequestProperty("Accept-Encoding", "identity");

				connection.connect();

				fileSize = connection.getContentLength();
				apkOut = null;
				inputStream = connection.getInputStream();
				// Stored in the outer field so that installApk and onDestroy build the same path.
				apk_name = "fina_" + Functions.getFileCount() + ".apk";
				apkFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA", apk_name);

				try {
					apkOut = new FileOutputStream(apkFile);
					byte[] buffer = new byte[1024];
					total = 0;
					int count;

					while ((count = inputStream.read(buffer)) > 0) {
						total += count;
						// Progress is the bytes read so far times 100 over the content length. For
						// example, with 2048 bytes in total, the first 1024-byte read reports 50.
						publishProgress((int) (total * 100 / fileSize));
						apkOut.write(buffer, 0, count);
					}

				} catch (Exception e) {
					// Copy errors are only logged; the signature check below still decides whether
					// the file is kept.
					e.printStackTrace();
				} finally {
					if (apkOut != null)
						apkOut.close();
					connection.disconnect();
					inputStream.close();
				}

				// A file that fails the package or signature check is deleted and reported as a
				// failed download.
				if (!hasSameSignature(apkFile)) {
					apkFile.delete();
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dlg.show();
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			dlg.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean b) {
			// The installer is only launched after a true result; false shows the failure toast.
			dlg.dismiss();
			if (!b) {
				Toast.makeText(OperationsActivity.this,
						getResources().getString(R.string.chamotirtva_ver_shesrulda),
						Toast.LENGTH_SHORT).show();
			}
			else {
				installApk();
			}
		}
	}

	/**
	 * Default name, replaced by DownloadFina; onDestroy uses whichever value is current.
	 */
	private String apk_name = "fina.apk";

	@SuppressWarnings("deprecation")
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0)
				return false;
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The authority is the package name plus ".fileprovider", so a FileProvider must be registered
	 * under exactly that authority for the lookup to succeed.
	 */
	private Uri getFileUri(Context context, File file) {
		return FileProvider.getUriForFile(context,
				context.getApplicationContext()
						.getPackageName() + ".fileprovider", file);
	}

	/**
	 * Launches the system package installer for the file DownloadFina wrote, rebuilding the path
	 * from the same folder and apk_name.
	 */
	private void installApk() {

		Intent intent;
		Uri apkUri;

		String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA/" + apk_name;

		// From Android N onward, file URIs can't be passed to other apps, so a FileProvider
		// content URI with a read grant is used. Older versions take a plain file URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			apkUri = getFileUri(OperationsActivity.this, new File(apkPath));
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri,"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Deletes the downloaded apk file
	 */
	@Override
	public void onDestroy() {
		// The path is rebuilt from apk_name, so when nothing was downloaded it points at the
		// default name.
		super.onDestroy();

		try {
			String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FINA/" + apk_name;
			File file = new File(apkPath);
			file.delete();
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

}
