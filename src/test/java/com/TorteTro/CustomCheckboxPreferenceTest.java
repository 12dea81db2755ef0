/*
 * Checks that binding CustomCheckboxPreference to a row whose title view is set to a single line
 * lifts the line limit to Integer.MAX_VALUE, so a long title wraps.
 */
package com.TorteTro;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
  @Test
  public void aLongTitleWraps() {
    Application app = RuntimeEnvironment.getApplication();
    LinearLayout row = new LinearLayout(app);
    TextView title = new TextView(app);
    title.setId(android.R.id.title);
    title.setSingleLine(true);
    row.addView(title);
    CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
    String longTitle = "A title far too long to stand on one line of a narrow preference row";
    preference.setTitle(longTitle);
    // Before binding, setSingleLine holds the title view to one line.
    assertEquals(1, title.getMaxLines());
    // Binding sets the text and raises the limit from 1 to Integer.MAX_VALUE.
    preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

    assertEquals(longTitle, title.getText().toString());
    assertEquals("the title may take as many lines as it needs",
        Integer.MAX_VALUE, title.getMaxLines());
  }
}
