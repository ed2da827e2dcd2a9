/*
 * Shows a DisplayList in a Material bottom sheet dialog drawn with Compose. Callers set
 * displayList or push node updates from any thread, and each new list is posted to a LiveData that
 * the composable and the accessibility pane title observe. The dialog's width, peek height and
 * initial state come from the style, the orientation, TV mode and whether the list has a focus
 * request. Dismissal closes the list and runs on the main thread, and onDestroy releases the list
 * and then calls onClose.
 */
package de.briritra.ardplayer.lib.helper

import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.MutableLiveData

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import de.briritra.ardplayer.lib.Log
import de.briritra.ardplayer.lib.R
import de.briritra.ardplayer.lib.compose.BottomSheetComposable
import de.briritra.ardplayer.lib.compose.DisplayListStyle
import de.briritra.ardplayer.lib.compose.displayListStyleVideo
import de.briritra.ardplayer.lib.compose.utils.stateValue
import de.briritra.ardplayer.lib.model.displayList.DisplayList
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeChildDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeDeltaUpdate
import de.briritra.ardplayer.lib.model.displayList.DisplayNodeUpdate
import de.briritra.ardplayer.lib.utils.dpInt
import de.briritra.ardplayer.lib.utils.isTV

import kotlinx.coroutines.flow.MutableStateFlow

class DisplayListBottomSheetFragment(
    val style: DisplayListStyle = displayListStyleVideo
) : BottomSheetDialogFragment() {
    companion object {
        const val FRAGMENT_TAG = "ArdPlayerLibDisplayListModalBottomSheetFragment"
        const val TAG = "[SheetFragment]"
    }

    /**
     * Lazy because requireContext throws before the fragment is attached; it is first read in
     * onCreateDialog or onCreateView and then cached.
     */
    val isTV: Boolean by lazy { requireContext().isTV }

    /**
     * Set by dismiss and checked in onResume, so a fragment that resumes after a dismiss was
     * requested is dismissed again.
     */
    var dismissed = false

    /**
     * Starts at null, so the composable gets a null list until the first posted value arrives on
     * the main thread.
     */
    private val liveDisplayList: MutableLiveData<DisplayList?> by lazy { MutableLiveData<DisplayList?>(null) }

    init {
        Log.d(TAG, "create instance")
        // Keeps this instance across configuration changes, so displayList and onClose, which
        // callers set directly, survive rotation.
        retainInstance = true
    }

    @Volatile
    var displayList: DisplayList? = null
        set(value) {
            Log.d(TAG, "setList")
            // Posts so the setter works from any thread; the getter returns the new value at once,
            // so updates build on it before the main thread delivers the post.
            field = value
            liveDisplayList.postValue(value)
        }

    var onClose: (() -> Unit)? = null

    /**
     * Each apply method does nothing while no list is set. Otherwise the updated list replaces the
     * current one through the setter, which posts it to the observers.
     */
    fun applyUpdate(update: DisplayNodeUpdate) {
        Log.d(TAG, "applyUpdate")
        displayList?.let { displayList = it.applyUpdate(update) }
    }

    fun applyDeltaUpdate(update: DisplayNodeDeltaUpdate) {
        Log.d(TAG, "applyDeltaUpdate")
        displayList?.let { displayList = it.applyDeltaUpdate(update) }
    }

    fun applyChildDeltaUpdate(update: DisplayNodeChildDeltaUpdate) {
        Log.d(TAG, "applyChildDelta")
        displayList?.let { displayList = it.applyChildDeltaUpdate(update) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ComposeView(requireContext()).apply {
            // Tied to viewLifecycleOwner, so the observer is removed with the view. A null list or
            // title clears the pane title.
            liveDisplayList.observe(viewLifecycleOwner) {
                ViewCompat.setAccessibilityPaneTitle(this, it?.title)
            }
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )

            // Holds the bottom inset in pixels, taking the largest source among the system bars,
            // the keyboard and the display cutout. The composable converts it to dp for its bottom
            // padding.
            val windowPadding = MutableStateFlow<Int>(0)
            setOnApplyWindowInsetsListener { _, insets ->
                val insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets, this)
                windowPadding.value = insetsCompat
                    .getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.displayCutout())
                    .bottom
                insets
            }

            setContent {
                // lightModeActive and override read the field instead of observed state, so they
                // pick up new values only when something else recomposes, such as a change to the
                // observed list. Nested scroll interop is only used off TV.
                BottomSheetComposable(
                    compact = isTV,
                    style = style,
                    list = liveDisplayList.observeAsState().value,
                    lightModeActive = displayList?.player?.get()?.lightMode == true,
                    override = displayList?.player?.get()?.theme,
                    connection = if (isTV) null else rememberNestedScrollInteropConnection(),
                    bottomPadding = with(LocalDensity.current) { windowPadding.stateValue().toDp() }
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.setDismissWithAnimation(true)
        // Video style spans the full width, and every other style is capped at 640 dp.
        dialog.behavior.maxWidth = if (style == displayListStyleVideo) ViewGroup.LayoutParams.MATCH_PARENT else 640.dpInt

        // in landscape the peek height depends on the style
        if (dialog.context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, video style peeks 200 dp. Other styles peek the full screen height in
            // pixels, which shows the whole sheet at once.
            dialog.behavior.peekHeight = if (style == displayListStyleVideo) 200.dpInt else Resources.getSystem().displayMetrics.heightPixels
        }
        // isNullOrBlank treats a missing list and a null or blank focusRequest alike, and leaves
        // the default state in those cases.
        if (!isTV) {
            // open sheet fully to show the selected option on phones
            if (displayList?.focusRequest.isNullOrBlank().not()) {
                dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        } else {
            // always expand on tv
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    /**
     * Closes the list and sets the flag before any fragment transaction. The dismiss allows state
     * loss, so it does not throw after onSaveInstanceState. Off the main thread, the dismiss is
     * posted there.
     */
    override fun dismiss() {
        Log.d(TAG, "dismiss")
        displayList?.close()
        dismissed = true
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            dismissAllowingStateLoss()
        } else {
            Handler(Looper.getMainLooper()).post { super.dismissAllowingStateLoss() }
        }
    }

    override fun onResume() {
        super.onResume()
        if (dismissed) {
            Log.w(TAG, "resumed from dismissed state - dismissing")
            super.dismissAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Assigning null goes through the setter, so observers also get null. onClose is cleared
        // after it runs, so the fragment does not keep the callback.
        displayList?.close()
        displayList = null
        onClose?.invoke()
        onClose = null
    }
}
