// Stand-in for the Firebase Kotlin entry point: the receiver for extensions such as
// Firebase.analytics.
package com.google.firebase.ktx

object Firebase
