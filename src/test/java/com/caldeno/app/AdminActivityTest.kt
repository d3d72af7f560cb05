/*
 * Tests the admin screen end to end under Robolectric: each test passes the password dialog
 * through open(), then fills fields and presses buttons, and checks toasts, the user list and the
 * documents left in the Firestore stub. The users collection belongs to a single shared store, so
 * it is emptied before every test. Push tests point the "fcm.url" system property at a
 * MockWebServer, read back the request it received, and wait with idleUntil because the reply
 * arrives off the main thread.
 */
package com.caldeno.app

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.firebase.firestore.FirebaseFirestore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {

    /**
     * The stub hands back the same in-memory collection each time, so documents written by one
     * test are still there for the next unless removed.
     */
    private val users = FirebaseFirestore.getInstance().collection("users")
    private val pushEndpoint = MockWebServer()

    /**
     * get() builds a new list of snapshots, so deleting while iterating does not disturb the
     * stub's map.
     */
    @Before
    fun emptyUsers() = users.get().result.documents.forEach { users.document(it.id).delete() }

    @After
    fun closePushEndpoint() {
        // The property is cleared here so that a URL set by a push test does not carry over into
        // the next test.
        System.clearProperty("fcm.url")
        pushEndpoint.shutdown()
    }

    private fun open(password: String = "ADMIN_PASSWORD_PLACEHOLDER"): AdminActivity {
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // The password dialog is already showing once setup() returns.
        val dialog = latestDialog()
        assertEquals("Accès Sécurisé", dialog.title())
        // single() also fails the test if the dialog holds anything other than exactly one text
        // field.
        dialog.inputs().single().setText(password)
        dialog.click(BUTTON_POSITIVE)
        return activity
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun stored(uid: String, field: String) =
        users.get().result.documents.single { it.id == uid }.getBoolean(field)

    private fun AdminActivity.rows() = findViewById<LinearLayout>(R.id.userListContainer).let { list ->
        (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" / ") }
    }

    private fun AdminActivity.type(field: Int, text: String) = findViewById<EditText>(field).setText(text)

    /**
     * The default "" empties the UID field. idle() then runs the work posted to the main looper,
     * such as Task listeners and toasts.
     */
    private fun AdminActivity.press(button: Int, uid: String = "") {
        type(R.id.userIdInput, uid)
        findViewById<Button>(button).performClick()
        idle()
    }

    @Test
    fun passwordGuardsTheAdminScreen() {
        val refused = open("faux")
        assertEquals("Mot de passe incorrect", toast())
        assertTrue(refused.isFinishing)

        val cancelled = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        latestDialog().click(BUTTON_NEGATIVE)
        assertTrue(cancelled.isFinishing)

        val admin = open()
        assertFalse(admin.isFinishing)
        assertNotNull(admin.findViewById(R.id.userListContainer))
    }

    @Test
    fun listsUsersAndTapPicksTheUid() {
        assertEquals(listOf("Aucun utilisateur trouvé"), open().rows())

        // The documents use different email and theme keys. "nuit" shows as Sombre, "jour" as
        // Clair and an unknown value as itself, while a document with neither key gets the two
        // defaults. Their order follows the stub's sorted ids.
        users.document("u1").set(mapOf("email" to "ana@caldeno.fr", "theme" to "nuit"))
        users.document("u2").set(mapOf("userEmail" to "bob@caldeno.fr", "themeMode" to "jour"))
        users.document("u3").set(mapOf("emailAddress" to "eve@caldeno.fr", "mode" to "sepia"))
        users.document("u4").set(emptyMap())
        val admin = open()
        assertEquals(listOf(
            "Email: ana@caldeno.fr / UID: u1 / Thème: Sombre",
            "Email: bob@caldeno.fr / UID: u2 / Thème: Clair",
            "Email: eve@caldeno.fr / UID: u3 / Thème: sepia",
            "Email: (email inconnu) / UID: u4 / Thème: Auto"
        ), admin.rows())

        // Child 1 is u2's row, and tapping it copies that UID into the input.
        admin.findViewById<LinearLayout>(R.id.userListContainer).getChildAt(1).performClick()
        assertEquals("u2", admin.findViewById<EditText>(R.id.userIdInput).text.toString())
    }

    /**
     * u2 is written only after open(), so the list first shows one row. Finding 2 rows after the
     * press shows that the list was loaded again. u1 is rewritten empty, so the stored flag can
     * only come from the button.
     */
    private fun assertChanges(button: Int, field: String, value: Boolean, message: String) {
        users.document("u1").set(emptyMap())
        val admin = open()
        users.document("u2").set(emptyMap())
        admin.press(button, "u1")
        assertEquals(message, toast())
        assertEquals(value, stored("u1", field))
        assertEquals("the list is reloaded", 2, admin.rows().size)
    }

    @Test
    fun premiumOnAndOff() {
        assertChanges(R.id.setPremiumBtn, "isPremium", true, "Statut Premium mis à jour pour u1")
        assertChanges(R.id.unsetPremiumBtn, "isPremium", false, "Statut Premium mis à jour pour u1")
    }

    @Test
    fun banAndUnban() {
        assertChanges(R.id.banUserBtn, "banned", true, "Utilisateur banni : u1")
        assertChanges(R.id.unbanUserBtn, "banned", false, "Utilisateur débanni : u1")
    }

    @Test
    fun changesNeedTheUidOfAUser() {
        val admin = open()
        // All five buttons, delete included, refuse an empty UID before touching the store.
        for (button in listOf(R.id.setPremiumBtn, R.id.unsetPremiumBtn, R.id.banUserBtn, R.id.unbanUserBtn, R.id.deleteUserBtn)) {
            admin.press(button)
            assertEquals("Entrez un UID", toast())
        }
        // Updating a missing document fails in the stub, and the error is shown with this prefix.
        for (button in listOf(R.id.setPremiumBtn, R.id.banUserBtn)) {
            admin.press(button, "absent")
            assertTrue(toast().startsWith("Erreur Firestore : "))
        }
        // The failed updates did not create the missing documents.
        assertTrue(users.get().result.isEmpty)
    }

    @Test
    fun deleteAsksFirst() {
        users.document("u1").set(emptyMap())
        val admin = open()

        admin.press(R.id.deleteUserBtn, "u1")
        // Delete first asks for confirmation. Cancelling must leave u1 in place, and only the
        // positive button removes it.
        latestDialog().run {
            assertEquals("Confirmer la suppression", title())
            click(BUTTON_NEGATIVE)
        }
        assertFalse(users.get().result.isEmpty)

        admin.press(R.id.deleteUserBtn, "u1")
        latestDialog().click(BUTTON_POSITIVE)
        assertEquals("Document utilisateur supprimé : u1", toast())
        assertTrue(users.get().result.isEmpty)
        assertEquals(listOf("Aucun utilisateur trouvé"), admin.rows())
    }

    /**
     * Nothing idles here, so callers wait for the toast with idleUntil.
     */
    private fun AdminActivity.push(serverKey: String, title: String, body: String) {
        System.setProperty("fcm.url", pushEndpoint.url("/fcm/send").toString())
        type(R.id.serverKeyInput, serverKey)
        type(R.id.notificationTitle, title)
        type(R.id.notificationBody, body)
        findViewById<Button>(R.id.sendNotificationBtn).performClick()
    }

    @Test
    fun pushGoesToAllUsers() {
        pushEndpoint.enqueue(MockResponse())
        // The quotes in the title check JSON escaping: the parsed title must equal the typed text.
        open().push("cle-serveur", "Alerte \"gel\"", "Rentrez les plants")
        idleUntil { toast() == "Notification envoyée" }

        val request = pushEndpoint.takeRequest()
        assertEquals("POST", request.method)
        // The server key is sent as "key=" followed by the typed key.
        assertEquals("key=cle-serveur", request.getHeader("Authorization"))
        val json = JSONObject(request.body.readUtf8())
        assertEquals("/topics/all_users", json.getString("to"))
        assertEquals("Alerte \"gel\"", json.getJSONObject("notification").getString("title"))
        assertEquals("Rentrez les plants", json.getJSONObject("notification").getString("body"))
    }

    @Test
    fun pushNeedsEveryFieldAndReportsARejectionOrAFailedConnection() {
        // A 401 reply is reported with the same toast as a failed connection.
        pushEndpoint.enqueue(MockResponse().setResponseCode(401))
        val admin = open()
        admin.push("cle-invalide", "Titre", "Corps")
        idleUntil { toast() == "Échec de l'envoi" }

        // An empty key is refused before anything is sent, so the server still counts only the
        // first request.
        admin.push("", "Titre", "Corps")
        assertEquals("Complétez la clé serveur, titre et corps.", toast())
        assertEquals(1, pushEndpoint.requestCount)

        // With the server shut down, the connection itself fails.
        pushEndpoint.shutdown()
        admin.push("cle-serveur", "Titre", "Corps")
        idleUntil { toast() == "Échec de l'envoi" }
    }

    @Test
    fun closeButtonClosesTheScreen() {
        val admin = open()
        admin.findViewById<Button>(R.id.closeAdminBtn).performClick()
        assertTrue(admin.isFinishing)
    }
}
