/*
 * Decodes display-list JSON into DisplayList node trees and checks how lists change. applyUpdate
 * finds a node by id anywhere in the tree and returns a new list. applyDeltaUpdate replaces a
 * node's own fields and keeps its children, and applyChildDeltaUpdate adds children and orders
 * them by childOrder. applyUpdate hands back the same list when the update names a different list
 * id. The samples use the node types button, hContainer, slider, selectGroup, select and
 * updatingVContainer.
 */
package de.briritra.ardplayer.lib.model.displayList

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The web player's "BSNative.*" payloads: a list arrives with setList and is then changed by node
 * updates and delta updates.
 */
class DisplayListDecodeTest {

    @Test
    fun previewPayloadsDecodeIntoTheirNodeTrees() {
        // A setList payload holds the list under data, and title, showBack and children are read
        // from there.
        val sleep = DisplayList.decodeFromString(SLEEP_TIMER)!!
        assertEquals("Sleeptimer", sleep.title)
        // Nine buttons followed by one hContainer make ten children, so index 9 is the row holding
        // the slider.
        assertEquals(10, sleep.children.size)
        val first = sleep.children[0] as DisplayNodeButton
        assertEquals("Timer ausschalten", first.content)
        assertTrue(first.primary)
        val row = sleep.children[9] as DisplayNodeHContainer
        val slider = row.children[0] as DisplayNodeSlider
        // min 5 and max 120 in the JSON become Doubles, and the delta 0.0 requires exact values.
        assertEquals(5.0, slider.min, 0.0)
        assertEquals(120.0, slider.max, 0.0)
        // The slider has children of its own; its one button reads 123 Minuten.
        assertEquals("123 Minuten", (slider.children[0] as DisplayNodeButton).content)

        val language = DisplayList.decodeFromString(LANGUAGE)!!
        assertTrue(language.showBack)
        // The selectGroup's children are read as selects directly, with no cast before content,
        // values, enabled and selectedIndex are used.
        val selects = (language.children[0] as DisplayNodeSelectGroup).children
        assertEquals(listOf("Audiosprache", "Untertitel"), selects.map { it.content })
        // The audio select has 13 values; the subtitle select disables its seventh value (index 6)
        // and has index 3 selected.
        assertEquals(13, selects[0].values.size)
        assertEquals(false, selects[1].enabled[6])
        assertEquals(3, selects[1].selectedIndex)
    }

    @Test
    fun updatesApplyToTheList() {
        val sleep = DisplayList.decodeFromString(SLEEP_TIMER)!!
        // a node nested in hContainer > slider is replaced; the list is rebuilt, the old one is kept
        val updated = sleep.applyUpdate(DisplayNodeUpdate.decodeFromString(
            """{"type":"BSNative.updateNode","listId":"${sleep.id}","update":{"type":"button","content":"95 Minuten","id":"ardplayer-button-84370D88-A363-481B-F00D-102AC2289C23","primary":true}}"""
        )!!)
        // A new list comes back while the original keeps its old text, so anyone holding the old
        // list sees no change.
        assertNotSame(sleep, updated)
        val slider = (updated.children[9] as DisplayNodeHContainer).children[0] as DisplayNodeSlider
        assertEquals("95 Minuten", (slider.children[0] as DisplayNodeButton).content)
        assertEquals("123 Minuten", (((sleep.children[9] as DisplayNodeHContainer).children[0] as DisplayNodeSlider).children[0] as DisplayNodeButton).content)
        // an update for another list changes nothing
        assertSame(sleep, sleep.applyUpdate(DisplayNodeUpdate("other-list", first(sleep))))

        // A list whose updatingVContainer "shows" holds one button, b1.
        val epg = DisplayList.decodeFromString(
            """{"type":"BSNative.setList","data":{"id":"epg","title":"Sendungen","showBack":false,"children":[{"type":"updatingVContainer","id":"shows","content":"","children":[{"type":"button","id":"b1","content":"Heute"}]}]}}"""
        )!!
        // a delta replaces the container's own fields and keeps its children
        val renamed = epg.applyDeltaUpdate(DisplayNodeDeltaUpdate.decodeFromString(
            """{"listId":"epg","delta":{"type":"updatingVContainer","id":"shows","content":"Programm","children":[]}}"""
        )!!)
        val container = renamed.children[0] as DisplayNodeUpdatingVContainer
        assertEquals("Programm", container.content)
        assertEquals(listOf("b1"), container.children.map { (it as DisplayNodeButton).id })
        // a child delta adds a child and orders the children as childOrder says
        val grown = renamed.applyChildDeltaUpdate(DisplayNodeChildDeltaUpdate.decodeFromString(
            """{"listId":"epg","nodeId":"shows","delta":{"childOrder":["b2","b1"],"addedChildren":[{"type":"button","id":"b2","content":"Gestern"}]}}"""
        )!!)
        assertEquals(listOf("Gestern", "Heute"), (grown.children[0] as DisplayNodeUpdatingVContainer).children.map { (it as DisplayNodeButton).content })

        // Data without an id throws IllegalArgumentException instead of decoding with a default
        // id.
        assertThrows(IllegalArgumentException::class.java) { DisplayList.decodeFromString("""{"data":{"title":"no id"}}""") }
    }

    /**
     * Casts the first child to a button; in SLEEP_TIMER that is the Timer ausschalten button.
     */
    private fun first(list: DisplayList) = list.children[0] as DisplayNodeButton

    companion object {
        // the first two samples of compose/DisplayListPreview.kt
        const val SLEEP_TIMER = """{"type":"BSNative.setList","data":{"title":"Sleeptimer","showBack":false,"children":[{"type":"button","content":"Timer ausschalten","icon":null,"endIcon":null,"id":"ardplayer-button-0BD47940-2A82-42A9-B239-45D09290D8C5","primary":true,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"Nach Ende der Episode","icon":null,"endIcon":null,"id":"ardplayer-button-B9D2A373-9A7F-4D95-D55F-FDDFC143A6B5","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"5 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-B0DA17EB-1AD7-46D7-FCFE-CA986A5B4A0C","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"10 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-B6BA663F-D67B-4617-9C56-F8356F1F05DC","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"20 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-71945DAF-31DF-4E6A-92F2-33165888973B","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"30 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-7EDD638A-AA4C-4A27-C589-A64B9033578F","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"45 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-3BF67DF1-F88E-4AD9-E06A-B7F1F840F901","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"60 Min.","icon":null,"endIcon":null,"id":"ardplayer-button-841AABB8-69AC-4C5D-F660-136DE4648C66","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"90 Min.","icon":null,"endIcon":null,"id":"ardplayer-button-E3F6F7DC-DB36-483C-A733-7931235E545A","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"centered":false,"type":"hContainer","children":[{"type":"slider","content":"Einschlafzeit","min":5,"max":120,"initial":50,"disabled":false,"icon":null,"endIcon":null,"id":"ardplayer-slider-4A90A786-69EE-4912-DCAB-08B2EAC2197A","children":[{"type":"button","content":"123 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-84370D88-A363-481B-F00D-102AC2289C23","primary":true,"pill":false,"buttonStyle":null,"disabled":false}]}],"content":""}],"id":"displaylist-1F903723-753D-48AF-B4D7-5E1DBE43C31E","focusRequest":null}}"""

        /**
         * One selectGroup with an audio select of 13 values and a subtitle select of 11 values,
         * one of them disabled; the group's type key comes after its children, so key order must
         * not matter.
         */
        const val LANGUAGE = """{"type":"BSNative.setList","data":{"title":"Sprache","showBack":true,"children":[{"content":"","children":[{"type":"select","id":"ardplayer-select-272F62FE-7158-4C31-F3B0-DD7AC2E6178B","content":"Audiosprache","values":["Deutsch","Deutsch - Audiodeskription","Deutsch - DGS","Deutsch - DGS, Audiodeskription","English - BSL","français canadien - LSF","français","français - Audiodeskription","français - LSF","français - LSF, Audiodeskription","Niederdeutsch","Niederdeutsch - DGS","OV"],"enabled":[true,true,true,true,true,true,true,true,true,true,true,true,true],"selectedIndex":2,"showDisabledOptions":false},{"type":"select","id":"ardplayer-select-D1201069-A252-4270-CC33-BDC64083C0D7","content":"Untertitel","values":["Aus","Deutsch","English","español","italiano","magyar","Ostfriesisch","português europeu","русский","বাংলা","മലയാളം"],"enabled":[true,true,true,true,true,true,false,true,true,true,true],"selectedIndex":3,"showDisabledOptions":false}],"type":"selectGroup"}],"id":"displaylist-5944B9F1-7179-48A4-F5C1-1874231B3F43","focusRequest":null}}"""
    }
}
