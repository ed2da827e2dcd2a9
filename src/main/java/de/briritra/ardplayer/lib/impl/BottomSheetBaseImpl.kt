/*
 * Holds the latest display list and forwards it, and any node updates, to a bottom-sheet fragment
 * while one is open. reveal shows a new fragment through the fragment manager only when none is
 * open; otherwise it just hands the open one the list. conceal dismisses it. The sheet field is
 * the shared state: non-null means showing, and it is cleared by conceal or by the fragment's
 * close callback. Updates that arrive while it is null are dropped, but a list from setDisplayList
 * is kept for the next reveal.
 */
package de.briritra.ardplayer.lib.impl

import androidx.fragment.app.FragmentManager
import de.briritra.ardplayer.lib.BottomSheet
import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.compose.displayListStyleVideo
import de.briritra.ardplayer.lib.compose.DisplayListStyle
import de.briritra.ardplayer.lib.helper.DisplayListBottomSheetFragment
import de.briritra.ardplayer.lib.model.displayList.DisplayList
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChildDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeUpdate

internal class BottomSheetBaseImpl(internal var fragmentManager: FragmentManager?) : BottomSheet {

    private var displayList: DisplayList? = null
    private var sheet: DisplayListBottomSheetFragment? = null
    var style: DisplayListStyle = displayListStyleVideo

    override fun setDisplayList(list: DisplayList) {
        Log.d(TAG, "setList, sheet: $sheet")
        // Kept so that a later reveal can show this list even if no sheet is open now.
        displayList = list
        sheet?.displayList = list
    }

    override fun applyUpdate(it: DisplayNodeUpdate) {
        Log.d(TAG, "applyUpdate, sheet: $sheet")
        sheet?.applyUpdate(it)
    }

    override fun applyDeltaUpdate(it: DisplayNodeDeltaUpdate) {
        Log.d(TAG, "applyDeltaUpdate, sheet: $sheet")
        sheet?.applyDeltaUpdate(it)
    }

    override fun applyChildDeltaUpdate(it: DisplayNodeChildDeltaUpdate) {
        Log.d(TAG, "applyChildDelta, sheet: $sheet")
        sheet?.applyChildDeltaUpdate(it)
    }

    internal val isShowing: Boolean
        get() = sheet != null

    override fun reveal(done: () -> Unit) {
        // If no list has been set yet, reveal returns without calling done.
        val list = displayList ?: return

        if (fragmentManager == null) {
            Log.w(TAG, "no fragment manager for reveal")
        }
        val fm = fragmentManager ?: return
        // Reuses the open sheet, so style is read only when a new fragment is created.
        val sheetToShow = sheet ?: DisplayListBottomSheetFragment(style)

        sheetToShow.displayList = list
        // Lets a sheet the user closes clear the field, so isShowing turns false and the next
        // reveal builds a fresh fragment.
        sheetToShow.onClose = {
            Log.d(TAG, "onClose")
            sheet = null
        }

        // A sheet that is already showing only takes the new list.
        if (sheet == null) {
            sheetToShow.show(fm, "ArdPlayerLibDisplayListModalBottomSheetFragment")
        }

        done()

        // Assigned only after the null check above, because that check decides whether show is
        // called.
        sheet = sheetToShow
    }

    override fun conceal(done: () -> Unit) {
        Log.v(TAG, "conceal $sheet from $this")
        sheet?.dismiss()
        sheet = null
        done()
    }

    companion object {
        private const val TAG = "[SheetDialog]"
    }

    init {
        Log.d(TAG, "Create default impl")
    }
}
