/*
 * Runs RichTextExample.roundTrip on Robolectric and checks that markup survives the trip to spans
 * and back, and that the output is stable under a second trip.
 */
package com.emp.richedittext.example;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.rennezo.beat24.host.AppRunner;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class RichTextExampleTest {

    @Test
    public void markupBecomesSpansAndTheSpansTheSameMarkup() {
        String html = "<b>Bold</b>, <i>italic</i> and <u>under <b>lined</b></u>"
                + "<ul><li>one</li><li><i>two</i></li></ul><ol><li>first</li></ol>";
        String back = RichTextExample.roundTrip(html);
        // The expected text is the input wrapped in html/body, with a newline after each </ul> and
        // one before </body>.
        assertEquals("<html><body>" + html.replace("</ul>", "</ul>\n") + "\n</body></html>", back);
        // Converting the output again must reproduce it exactly.
        assertEquals(back, RichTextExample.roundTrip(back));
    }
}
