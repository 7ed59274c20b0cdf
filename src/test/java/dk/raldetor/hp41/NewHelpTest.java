/*
 * Opens the function list screen and checks its row count and the four text views of chosen rows,
 * then toggles the impfunc and missfunc buttons. The counts show that impfunc alone leaves 8 rows,
 * both filters on leave none and missfunc alone leaves 115, which together make up the 123 rows of
 * the full list.
 */
package dk.raldetor.hp41;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The function list and its two filters.
 */
@RunWith(RobolectricTestRunner.class)
public class NewHelpTest {

	private static String row(ListView list, int position) {
		// A new row view is built through the adapter, so the row can be read whether or not the
		// list has laid it out; texts are joined with "|", so an empty field shows as "||".
		View row = list.getAdapter().getView(position, null, list);
		String res = "";
		for (int id : new int[] { R.id.DATETIME, R.id.VAL, R.id.TYPE, R.id.TIME }) {
			res += ((TextView) row.findViewById(id)).getText() + "|";
		}
		return res;
	}

	@Test
	public void listsEveryFunctionAndFiltersThem() {
		NewHelp screen = Robolectric.setupActivity(NewHelp.class);
		ListView list = (ListView) screen.findViewById(R.id.LVList);
		assertEquals(123, list.getCount());
		assertEquals("%||y|Percentages|", row(list, 0));
		assertEquals("ADV||n|Paper advance|", row(list, 10));
		assertEquals("ARCL|I|y|ALPHA recall|", row(list, 15));
		screen.findViewById(R.id.impfunc).performClick();
		assertEquals(8, list.getCount());
		screen.findViewById(R.id.missfunc).performClick();
		assertEquals(0, list.getCount());
		screen.findViewById(R.id.impfunc).performClick();
		assertEquals(115, list.getCount());
	}
}
