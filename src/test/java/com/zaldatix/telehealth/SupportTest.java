/*
 * Checks the screens reached from the options menu (support and version information) and from the
 * login screen (the accessibility page and the forgot-password page), each closed with its own
 * button. Dial and web links do not open app screens, so systemIntent clicks the view and reads
 * the intent Robolectric recorded, and the test checks its action and data.
 */
package com.zaldatix.telehealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Support info and version info from the options menu; the accessibility link; the support number dial. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	/** The intent the app last handed to the system (dialer, browser). */
	private static Intent systemIntent(Activity screen, int tappedId) {
		// Takes the next intent off the shadow application's record of started activities; the
		// result matches this click only if no earlier started intent is still unread.
		screen.findViewById(tappedId).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Mary's login screen, after her registration. */
	private static Activity login() throws Exception {
		// The server runs before registration, which goes through it.
		Host.server();
		return Host.register("Mary", "Walker", "TX", 1956, 3, 14, "marywalker", "mary1956");
	}

	@Test
	public void supportFromTheMenuShowsTheContractPictureAndReadsTheNumberDigitByDigit() throws Exception {
		Activity support = MyDataSteps.menu(MyDataSteps.home(), R.id.menu_Support);
		assertEquals(supportinfo.class, support.getClass());
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) support.findViewById(R.id.supportImage)).getDrawable();
		assertNotNull(picture);
		// The support picture must be a bitmap 320 pixels wide.
		assertEquals(320, picture.getBitmap().getWidth());
		// The contract phone 1-800-555-0100, read one character at a time.
		assertTrue(support.findViewById(R.id.texthelp).getContentDescription().toString().endsWith("1   8 0 0   5 5 5   0 1 0 0 "));
		support.findViewById(R.id.supportclose).performClick();
		// The close button finishes the screen instead of opening another.
		assertTrue(support.isFinishing());
	}

	@Test
	public void optionsFromTheMenuShowsTheVersion() throws Exception {
		Activity version = MyDataSteps.menu(MyDataSteps.home(), R.id.menu_options);
		assertEquals(versionInfo.class, version.getClass());
		// The version text is read from the app's resources, so the check follows
		// R.string.version.
		assertTrue(Host.texts(version).containsAll(java.util.List.of("Version Information", "Version",
				version.getString(R.string.version))));
		version.findViewById(R.id.versionclose).performClick();
		assertTrue(version.isFinishing());
	}

	@Test
	public void theAccessibilityPageDialsItsNumberAndOpensTheStatement() throws Exception {
		Activity page = Host.tap(login(), R.id.btn_accessibility, 2);
		assertEquals(AccessibilityLinkActivity.class, page.getClass());
		Menu menu = MyDataSteps.optionsMenu(page);
		// The accessibility page hides all four of these menu items.
		for (int item : new int[] { R.id.menu_Home, R.id.menu_Start, R.id.menu_options, R.id.menu_Support }) {
			assertFalse(menu.findItem(item).isVisible());
		}
		Intent dial = systemIntent(page, R.id.txt_accessibilityNumber);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI holds the support number as digits only, without its dashes.
		assertEquals("tel:18005550100", dial.getDataString());
		Intent link = systemIntent(page, R.id.txt_accessibilitylink);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.provider.example/accessibility1.html?s=TeleHealthTablet", link.getDataString());
		page.findViewById(R.id.btn_accessibilityBack).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void theForgotPasswordPageDialsTheSupportNumber() throws Exception {
		// The forgot-password link opens RequestPasswordActivity, whose description text dials the
		// same number as the accessibility page.
		Activity page = Host.tap(login(), R.id.txt_forgotpword, 2);
		assertEquals(RequestPasswordActivity.class, page.getClass());
		Intent dial = systemIntent(page, R.id.lost_password_desc2);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:18005550100", dial.getDataString());
	}
}
