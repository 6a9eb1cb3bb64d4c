// Stand-in for Google Play services' Task (the real one needs Play services): an already finished
// result or failure, which is all the app's Tasks.await calls read.
package com.google.android.gms.tasks

class Task<T> internal constructor(internal val result: T?, internal val failure: Exception?)
