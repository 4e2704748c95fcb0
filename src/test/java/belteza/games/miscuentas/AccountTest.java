/*
 * Drives registration and sign-in through the launcher's tabs against the local API server that
 * AppTest starts. Each step clicks a button and reads the toast that follows, so every expectation
 * is a toast text. The server keeps its user list for the whole run, so names are built from a
 * shared counter and never collide. Some checks stop the server or hold requests to show that a
 * failed or late answer reaches the screen without an exception.
 */
package belteza.games.miscuentas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import apistub.ApiServer;
import belteza.games.miscuentas.fragments.f_gastos;
import belteza.games.miscuentas.fragments.f_ingresos;
import belteza.games.miscuentas.fragments.f_register;
import belteza.games.miscuentas.fragments.f_reportes;

public class AccountTest extends AppTest {

    // The API stand-in keeps its users while the tests run: each test registers users of its own
    private static final AtomicInteger users = new AtomicInteger();

    private static void fill(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    /** The register tab of the launcher, filled in. */
    private static View registerForm(Activity launcher, String user, String mail) {
        // Moves the latest launcher's pager to the register tab before its fragment is looked up.
        // The mail argument is written into et_reg_pwd.
        LoginActivity.changeFragment(1);
        View form = page(launcher, f_register.class).getView();
        fill(form, R.id.et_reg_user, user);
        fill(form, R.id.et_reg_pwd, mail);
        return form;
    }

    @Test
    public void registerNeedsBothFieldsAndThePrivacyBoxThenMakesTheUserOnce() throws Exception {
        Activity launcher = launch();
        String user = "ana" + users.incrementAndGet();
        View form = registerForm(launcher, "", user + "@example.com");
        View button = form.findViewById(R.id.b_register);
        CheckBox politica = form.findViewById(R.id.checkbox_politica);
        // The privacy box starts checked, so this first click, with the user field empty, must
        // fail on the field check and not on the box.
        assertTrue(politica.isChecked());
        assertEquals("Rellena todos los campos", toastAfterClick(button));

        fill(form, R.id.et_reg_user, user);
        // With both fields now filled, unchecking the box isolates the privacy message.
        politica.setChecked(false);
        assertEquals("Acepta la politica de privacidad", toastAfterClick(button));

        politica.setChecked(true);
        String registered = toastAfterClick(button);
        // The toast carries the user name followed by a CRLF and then an 8-character password. The
        // (?s) flag lets .* cross that line break.
        assertTrue(registered, registered.contains("Tu usuario es:" + user + "\r\n"));
        assertTrue(registered, registered.matches("(?s).*Tu contraseña es:\\w{8}"));
        // A successful registration sends the pager back to the login tab at position 0.
        assertEquals(0, LoginActivity.mViewPager.getCurrentItem());

        // Clicking again with the same name and mail hits the server's duplicate check.
        assertEquals("El usuario o el email ya existe", toastAfterClick(button));

        // The request is held on AsyncTask's serial executor and the screen is destroyed before it
        // is released, so the answer lands on a finished fragment. The test passes if that raises
        // nothing.
        CountDownLatch held = holdRequests();
        button.performClick();
        leaveAndAnswer(held);
    }

    /** Registers a new user on the launcher, then signs in on the tab given: wrong, remembered, not remembered. */
    private static void signIn(int tab, Class<? extends Fragment> screen) throws Exception {
        Activity launcher = launch();
        String user = "luis" + users.incrementAndGet(), mail = user + "@example.com";
        View register = registerForm(launcher, user, mail);
        // The generated password is read back out of the registration toast; (\w+) stops at the
        // first character that is not a word character.
        Matcher made = Pattern.compile("Tu contraseña es:(\\w+)").matcher(toastAfterClick(register.findViewById(R.id.b_register)));
        assertTrue(made.find());
        String password = made.group(1);

        LoginActivity.changeFragment(tab);
        View form = page(launcher, screen).getView();
        // On this first screen "remember" starts checked, so the successful sign-in below stores
        // the mail and password for the next screen.
        assertTrue(((CheckBox) form.findViewById(R.id.checkbox_recordar)).isChecked());
        fill(form, R.id.et_email, mail);
        // Appending an x gives a wrong password for a mail the server knows.
        fill(form, R.id.et_password, password + "x");
        assertEquals("Email o contraseña incorrectos", toastAfterClick(form.findViewById(R.id.b_signin)));
        fill(form, R.id.et_password, password);
        assertTrue(toastAfterClick(form.findViewById(R.id.b_signin)).matches("yeah!\\d+"));

        // A new screen fills the remembered user and password in; signing in there with "remember" off clears them
        Activity again = launch();
        LoginActivity.changeFragment(tab);
        form = page(again, screen).getView();
        assertEquals(mail, ((TextView) form.findViewById(R.id.et_email)).getText().toString());
        assertEquals(password, ((TextView) form.findViewById(R.id.et_password)).getText().toString());
        ((CheckBox) form.findViewById(R.id.checkbox_recordar)).setChecked(false);
        assertTrue(toastAfterClick(form.findViewById(R.id.b_signin)).matches("yeah!\\d+"));

        Activity third = launch();
        LoginActivity.changeFragment(tab);
        form = page(third, screen).getView();
        // The box state is remembered as well: after a sign-in with it unticked, it comes back
        // unticked.
        assertFalse(((CheckBox) form.findViewById(R.id.checkbox_recordar)).isChecked());
        assertEquals("", ((TextView) form.findViewById(R.id.et_email)).getText().toString());
        assertEquals("", ((TextView) form.findViewById(R.id.et_password)).getText().toString());

        // Without the server: no connection; the screen left before the answer takes it quietly
        View button = form.findViewById(R.id.b_signin);
        // Stopped with no delay, so the click's request cannot connect. The finally block puts a
        // fresh server into AppTest.api so that later tests can still reach it.
        api.stop(0);
        try {
            assertEquals("Error. Sin Conexion.", toastAfterClick(button));
            // This repeats the held-request case with the server still down, so the late answer
            // that reaches the destroyed screen is a connection failure.
            CountDownLatch held = holdRequests();
            button.performClick();
            leaveAndAnswer(held);
        } finally {
            api = ApiServer.start();
        }
    }

    @Test
    public void signInOnIngresos() throws Exception {
        signIn(2, f_ingresos.class);
    }

    @Test
    public void signInOnGastos() throws Exception {
        signIn(3, f_gastos.class);
    }

    @Test
    public void signInOnReportes() throws Exception {
        signIn(4, f_reportes.class);
    }
}
