/*
 * Opens one student's pie-chart screen from its intent extras and checks the labels built from the
 * class's tag counts. The seed stores two students' names for class 0 and one notes string per
 * student index. Tapping another student's name redraws both pies for that student. The last test
 * draws a legend entry onto an offscreen bitmap so the paint is configured before it is read.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One student's pie charts, started with its extras over the keys it reads. */
@RunWith(RobolectricTestRunner.class)
public class IndividualPieChartTest {

    @Before
    public void data() {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putInt("studentNumber0", 2)
                .putString("names0", " ,Ann,Lee,Bo,Ng, ")
                .putString("sNotes0", " ,3,a,b,Good work,c,Late,d,Good work, ")
                .putString("sNotes1", " ,2,a,b,Late,c,Absent, ")
                .commit();
    }

    private static IndividualPieChart open(int studentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualPieChart.class)
                .putExtra("deviceType", "phone").putExtra("scale", 2f).putExtra("tabletSpacing", 1.0)
                .putExtra("currentClass", 0).putExtra("studentId", studentId).putExtra("fontSize", 15);
        return Robolectric.buildActivity(IndividualPieChart.class, intent).setup().get();
    }

    @Test
    public void showsTheGivenStudentsTagsAsTwoPies() {
        IndividualPieChart chart = open(0);
        assertEquals("Ann Lee", chart.getActionBar().getTitle().toString());
        // The student whose chart is shown has its name drawn in white.
        assertEquals(Color.WHITE, chart.studentViews[0].getCurrentTextColor());
        assertEquals("Good work", chart.primaryValueLabels[0].getText().toString());
        // Student 0 has two "Good work" tags and no other primary tag, so the label reads 2 and
        // 100%. The single "Late" gives 1 and 100% in the secondary pie.
        assertEquals("2  100%", chart.primaryPercentLabels[0].getText().toString());
        assertEquals("Late", chart.secondaryValueLabels[0].getText().toString());
        assertEquals("1  100%", chart.secondaryPercentLabels[0].getText().toString());
    }

    @Test
    public void tappingAStudentShowsTheirChart() {
        IndividualPieChart chart = open(0);
        chart.studentViews[1].performClick();
        assertEquals("Bo Ng", chart.getActionBar().getTitle().toString());
        // This student has no primary tags, so the primary pie's title shows the error text
        // instead.
        assertEquals(chart.getString(R.string.qualityErrorText), chart.primaryTitle.getText().toString());
        // Two secondary tags, one each, so each reads 1 of 2, which is 50%.
        assertEquals("1  50%", chart.secondaryPercentLabels[0].getText().toString());
        assertEquals("1  50%", chart.secondaryPercentLabels[5].getText().toString());
    }

    @Test
    public void secondaryPieDrawsItsSeparatorsWithoutThePrimaryPie() {
        IndividualPieChart chart = open(1);
        // The paint is only set up when drawing, so a draw is forced before the stroke width is
        // read.
        chart.secondaryLegend.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(6f, chart.secondaryPaint.getStrokeWidth(), 0f);
    }
}
