/*
 * Supplies three fixed DisplayList samples to Compose previews by decoding JSON messages of type
 * BSNative.setList, each with a data object holding title, showBack, children, id and
 * focusRequest. The first is a sleep-timer list: nine buttons, then an hContainer wrapping a
 * slider (min 5, max 120, initial 50) that has its own button child. The second and third are
 * language lists: one selectGroup holding two select nodes with parallel values and enabled
 * arrays. They differ in selectedIndex (2 and 3 against 0 and 0), one disabled subtitle entry in
 * the second, showDisabledOptions true on the third's subtitles, and the third's multi-line
 * layout.
 */
package de.briritra.ardplayer.lib.compose

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import de.briritra.ardplayer.lib.model.displayList.DisplayList

/**
 * Because values has a default, the class can be created with no arguments. Sequence.map is lazy,
 * so the strings are decoded only when the sequence is iterated, not when the provider is built. A
 * string for which decodeFromString returns null then throws "invalid testdata" at that point.
 * Each new pass over values decodes all three strings again.
 */
class DisplayListPreview(
    override val values: Sequence<DisplayList> = sequenceOf(
        """{"type":"BSNative.setList","data":{"title":"Sleeptimer","showBack":false,"children":[{"type":"button","content":"Timer ausschalten","icon":null,"endIcon":null,"id":"ardplayer-button-0BD47940-2A82-42A9-B239-45D09290D8C5","primary":true,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"Nach Ende der Episode","icon":null,"endIcon":null,"id":"ardplayer-button-B9D2A373-9A7F-4D95-D55F-FDDFC143A6B5","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"5 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-B0DA17EB-1AD7-46D7-FCFE-CA986A5B4A0C","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"10 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-B6BA663F-D67B-4617-9C56-F8356F1F05DC","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"20 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-71945DAF-31DF-4E6A-92F2-33165888973B","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"30 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-7EDD638A-AA4C-4A27-C589-A64B9033578F","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"45 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-3BF67DF1-F88E-4AD9-E06A-B7F1F840F901","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"60 Min.","icon":null,"endIcon":null,"id":"ardplayer-button-841AABB8-69AC-4C5D-F660-136DE4648C66","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"type":"button","content":"90 Min.","icon":null,"endIcon":null,"id":"ardplayer-button-E3F6F7DC-DB36-483C-A733-7931235E545A","primary":false,"pill":false,"buttonStyle":null,"disabled":false},{"centered":false,"type":"hContainer","children":[{"type":"slider","content":"Einschlafzeit","min":5,"max":120,"initial":50,"disabled":false,"icon":null,"endIcon":null,"id":"ardplayer-slider-4A90A786-69EE-4912-DCAB-08B2EAC2197A","children":[{"type":"button","content":"123 Minuten","icon":null,"endIcon":null,"id":"ardplayer-button-84370D88-A363-481B-F00D-102AC2289C23","primary":true,"pill":false,"buttonStyle":null,"disabled":false}]}],"content":""}],"id":"displaylist-1F903723-753D-48AF-B4D7-5E1DBE43C31E","focusRequest":null}}""",
        """{"type":"BSNative.setList","data":{"title":"Sprache","showBack":true,"children":[{"content":"","children":[{"type":"select","id":"ardplayer-select-272F62FE-7158-4C31-F3B0-DD7AC2E6178B","content":"Audiosprache","values":["Deutsch","Deutsch - Audiodeskription","Deutsch - DGS","Deutsch - DGS, Audiodeskription","English - BSL","français canadien - LSF","français","français - Audiodeskription","français - LSF","français - LSF, Audiodeskription","Niederdeutsch","Niederdeutsch - DGS","OV"],"enabled":[true,true,true,true,true,true,true,true,true,true,true,true,true],"selectedIndex":2,"showDisabledOptions":false},{"type":"select","id":"ardplayer-select-D1201069-A252-4270-CC33-BDC64083C0D7","content":"Untertitel","values":["Aus","Deutsch","English","español","italiano","magyar","Ostfriesisch","português europeu","русский","বাংলা","മലയാളം"],"enabled":[true,true,true,true,true,true,false,true,true,true,true],"selectedIndex":3,"showDisabledOptions":false}],"type":"selectGroup"}],"id":"displaylist-5944B9F1-7179-48A4-F5C1-1874231B3F43","focusRequest":null}}""",
        """{
    "type": "BSNative.setList",
    "data": {
        "title": "Sprache",
        "showBack": true,
        "children": [
            {
                "content": "",
                "children": [
                    {
                        "type": "select",
                        "id": "ardplayer-select-E81D2755-533E-4746-C88C-94AF46816810",
                        "content": "Audiosprache",
                        "values": [
                            "Deutsch",
                            "Deutsch - Audiodeskription",
                            "Deutsch - DGS",
                            "Deutsch - DGS, Audiodeskription",
                            "English - BSL",
                            "français canadien - LSF",
                            "français",
                            "français - Audiodeskription",
                            "français - LSF",
                            "français - LSF, Audiodeskription",
                            "Niederdeutsch",
                            "Niederdeutsch - DGS",
                            "OV"
                        ],
                        "enabled": [
                            true, true, true, true, true, true, true, true, true, true, true, true, true
                        ],
                        "selectedIndex": 0,
                        "showDisabledOptions": false
                    },
                    {
                        "type": "select",
                        "id": "ardplayer-select-7FD370DF-AF32-4CE8-91E1-877007051CD0",
                        "content": "Untertitel",
                        "values": [
                            "Aus",
                            "Deutsch",
                            "English",
                            "español",
                            "italiano",
                            "magyar",
                            "Ostfriesisch",
                            "português europeu",
                            "русский",
                            "বাংলা",
                            "മലയാളം"
                        ],
                        "enabled": [
                            true, true, true, true, true, true, true, true, true, true, true
                        ],
                        "selectedIndex": 0,
                        "showDisabledOptions": true
                    }
                ],
                "type": "selectGroup"
            }
        ],
        "id": "displaylist-D3A751BB-5117-4913-FCAB-78F55D212D71",
        "focusRequest": null
    }
}""",
    ).map { DisplayList.decodeFromString(it) ?: throw Exception("invalid testdata") }
) : PreviewParameterProvider<DisplayList>
