/*
 * Drives login and the PIN lock through the real activities. Each outcome is checked by the top
 * activity, the activity stack from screens, the shared preference first_time and the device token
 * the stub server holds for demo. A PIN is entered twice to set it and once to unlock. A 31-second
 * wait in the background is what the lock tests rely on to make the app ask for the PIN again.
 */
package ru.rennezo.beat24.security;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.MainMenuActivity;
import ru.rennezo.beat24.SplashActivity;
import ru.rennezo.beat24.core.CoreApplication;
import ru.rennezo.beat24.firstenter.LoginActivity;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class LoginPinTest {

    @Test
    public void aWrongPasswordIsShownAndTheRightOneLeadsThroughThePinToTheMainMenu() {
        AppHost host = new AppHost().launch(SplashActivity.class);
        host.click("buttonLogin");
        host.type("editTextLogin", "demo");
        host.type("editTextPassword", "wrong");
        host.click("buttonEnter");
        // texts() is the failure message, so a failure shows what the screen held.
        assertTrue(host.texts().toString(), host.texts().contains("Неверный логин или пароль"));

        host.type("editTextPassword", "demo123");
        host.click("buttonEnter");
        // The new PIN is entered twice, the second time to confirm it.
        host.enterPin("1234");
        host.enterPin("1234");
        assertEquals(MainMenuActivity.class, host.top().getClass());
        assertEquals("Иван Петров", ((TextView) host.find("menu_profile_name")).getText().toString().replace('\n', ' '));
        // A completed first login leaves val = 1 in first_time; the default 0 would mean it was
        // never written.
        assertEquals("1", prefs("first_time").getString("val", "0"));
    }

    @Test
    public void aLaterRunOpensTheMainMenuBehindThePinAndThePinUnlocksIt() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        host.closeAll();
        // a new process: no key in memory, locked
        MainApplication.key = "";
        CoreApplication.lock(RuntimeEnvironment.getApplication());

        host.launch(SplashActivity.class);
        // The launch leaves the main menu under the PIN screen, so unlocking returns to it.
        assertEquals(Arrays.<Class<?>>asList(MainMenuActivity.class, PinCodeActivity.class), host.screens());
        host.enterPin("1234");
        assertEquals(MainMenuActivity.class, host.top().getClass());
        assertFalse(CoreApplication.isLocked(host.top()));
        assertEquals("Иван Петров", ((TextView) host.find("menu_profile_name")).getText().toString().replace('\n', ' '));
    }

    @Test
    public void theAppLocksAfterThirtySecondsInTheBackground() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        host.home();
        // Spends 31 seconds in the background, just past the lock delay that the test name gives.
        host.waitFor(31);
        host.open();
        assertEquals(PinCodeActivity.class, host.top().getClass());
        host.enterPin("1234");
        assertEquals(MainMenuActivity.class, host.top().getClass());
    }

    @Test
    public void afterAPinChangeTheOldPinIsRefused() {
        AppHost host = new AppHost().logIn("demo", "demo123", "5581");
        host.home();
        host.waitFor(31);
        host.open();
        // Forgetting the PIN asks for confirmation, then the password, then a new PIN, 8014,
        // entered twice.
        host.click("buttonForgotPincode");
        host.dialog(DialogInterface.BUTTON_POSITIVE);
        host.type("editTextPassword", "demo123");
        host.click("buttonEnter");
        host.enterPin("8014");
        host.enterPin("8014");
        host.home();
        host.waitFor(31);
        host.open();
        // The old PIN 5581 is refused and the PIN screen stays.
        host.enterPin("5581");
        assertEquals(PinCodeActivity.class, host.top().getClass());
        host.enterPin("8014");
        assertEquals(MainMenuActivity.class, host.top().getClass());
    }

    @Test
    public void threeWrongPinsClearTheDataAndOpenTheLogin() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        host.home();
        host.waitFor(31);
        host.open();
        host.enterPin("0000");
        host.enterPin("0000");
        // After two wrong PINs the PIN screen is still shown.
        assertEquals(PinCodeActivity.class, host.top().getClass());
        host.enterPin("0000");
        assertEquals(LoginActivity.class, host.top().getClass());
        // The third wrong PIN clears the stack down to the login alone and removes first_time's
        // val.
        assertEquals(Arrays.<Class<?>>asList(LoginActivity.class), host.screens());
        assertFalse(prefs("first_time").contains("val"));
    }

    @Test
    public void wrongPinsStillCountAfterTheScreenIsRotated() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        host.home();
        host.waitFor(31);
        host.open();
        host.enterPin("0000");
        host.enterPin("0000");
        // Rotating between the second and third wrong PIN must not reset the count, so the third
        // PIN still leads to the login.
        host.recreate();
        host.enterPin("0000");
        assertEquals(LoginActivity.class, host.top().getClass());
    }

    @Test
    public void thePinScreenWithNoLoginStoredOpensTheLoginOnce() {
        AppHost host = new AppHost().launch(PinCodeActivity.class);
        // With no login stored, the PIN screen hands over to the login, and the stack holds
        // exactly one LoginActivity.
        assertEquals(Arrays.<Class<?>>asList(LoginActivity.class), host.screens());
    }

    @Test
    public void logOutEndsTheSessionOnTheServerAndWipesTheData() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        // Login registered a device token on the server, and logging out must remove it.
        assertTrue(StubServer.deviceToken("demo") != null);
        host.click("menu_exit");
        // The exit dialog's negative button is the one that logs out here.
        host.dialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.<Class<?>>asList(LoginActivity.class), host.screens());
        assertFalse(prefs("first_time").contains("val"));
        assertNull(StubServer.deviceToken("demo"));
    }

    private static android.content.SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }
}
