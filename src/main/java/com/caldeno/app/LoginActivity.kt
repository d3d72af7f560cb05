/*
 * Shows an email and password dialog when the activity starts and signs in with Firebase Auth. On
 * success it opens MainActivity and closes itself; on an empty field or a rejected sign-in it
 * shows a toast and displays the same dialog again. The dialog is kept in a field so performLogin
 * can show it again after the button has dismissed it.
 */
package com.caldeno.app

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException

class LoginActivity : AppCompatActivity() {
    /**
     * Both lateinit fields are assigned in onCreate before any dialog callback can run.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var loginDialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialisation de Firebase Auth
        auth = FirebaseAuth.getInstance()

        // Création du formulaire (Email et Mot de passe)
        val emailInput = EditText(this).apply {
            hint = "Email"
        }
        val passwordInput = EditText(this).apply {
            hint = "Mot de passe"
            // Combining the text class with the password variation masks the characters typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px.
            val padding = (16 * this@LoginActivity.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(emailInput)
            addView(passwordInput)
        }

        // Affichage de la fenêtre de connexion
        loginDialog = AlertDialog.Builder(this)
            .setTitle("Connexion")
            .setView(layout)
            .setPositiveButton("Se connecter") { _, _ ->
                performLogin(emailInput.text.toString(), passwordInput.text.toString())
            }
            .setNegativeButton("Annuler") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    private fun performLogin(email: String, pass: String) {
        if (email.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, "Champs vides", Toast.LENGTH_SHORT).show()
            // Réafficher le formulaire une fois fermé par le bouton
            window.decorView.post { loginDialog.show() }
            return
        }

        // Passing the activity ties the listener to its lifecycle, so it is removed when the
        // activity stops.
        auth.signInWithEmailAndPassword(email, pass)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Toast.makeText(this, "Connexion réussie", Toast.LENGTH_SHORT).show()

                    // Redirection vers MainActivity après connexion
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    // Finishing means the back key in MainActivity does not return to this login
                    // screen.
                    finish()
                } else {
                    // The two known Auth exception types get fixed messages; any other case shows
                    // the exception message, which reads "null" if there is no exception.
                    val message = when (task.exception) {
                        is FirebaseAuthInvalidUserException -> "Utilisateur non trouvé."
                        is FirebaseAuthInvalidCredentialsException -> "Identifiants incorrects."
                        else -> "Erreur : ${task.exception?.message}"
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    // The dialog is shown again so the user can retry without restarting the
                    // activity.
                    loginDialog.show()
                }
            }
    }
}
