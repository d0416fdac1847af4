/*
 * Option of a question with its id, default text, per-language texts and a display colour. Only
 * the colour changes after construction.
 */
package com.galridex.reader.entities;

import org.json.JSONObject;

/**
 * One option of an objective or multichoice question. color is 0 until a solution is shown;
 * then the player paints the option green (correct) or red (picked but wrong).
 */
public class OptionEntity {

    private final String optionId;
    private final String text;
    /** The option texts by language code, from the question's "langs". */
    private final JSONObject langs;
    private int color;

    /**
     * langs must not be null, because getText reads it without a check.
     */
    public OptionEntity(String optionId, String text, JSONObject langs) {
        this.optionId = optionId;
        this.text = text;
        this.langs = langs;
    }

    public String getOptionId() {
        return optionId;
    }

    /** The text in the language code, or the default text when it has none. */
    public String getText(String language) {
        // For example, with langs {"hi": "x"}, code "hi" gives "x" and code "fr" gives the default
        // text.
        return langs.optString(language, text);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
