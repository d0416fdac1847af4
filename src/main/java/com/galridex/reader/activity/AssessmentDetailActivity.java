/*
 * Adapts library extras to the instruction screen. Before the superclass reads its extras, it
 * copies ASSESSMENT_id into ITEM_ID and sets BOOKMARK_SUPPORT from the organisation's feature
 * flag. It then adds a report button that opens the analytics screen for the last attempt.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.swadcooking.android.R;

import utils.PreferenceHelper;

/**
 * An assessment of the library's "My Assessments" (extras ASSESSMENT_id, TITLE): the instruction
 * screen for it, with its instructions from assessments/{a}/meta, and "View report" once the
 * player has submitted it in this session.
 */
public class AssessmentDetailActivity extends AssessmentInstructionActivity {

    /** Set by the player when it submits an assessment outside a course. */
    public static String lastSubmittedAssessmentId;

    private Button viewReportButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putExtra("ITEM_ID", intent.getStringExtra("ASSESSMENT_id"));
        intent.putExtra("BOOKMARK_SUPPORT", PreferenceHelper.getInstance(this).isFeatureEnabled("bookmarkSupport"));
        // The extras must be in place before super.onCreate, which reads ITEM_ID and
        // BOOKMARK_SUPPORT from the intent.
        super.onCreate(savedInstanceState);
        viewReportButton = findViewById(R.id.view_report_button);
        viewReportButton.setText(app.getLocalizedString(R.string.assessment_view_report, "assessment_view_report"));
        viewReportButton.setOnClickListener(v -> startActivity(new Intent(this, CourseAssessmentAnalyticsActivity.class)
                .putExtra("ASSESSMENT_id", assessmentId)
                .putExtra("ASSESSMENT_TITLE", title)
                .putExtra("INDEX", "last")
                .putExtra("IS_COMPLETED", true)
                .putExtra("IS_CONTROLLED_FLOW", false)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is checked on every resume, so returning from a submitted attempt shows the button;
        // a null last id keeps it hidden.
        viewReportButton.setVisibility(assessmentId.equals(lastSubmittedAssessmentId) ? View.VISIBLE : View.GONE);
    }
}
