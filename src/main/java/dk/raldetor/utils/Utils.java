package dk.raldetor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

/**
 * Small helpers shared by the screens: logging, message dialogs, toasts and the storage check.
 */
public class Utils {

	/**
	 * Writes the message to Logcat only when logging (the Logging preference) is on.
	 */
	public static void logD(String message, boolean logging) {
		if (logging) {
			Log.d("hp41", "" + message);
		}
	}

	public static void showMessage(String title, String message, Context cont) {
		new AlertDialog.Builder(cont).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showException(String message, Context cont) {
		showMessage("Error", message, cont);
	}

	public static void toastMsg(Context cont, String message) {
		Toast.makeText(cont, message, Toast.LENGTH_SHORT).show();
	}

	public static boolean isSDAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
