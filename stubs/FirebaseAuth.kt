// Stand-in for Firebase Auth, a sign-in service that no registry reachable here serves:
// it holds accounts by email and password in memory and answers with real Tasks.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    private val accounts = HashMap<String, String>()

    /**
     * This replaces an existing account's password, whereas Firebase fails on an email already in
     * use.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<Void> {
        accounts[email] = password
        return Tasks.forResult(null)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<Void> =
        when (accounts[email]) {
            null -> Tasks.forException(FirebaseAuthInvalidUserException("No user record for $email"))
            password -> Tasks.forResult(null)
            else -> Tasks.forException(FirebaseAuthInvalidCredentialsException("The password is invalid"))
        }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseAuthInvalidUserException(message: String) : Exception(message)

class FirebaseAuthInvalidCredentialsException(message: String) : Exception(message)
