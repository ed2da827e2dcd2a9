/*
 * Mutable holder with two public fields and no logic or validation.
 */
package de.talsanor.sportschau.android.widget.json;

/**
 * One teaser of the widget's list: its headline and the page it links to.
 */
public class Teaser
{
    public String title;
    public String url;
}
