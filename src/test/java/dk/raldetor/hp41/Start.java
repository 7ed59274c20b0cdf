package dk.raldetor.hp41;

import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The README's start command: launches the calculator screen under Robolectric, taps the keys
 * named in the system property keys by their view names (for example "equal n quest u" for
 * 2 ENTER 3 +) and prints the display and the annunciators after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		hp41 screen = Robolectric.setupActivity(hp41.class);
		print(screen, "start");
		for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
			if (!key.isEmpty()) {
				screen.findViewById(R.id.class.getField(key).getInt(null)).performClick();
				print(screen, key);
			}
		}
	}

	private static void print(hp41 screen, String key) {
		StringBuilder line = new StringBuilder(String.format("%-6s %-16s", key, text(screen, R.id.disp)));
		for (int id : new int[] { R.id.userdisp, R.id.shiftdisp, R.id.prgdisp, R.id.alfadisp, R.id.anglemode }) {
			line.append(' ').append(text(screen, id));
		}
		System.out.println(line.toString().trim());
	}

	private static String text(hp41 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
