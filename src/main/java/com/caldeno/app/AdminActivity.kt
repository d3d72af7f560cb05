/*
 * Gates an administration screen behind a password dialog, then lets the operator browse the
 * Firestore "users" collection, toggle per-user flags, delete user documents and broadcast a push
 * notification over HTTP. The layout is inflated and the buttons are wired only after a matching
 * password, so every view lookup depends on that step having run. Each action button reads the
 * shared UID field, and tapping a row in the list fills that field in, linking the list to the
 * actions. Successful Firestore writes call refreshUserList, which queries the collection again
 * and rebuilds the rows. The Firestore instance and HTTP client are fields reused by every call.
 */
package com.caldeno.app

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.FirebaseFirestore

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class AdminActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to run before super.onCreate so the style is in place when the window is
        // set up.
        setTheme(R.style.AppTheme_NoActionBar)

        super.onCreate(savedInstanceState)

        // This only catches exceptions thrown while building and showing the dialog; the button
        // callbacks run later, outside this try.
        try {
            checkAdminAccess()
        } catch (e: Exception) {
            Toast.makeText(this, "Impossible d'ouvrir l'administration : ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    fun checkAdminAccess() {
        val passwordInput = EditText(this)

        // The dialog cannot be cancelled, so the back key and outside taps do nothing. A wrong
        // password or Annuler finishes the activity, and only a match keeps it open.
        AlertDialog.Builder(this)
            .setTitle("Accès Sécurisé")
            .setMessage("Entrez le mot de passe administrateur :")
            .setView(passwordInput)
            .setPositiveButton("Valider") { _, _ ->
                val enteredPassword = passwordInput.text.toString()

                // This is a plain string comparison, so an empty entry fails and closes the
                // activity.
                if (enteredPassword == "ADMIN_PASSWORD_PLACEHOLDER") {
                    // Mot de passe correct -> ouvrir l'interface admin
                    showAdminUI()
                } else {
                    // Mot de passe incorrect -> fermer immédiatement
                    Toast.makeText(this, "Mot de passe incorrect", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            .setNegativeButton("Annuler") { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun showAdminUI() {
        // The views below only exist once this layout is set, and refreshUserList looks them up
        // again by the same ids.
        setContentView(R.layout.activity_admin)

        val serverKeyInput = findViewById<EditText>(R.id.serverKeyInput)
        val notificationTitle = findViewById<EditText>(R.id.notificationTitle)
        val notificationBody = findViewById<EditText>(R.id.notificationBody)
        val sendNotificationBtn = findViewById<Button>(R.id.sendNotificationBtn)

        val userIdInput = findViewById<EditText>(R.id.userIdInput)
        val userListContainer = findViewById<LinearLayout>(R.id.userListContainer)
        val setPremiumBtn = findViewById<Button>(R.id.setPremiumBtn)
        val unsetPremiumBtn = findViewById<Button>(R.id.unsetPremiumBtn)
        val banUserBtn = findViewById<Button>(R.id.banUserBtn)
        val unbanUserBtn = findViewById<Button>(R.id.unbanUserBtn)
        val deleteUserBtn = findViewById<Button>(R.id.deleteUserBtn)
        val closeAdminBtn = findViewById<Button>(R.id.closeAdminBtn)

        // The query is asynchronous, so the list stays empty until Firestore answers.
        loadUsersList(userListContainer, userIdInput)

        sendNotificationBtn.setOnClickListener {
            val serverKey = serverKeyInput.text.toString()
            val title = notificationTitle.text.toString()
            val body = notificationBody.text.toString()

            // All three fields must be non-empty; isEmpty does not trim, so text made only of
            // spaces still passes.
            if (serverKey.isEmpty() || title.isEmpty() || body.isEmpty()) {
                Toast.makeText(this, "Complétez la clé serveur, titre et corps.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            sendNotificationToAll(title, body, serverKey)
        }

        // Each UID action repeats this check and passes the text unchanged, so stray spaces become
        // part of the document id.
        setPremiumBtn.setOnClickListener {
            val uid = userIdInput.text.toString()
            if (uid.isEmpty()) {
                Toast.makeText(this, "Entrez un UID", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            setUserPremiumStatus(uid, true)
        }

        unsetPremiumBtn.setOnClickListener {
            val uid = userIdInput.text.toString()
            if (uid.isEmpty()) {
                Toast.makeText(this, "Entrez un UID", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            setUserPremiumStatus(uid, false)
        }

        banUserBtn.setOnClickListener {
            val uid = userIdInput.text.toString()
            if (uid.isEmpty()) {
                Toast.makeText(this, "Entrez un UID", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            setUserBannedStatus(uid, true)
        }

        unbanUserBtn.setOnClickListener {
            val uid = userIdInput.text.toString()
            if (uid.isEmpty()) {
                Toast.makeText(this, "Entrez un UID", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            setUserBannedStatus(uid, false)
        }

        // Deletion opens a confirmation dialog instead of acting at once.
        deleteUserBtn.setOnClickListener {
            val uid = userIdInput.text.toString()
            if (uid.isEmpty()) {
                Toast.makeText(this, "Entrez un UID", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            confirmAndDeleteUser(uid)
        }

        closeAdminBtn.setOnClickListener {
            finish()
        }
    }

    private fun loadUsersList(container: LinearLayout, userIdInput: EditText) {
        // Clearing first stops each refresh from adding a second copy of the rows.
        container.removeAllViews()

        db.collection("users")
            .get()
            .addOnSuccessListener { documents ->
                if (documents.isEmpty) {
                    val emptyText = TextView(this).apply {
                        text = "Aucun utilisateur trouvé"
                        setPadding(0, 10, 0, 10)
                    }
                    container.addView(emptyText)
                    return@addOnSuccessListener
                }

                for (doc in documents.documents) {
                    val uid = doc.id

                    // Field names are tried in order and the first present string wins. For
                    // example, a document with only userEmail shows that value, and one with none
                    // of the three shows the fallback text.
                    val email =
                        doc.getString("email")
                            ?: doc.getString("userEmail")
                            ?: doc.getString("emailAddress")
                            ?: "(email inconnu)"

                    // Uses the same fallback chain; a document with no theme field shows "auto",
                    // which formatThemeLabel renders as Auto.
                    val theme =
                        doc.getString("theme")
                            ?: doc.getString("themeMode")
                            ?: doc.getString("mode")
                            ?: "auto"

                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(18, 16, 18, 16)
                        background = getDrawable(android.R.drawable.dialog_holo_light_frame)
                        isClickable = true
                        isFocusable = true

                        // Clicking a row copies its document id into the UID field, so the buttons
                        // then act on that user.
                        setOnClickListener {
                            userIdInput.setText(uid)
                            Toast.makeText(this@AdminActivity, "UID sélectionné : $uid", Toast.LENGTH_SHORT).show()
                        }
                    }

                    val emailText = TextView(this).apply {
                        text = "Email: $email"
                        textSize = 14f
                    }

                    val uidText = TextView(this).apply {
                        text = "UID: $uid"
                        textSize = 12f
                        // 0xFF555555 is above Int.MAX_VALUE and so is a Long literal; toInt keeps
                        // the same 32 bits as the ARGB colour int that setTextColor expects.
                        setTextColor(0xFF555555.toInt())
                    }

                    val themeText = TextView(this).apply {
                        text = "Thème: ${formatThemeLabel(theme)}"
                        textSize = 12f
                        setTextColor(0xFF555555.toInt())
                    }

                    row.addView(emailText)
                    row.addView(uidText)
                    row.addView(themeText)
                    container.addView(row)
                }
            }
            .addOnFailureListener { e ->
                val errorText = TextView(this).apply {
                    text = "Erreur chargement utilisateurs : ${e.message}"
                    setPadding(0, 10, 0, 10)
                }
                container.addView(errorText)
            }
    }

    /**
     * Maps stored theme codes to display labels; an unknown value such as "dark" is shown as it
     * is.
     */
    private fun formatThemeLabel(theme: String): String {
        return when (theme) {
            "jour" -> "Clair"
            "nuit" -> "Sombre"
            "auto" -> "Auto"
            else -> theme
        }
    }

    /**
     * Finds the views by id again, so it must only be called after showAdminUI has set the layout.
     */
    private fun refreshUserList() {
        val userIdInput = findViewById<EditText>(R.id.userIdInput)
        val userListContainer = findViewById<LinearLayout>(R.id.userListContainer)
        loadUsersList(userListContainer, userIdInput)
    }

    /**
     * Firestore's update fails if the document does not exist, so an unknown UID ends in the error
     * toast and the list is not refreshed.
     */
    fun setUserPremiumStatus(userId: String, isPremium: Boolean) {
        db.collection("users")
            .document(userId)
            .update("isPremium", isPremium)
            .addOnSuccessListener {
                Toast.makeText(this, "Statut Premium mis à jour pour $userId", Toast.LENGTH_SHORT).show()
                refreshUserList()
            }
            .addOnFailureListener { error ->
                Toast.makeText(this, "Erreur Firestore : ${error.message}", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Follows the same pattern as the premium toggle but writes the "banned" field, and the toast
     * text depends on the flag.
     */
    fun setUserBannedStatus(userId: String, isBanned: Boolean) {
        db.collection("users")
            .document(userId)
            .update("banned", isBanned)
            .addOnSuccessListener {
                val msg = if (isBanned) {
                    "Utilisateur banni : $userId"
                } else {
                    "Utilisateur débanni : $userId"
                }
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                refreshUserList()
            }
            .addOnFailureListener { error ->
                Toast.makeText(this, "Erreur Firestore : ${error.message}", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Annuler has a null listener, so it only closes the dialog and the admin screen stays open.
     */
    private fun confirmAndDeleteUser(userId: String) {
        AlertDialog.Builder(this)
            .setTitle("Confirmer la suppression")
            .setMessage("Supprimer l'utilisateur $userId de Firestore ? Cela ne supprimera pas l'utilisateur Firebase Auth. Pour supprimer l'Auth, utilisez une Cloud Function sécurisée.")
            .setPositiveButton("Supprimer") { _, _ ->
                deleteUserFromFirestore(userId)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * Only the Firestore document is removed; on success the list is reloaded so the row
     * disappears.
     */
    private fun deleteUserFromFirestore(userId: String) {
        db.collection("users")
            .document(userId)
            .delete()
            .addOnSuccessListener {
                Toast.makeText(this, "Document utilisateur supprimé : $userId", Toast.LENGTH_SHORT).show()
                refreshUserList()
            }
            .addOnFailureListener { error ->
                Toast.makeText(this, "Erreur suppression : ${error.message}", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * The JSON is built as a text template. JSONObject.quote adds the surrounding quotes and
     * escapes the content, so a title of say "hi" is inserted as "say \"hi\"". The message is
     * addressed to the all_users topic.
     */
    fun sendNotificationToAll(title: String, body: String, serverKey: String) {
        // Titre et corps échappés pour produire un JSON valide
        val json = """
            {
                "to": "/topics/all_users",
                "notification": {
                    "title": ${JSONObject.quote(title)},
                    "body": ${JSONObject.quote(body)}
                }
            }
        """.trimIndent()

        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        // The endpoint can be overridden with the "fcm.url" JVM system property. The key typed by
        // the operator is sent with a "key=" prefix.
        val request = Request.Builder()
            .url(System.getProperty("fcm.url", "https://fcm.googleapis.com/fcm/send"))
            .addHeader("Authorization", "key=$serverKey")
            .post(requestBody)
            .build()

        // enqueue runs the call off the main thread and invokes these callbacks on a background
        // thread, so each toast is posted back with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@AdminActivity, "Échec de l'envoi", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after its status is read. Any non-2xx status shows the
                // same failure toast as a network error.
                val sent = response.use { it.isSuccessful }
                runOnUiThread {
                    Toast.makeText(this@AdminActivity, if (sent) "Notification envoyée" else "Échec de l'envoi", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
