/*
 * Robolectric tests of RichEditText. HTML set on the editor comes back as normalized markup, and
 * Enter inside a list item splits that item at the caret. The first test subclasses the editor to
 * record each onTextChanged call.
 */
package com.emp.richedittext;

import android.view.KeyEvent;

import com.emp.richedittext.view.RichEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.rennezo.beat24.host.AppRunner;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class RichEditTextTest {

    /**
     * Each onTextChanged call is recorded as "start,before,after".
     */
    private final List<String> changes = new ArrayList<String>();

    @Test
    public void htmlComesBackAndEnterSplitsAListItem() {
        RichEditText edit = new RichEditText(RuntimeEnvironment.getApplication(), null) {
            @Override
            protected void onTextChanged(CharSequence text, int start, int before, int after) {
                changes.add(start + "," + before + "," + after);
            }
        };
        edit.setHtml("<b>Bold</b> <i>it</i> <u>u</u><ul><li>apple</li><li>pear</li></ul>");
        // getHtml wraps the content in html/body and puts a newline after the ul tag and after
        // each li.
        assertEquals("<html><body><b>Bold</b> <i>it</i> <u>u</u><ul>\n<li>apple</li>\n<li>pear</li>\n</ul>\n</body></html>",
                edit.getHtml());
        // Cleared so that only the changes caused by Enter are compared below.
        changes.clear();
        int at = edit.getText().toString().indexOf("ple");
        edit.setSelection(at);
        edit.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("<html><body><b>Bold</b> <i>it</i> <u>u</u><ul>\n<li>ap\n</li>\n<li>ple</li>\n<li>pear</li>\n</ul>\n</body></html>",
                edit.getHtml());
        // Enter reports two one-character insertions at the caret and no deletion.
        assertEquals(Arrays.asList(at + ",0,1", at + ",0,1"), changes);
    }

    @Test
    public void enterOnASelectionFromOneItemIntoTheNextSplitsTheItemWhereItStarts() {
        RichEditText edit = new RichEditText(RuntimeEnvironment.getApplication(), null);
        edit.setHtml("<ul><li>apple</li><li>pear</li></ul>");
        String text = edit.getText().toString();
        // The selection runs from "ple" in apple to "ar" in pear. The expected markup equals the
        // result for a bare caret at "ple", so the selected text is kept.
        edit.setSelection(text.indexOf("ple"), text.indexOf("ar"));
        edit.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("<html><body><ul>\n<li>ap\n</li>\n<li>ple</li>\n<li>pear</li>\n</ul>\n</body></html>",
                edit.getHtml());
    }
}
