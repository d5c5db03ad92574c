/*
 * Drives the sign-in, sign-up and password-reset screens under Robolectric, typing into their
 * fields and calling their click handlers directly with a null view. Each test starts at the
 * launch screen through startApp, which routes to the login screen; openForm goes on from there to
 * the create-account screen. Checks read the latest toast, the next started activity, or the
 * screen Host starts next. waitForToast is used where the answer comes back later, and plain
 * assertions where the check answers at once.
 */
package com.ellalio.monicasims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;

/** Jobs 2, 3 and 4: sign in, create an account, forgotten password. */
public class AccountTest extends AppTest {

    /** Job 2: an empty field and a wrong password are refused; the right one opens the feed. */
    @Test
    public void signIn() {
        ActivityLogin login = (ActivityLogin) startApp();
        type(login, R.id.wrapper_username, "fan");
        // Only the username is filled, so the empty-field check answers straight away and no
        // screen is started.
        login.signIn(null);
        assertEquals(login.getString(R.string.fields_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.wrapper_password, "wrong");
        login.signIn(null);
        // Waited for rather than read at once, since this answer arrives after the call returns.
        waitForToast(login, R.string.fields_invalid);

        type(login, R.id.wrapper_password, "fan-password");
        login.signIn(null);
        // The right password leads on to the dashboard as the next screen.
        assertTrue(Host.startNext() instanceof ActivityDashboard);
    }

    /** Job 3: a new account is registered, then signed in. */
    @Test
    public void createAccount() {
        ActivityCreateAccount form = openForm();
        // The arguments go in form order: first name, last name, email, username, password,
        // retype.
        fill(form, "Nina", "New", "nina@example.com", "nina", "secret1", "secret1");
        form.signUp(null);
        ActivityDashboard dashboard = (ActivityDashboard) Host.startNext();
        TextView name = dashboard.findViewById(R.id.txt_username);
        // The dashboard shows the first and last names from the form, joined by a space.
        assertEquals("Nina New", name.getText().toString());
    }

    /** The form's checks, in their order, before anything is sent. */
    @Test
    public void formChecksInOrder() {
        ActivityCreateAccount form = openForm();
        // Every field fails some check, so each signUp shows only the first failure. Fixing one
        // field at a time walks the order: empty field, email, password length, then matching
        // passwords.
        fill(form, "Nina", "New", "not-an-email", "", "123", "456");
        form.signUp(null);
        // The empty username wins even though the email is also bad.
        assertEquals(form.getString(R.string.fields_empty), ShadowToast.getTextOfLatestToast());

        type(form, R.id.wrapper_username, "nina");
        form.signUp(null);
        assertEquals(form.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());

        type(form, R.id.wrapper_email, "nina@example.com");
        form.signUp(null);
        // "123" is refused for length, and the message is filled with the minimum of 6.
        assertEquals(String.format(form.getString(R.string.password_short), "6"), ShadowToast.getTextOfLatestToast());

        type(form, R.id.wrapper_psw, "secret1");
        form.signUp(null);
        // With "secret1" against the retype "456", only the mismatch is left.
        assertEquals(form.getString(R.string.passwords_different), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts starts another screen.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /** The server's errors map to their messages. */
    @Test
    public void serverErrors() {
        ActivityCreateAccount form = openForm();
        // "fan" is the account the sign-in test uses, so this username is already taken.
        fill(form, "Nina", "New", "nina@example.com", "fan", "secret1", "secret1");
        form.signUp(null);
        waitForToast(form, R.string.username_exists);

        type(form, R.id.wrapper_username, "nina");
        // A free username with an email already in use gives the email message instead.
        type(form, R.id.wrapper_email, "fan@example.com");
        form.signUp(null);
        waitForToast(form, R.string.email_exists);

        type(form, R.id.wrapper_username, "bad name!");
        type(form, R.id.wrapper_email, "nina@example.com");
        form.signUp(null);
        // With the email valid again, only the username's own form is left to be refused.
        waitForToast(form, R.string.username_invalid);
    }

    /** Job 4: the login screen's link opens the password reset page; the terms link opens the terms. */
    @Test
    public void resetPageAndTerms() {
        ActivityLogin login = (ActivityLogin) startApp();
        login.forgotPassword(null);
        Intent reset = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        // The reset link opens a view intent on the web page rather than a screen of the app.
        assertTrue(reset.getDataString().endsWith("/wp/password-reset/"));

        ActivityCreateAccount form = openForm(login);
        TextView terms = form.findViewById(R.id.txt_terms);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span must cover exactly the terms-and-privacy text within the longer
        // sentence.
        assertEquals(form.getString(R.string.terms_and_privacy),
                text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        // Tapping that span opens the terms document.
        spans[0].onClick(terms);
        assertTrue(shadowOf(form).getNextStartedActivity().getDataString().endsWith("terms.pdf"));
    }

    private ActivityCreateAccount openForm() {
        return openForm((ActivityLogin) startApp());
    }

    /**
     * Takes an already open login screen, so a test can use both screens from one launch.
     */
    private ActivityCreateAccount openForm(ActivityLogin login) {
        login.createAccount(null);
        return (ActivityCreateAccount) Host.startNext();
    }

    /**
     * Fills all six sign-up fields, letting each test set up a full form in one call and then
     * change single fields.
     */
    private static void fill(ActivityCreateAccount form, String first, String last, String email, String username, String password, String retype) {
        type(form, R.id.wrapper_first_name, first);
        type(form, R.id.wrapper_last_name, last);
        type(form, R.id.wrapper_email, email);
        type(form, R.id.wrapper_username, username);
        type(form, R.id.wrapper_psw, password);
        type(form, R.id.wrapper_retype_psw, retype);
    }
}
