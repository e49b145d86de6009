package rentator.noblegesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsTabsContextHelpAndRegisters() {
		MainActivity activity = start();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		assertEquals("Context", bar.getTabAt(0).getText());
		assertEquals("Live", bar.getTabAt(1).getText());
		assertTrue(bar.getTabAt(1).getIcon() != null);
		assertEquals("My", bar.getTabAt(2).getText());
		assertEquals("About", bar.getTabAt(3).getText());
		assertEquals(0, bar.getSelectedNavigationIndex());
		assertTrue(MainActivity.pDialogHelp != null);
		assertNotEquals("NEWUSER", PreferenceManager.getDefaultSharedPreferences(activity).getString("localUserId", "NEWUSER"));
		assertEquals(GCMRegistrar.getRegistrationId(activity), CommonUtilities.GCMRegistrationID);
		assertNotEquals("", CommonUtilities.GCMRegistrationID);
	}

	@Test
	public void recreatedActivityLetsGoOfTheOldTabs() {
		ActivityController<MainActivity> controller = startController();
		controller.get().setActiveTab("Live");
		controller.get().setActiveTab("My");
		idle();
		TabContentFragment live = controller.get().tabContentFragment;
		controller.recreate();
		idle();
		assertNull(live.getActivity());
		assertEquals(4, controller.get().getSupportActionBar().getTabCount());
	}

	@Test
	public void helpDialogPagesPickShareAndGetStarted() {
		MainActivity activity = start();
		View help = MainActivity.pDialogHelp.getView();
		ViewFlipper pages = (ViewFlipper) help.findViewById(R.id.viewFlipper1);
		help.findViewById(R.id.nextButton).performClick();
		assertEquals(1, pages.getDisplayedChild());
		help.findViewById(R.id.prevButton).performClick();
		assertEquals(0, pages.getDisplayedChild());

		help.findViewById(R.id.buttonShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("I am contexted at"));

		help.findViewById(R.id.buttonPickNewContext).performClick();
		idle();
		assertTrue(dialog(activity) instanceof DialogMapsContext);

		help.findViewById(R.id.buttonGetStarted).performClick();
		idle();
		assertNull(MainActivity.pDialogHelp);
	}

	@Test
	public void aboutTabShowsItsPage() {
		MainActivity activity = start();
		activity.setActiveTab("About");
		idle();
		ArrayList<View> found = new ArrayList<View>();
		activity.tabSettings.getView().findViewsWithText(found, "broadcast questions", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		assertTrue(found.get(0).isShown());
	}
}
