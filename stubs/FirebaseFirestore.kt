// Stand-in for Cloud Firestore, which no registry reachable here serves: collections of
// documents kept in memory, read, updated and deleted for real, answered with real Tasks.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, TreeMap<String, MutableMap<String, Any?>>>()

    fun collection(path: String) = CollectionReference(collections.getOrPut(path) { TreeMap() })

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(private val documents: TreeMap<String, MutableMap<String, Any?>>) {
    /**
     * This stub completes every Task at once, so tests can read result straight away. Real
     * Firestore answers asynchronously, and reading the result of an unfinished Task throws.
     */
    fun get(): Task<QuerySnapshot> =
        Tasks.forResult(QuerySnapshot(documents.map { (id, data) -> DocumentSnapshot(id, HashMap(data)) }))

    fun document(id: String) = DocumentReference(documents, id)
}

class DocumentReference internal constructor(
    private val documents: TreeMap<String, MutableMap<String, Any?>>,
    private val id: String
) {
    fun set(data: Map<String, Any?>): Task<Void> {
        documents[id] = HashMap(data)
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?): Task<Void> {
        val data = documents[id]
            ?: return Tasks.forException(Exception("NOT_FOUND: No document to update: $id"))
        data[field] = value
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        documents.remove(id)
        return Tasks.forResult(null)
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty get() = documents.isEmpty()
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>) {
    fun getString(field: String) = data[field] as String?

    fun getBoolean(field: String) = data[field] as Boolean?
}
