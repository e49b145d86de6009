package rentator.noblegesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsTabsContextHelpAndRegisters() {
		MainActivity activity = start();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		assertEquals("Context", bar.getTabAt(0).getText());
		assertEquals("Live", bar.getTabAt(1).getText());
		assertEquals("My", bar.getTabAt(2).getText());
		assertEquals("About", bar.getTabAt(3).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertTrue(MainActivity.pDialogHelp != null);
		assertNotEquals("NEWUSER", PreferenceManager.getDefaultSharedPreferences(activity).getString("localUserId", "NEWUSER"));
		assertNotEquals("0", CommonUtilities.GCMRegistrationID);
	}
}
