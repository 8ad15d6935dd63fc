/*
 * Checks that a chat row built by ChatAdapter renders a message's HTML markup as styled text in
 * its RichTextView. The test reads the bold span back and compares both its style and the text it
 * covers.
 */
package com.emp.richedittext;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;

import com.emp.richedittext.view.RichTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.chat.ChatAdapter;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.objects.Message;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class RichTextViewTest {

    @Test
    public void aChatMessageWithMarkupShowsFormatted() {
        Message message = new Message();
        message.text = "<p>Hello, <b>world</b></p>";
        ChatAdapter adapter = new ChatAdapter(null);
        adapter.setMessages(Collections.singletonList(message));
        // A null convertView makes the adapter build a new row. The FrameLayout only serves as the
        // parent.
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        RichTextView view = (RichTextView) row.findViewById(R.id.textViewMessage);
        Spanned text = (Spanned) view.getText();
        // The test relies on the bold span being the first StyleSpan returned.
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // The span must cover exactly "world", not the preceding "Hello, ".
        assertEquals("world", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
    }
}
