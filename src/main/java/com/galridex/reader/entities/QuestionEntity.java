/*
 * Turns one question object of the assessment JSON, its optional group and its answer-key options
 * into a question ready to display. The constructor copies the fixed parts into final fields and
 * builds one OptionEntity per option. Each option gets only the translations found under
 * langs[code].options[optionId]. Language lookups then fall back to the default text. The mutable
 * fields hold bookmark, solution and viewed state that change while the player runs.
 */
package com.galridex.reader.entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One question of the player, in pager order; a sub-question of a group keeps its group's id and
 * passage. Built from the assessment JSON ("galridex:questions") with its correct options from the
 * answer key. Types: "objective" (one option), "multichoice", "subjective" (typed text) and "file"
 * (an uploaded file). The bookmark, solution and colour fields change while the player runs.
 */
public class QuestionEntity {

    private final String questionId;
    private final String groupId;
    private final String groupText;
    private final String questionType;
    private final String text;
    private final String objective;
    /** Set when the examiner withdrew the question: why it cannot be answered. */
    private final String disabledMessage;
    /** {languageCode: {text, options: {optionId: text}}}; empty for a one-language question. */
    private final JSONObject langs;
    private final JSONArray correctOptions;
    private final List<OptionEntity> options = new ArrayList<>();
    private boolean bookmark;
    private String bookMarkId = "";
    private boolean showInstantSolution;
    private int reviseListColor;
    private String solutionRemark = "";
    private boolean viewed;

    /**
     * @param group the question group it belongs to, or null
     * @param correctOptions its correct option ids from the answer key (empty when none)
     */
    public QuestionEntity(JSONObject question, JSONObject group, JSONArray correctOptions) throws JSONException {
        questionId = question.optString("_id");
        // Outside a group both group fields are "", which is exactly what isGroupQuestion tests.
        groupId = group == null ? "" : group.optString("_id");
        groupText = group == null ? "" : group.optString("text");
        // A question with no type is treated as objective.
        questionType = question.optString("type", "objective");
        text = question.optString("text");
        // The question's own objective wins, then the group's, then "". trim() strips surrounding
        // spaces, so a question without one whose group has " Algebra " ends up with "Algebra".
        objective = question.optString("galridex:objective",
                group == null ? "" : group.optString("galridex:objective")).trim();
        disabledMessage = question.optString("disabledMessage");
        JSONObject questionLangs = question.optJSONObject("langs");
        // A missing langs becomes an empty object, so getText, isMultilingual and the option loop
        // never see null.
        langs = questionLangs == null ? new JSONObject() : questionLangs;
        // Kept as the caller's array, and getCorrectOptions returns that same instance.
        this.correctOptions = correctOptions;
        JSONArray array = question.optJSONArray("options");
        // Testing array != null in the loop condition makes a question without options produce an
        // empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject option = array.optJSONObject(i);
            String optionId = option.optString("optionId");
            JSONObject optionLangs = new JSONObject();
            // Collects, for each option, only the languages that translate it. For example, langs
            // {"hi": {"options": {"o1": "ek"}}} gives o1 {"hi": "ek"} and gives o2 an empty
            // object, so o2 always shows its default text.
            for (Iterator<String> it = langs.keys(); it.hasNext(); ) {
                String code = it.next();
                JSONObject lang = langs.optJSONObject(code);
                JSONObject texts = lang == null ? null : lang.optJSONObject("options");
                // A language entry with no options object, or one lacking this option id, is
                // skipped.
                if (texts != null && texts.has(optionId)) {
                    optionLangs.put(code, texts.optString(optionId));
                }
            }
            options.add(new OptionEntity(optionId, option.optString("text"), optionLangs));
        }
    }

    public boolean isGroupQuestion() {
        return !groupId.isEmpty();
    }

    public String getGroupId() {
        return groupId;
    }

    /** The passage shown above every question of the group ("" outside a group). */
    public String getGroupText() {
        return groupText;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionType() {
        return questionType;
    }

    /** The question text in the language code, or the default text when it has none. */
    public String getText(String language) {
        JSONObject lang = langs.optJSONObject(language);
        // A missing language and a missing "text" key both fall back to the default text.
        return lang == null ? text : lang.optString("text", text);
    }

    public String getObjective() {
        return objective;
    }

    public String getDisabledMessage() {
        return disabledMessage;
    }

    public boolean isMultilingual() {
        // True once langs has any language code, even one whose entry supplies no texts.
        return langs.length() > 0;
    }

    public List<OptionEntity> getOptions() {
        return options;
    }

    public JSONArray getCorrectOptions() {
        return correctOptions;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public String getBookMarkId() {
        return bookMarkId;
    }

    public void setBookMarkId(String bookMarkId) {
        this.bookMarkId = bookMarkId;
    }

    public boolean isShowInstantSolution() {
        return showInstantSolution;
    }

    public void setShowInstantSolution(boolean showInstantSolution) {
        this.showInstantSolution = showInstantSolution;
    }

    public int getReviseListColor() {
        return reviseListColor;
    }

    public void setReviseListColor(int reviseListColor) {
        this.reviseListColor = reviseListColor;
    }

    public String getSolutionRemark() {
        return solutionRemark;
    }

    public void setSolutionRemark(String solutionRemark) {
        this.solutionRemark = solutionRemark;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
