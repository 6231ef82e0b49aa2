// Part of the Cloud Firestore stand-in (firebase-firestore is not served): the Kotlin entry Firebase.firestore.
package com.google.firebase.firestore

import com.google.firebase.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
