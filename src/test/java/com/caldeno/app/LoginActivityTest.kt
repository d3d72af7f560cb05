/*
 * Tests the sign-in dialog of LoginActivity against the in-memory FirebaseAuth stub, which holds a
 * single account created in signIn(). Each case fills the dialog, confirms it and checks the
 * toast, the next started activity and whether the screen finishes.
 */
package com.caldeno.app

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private fun signIn(email: String, password: String): LoginActivity {
        // The stub instance is shared, so creating the account again only rewrites the same
        // password.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@caldeno.fr", "secret")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val dialog = latestDialog()
        assertEquals("Connexion", dialog.title())
        // The first two text fields, in view order, are taken as email and then password.
        val (emailInput, passwordInput) = dialog.inputs()
        emailInput.setText(email)
        passwordInput.setText(password)
        dialog.click(BUTTON_POSITIVE)
        return activity
    }

    @Test
    fun knownAccountSignsInAndOpensMainScreen() {
        val activity = signIn("ana@caldeno.fr", "secret")

        assertEquals("Connexion réussie", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedSignInStaysOnTheFormAndCancelCloses() {
        // An empty password is refused before any sign-in. An unknown email makes the stub fail
        // with FirebaseAuthInvalidUserException, and a wrong password with
        // FirebaseAuthInvalidCredentialsException, each mapped to its own message.
        for ((email, password, message) in listOf(
            Triple("ana@caldeno.fr", "", "Champs vides"),
            Triple("bob@caldeno.fr", "secret", "Utilisateur non trouvé."),
            Triple("ana@caldeno.fr", "faux", "Identifiants incorrects.")
        )) {
            val activity = signIn(email, password)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertTrue(latestDialog().isShowing) // the form comes back for a retry
            assertNull(shadowOf(activity).nextStartedActivity)
            assertFalse(activity.isFinishing)
        }

        // Cancelling the dialog finishes the activity.
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().let {
            latestDialog().click(BUTTON_NEGATIVE)
            assertTrue(it.isFinishing)
        }
    }
}
