/*
 * Keeps the running Application object in a static field once onCreate runs.
 */
package top.drarivan.booklunar

import android.app.Application

class BookLunarApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        @Volatile
        lateinit var instance: BookLunarApp
            private set
    }
}
