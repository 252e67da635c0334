/*
 * Test helpers: a fake contacts provider, a telecom shadow that counts answer and hang-up calls,
 * and extension functions that flatten a view tree and look up views and texts. FakeContacts
 * serves rows from a shared list that `install` replaces, then registers the provider under the
 * contacts authority. Views are looked up by content description, so tests see a screen as a
 * screen reader does. `idle` advances the main looper, and `chooseInDialog` calls it after each
 * click so that posted work has run before a test checks it.
 */
package com.renlemex.deb

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTelecomManager
import java.time.Duration

/** The contacts provider the tests put in place: each contact has an id, a name and one number. */
class FakeContacts : ContentProvider() {
    /**
     * Returning true tells Android the provider started.
     */
    override fun onCreate() = true

    /**
     * Each row is returned with only the columns asked for: "display_name" gives the name, "data1"
     * the number, and any other column the id.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply {
            // Phone lookups match on the last 11 digits: "+86 138 0013 0000" and "13800130000"
            // both reduce to "13800130000". Any other URI returns every row.
            val lookup = uri.pathSegments.first() == "phone_lookup"
            rows.filter { !lookup || digits(it.third) == digits(uri.lastPathSegment!!) }.forEach { (id, name, number) ->
                addRow(projection!!.map { if (it == "display_name") name else if (it == "data1") number else id })
            }
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Shared by all tests; it is replaced only when `install` is called.
         */
        val rows = mutableListOf<Triple<Long, String, String>>()
        private fun digits(s: String) = s.filter(Char::isDigit).takeLast(11)

        fun install(vararg contacts: Triple<Long, String, String>) {
            // Clearing first keeps contacts from an earlier test out of the list.
            rows.clear(); rows += contacts
            Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        }
    }
}

/** Counts the telecom calls that answer and end the ringing call. */
@Implements(TelecomManager::class)
class RecordingTelecom : ShadowTelecomManager() {
    @Implementation override fun acceptRingingCall() { accepted++ }
    @Implementation override fun endCall(): Boolean { ended++; return true }

    /**
     * Both counts are shared by every shadow instance and are not reset here.
     */
    companion object { var accepted = 0; var ended = 0 }
}

/**
 * Lists the view, then each child's subtree in order, depth first.
 */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The view that a screen reader names by this label (a choice row also names its value after "，"). */
fun View.labelled(label: String): View =
    all().first { it.contentDescription?.toString().let { d -> d == label || d?.startsWith("$label，") == true } }

/**
 * Only texts whose views are shown are returned, so hidden rows do not count.
 */
fun View.texts(): List<String> = all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

fun android.app.Activity.page(): View = window.decorView

/**
 * With the default of 0 ms, only tasks already due are run.
 */
fun idle(ms: Long = 0) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Picks an item of the single-choice dialog on screen. */
fun chooseInDialog(index: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, index, index.toLong()) }
    idle()
}
