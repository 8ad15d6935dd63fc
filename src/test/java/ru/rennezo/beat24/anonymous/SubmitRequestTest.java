/*
 * Walks an anonymous user from the splash screen into the request form. It first sends the form
 * empty and checks that nothing goes out and a refusal text shows. It then fills in the name and
 * phone and checks that the send goes through a chooser wrapping an ACTION_SEND intent.
 */
package ru.rennezo.beat24.anonymous;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.rennezo.beat24.SplashActivity;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class SubmitRequestTest {

    @Test
    public void anEmptyFormIsRefusedAndAFilledOneIsSentThroughTheChooser() {
        AppHost host = new AppHost().launch(SplashActivity.class);
        host.click("buttonSubmitRequest");
        host.click("request_send");
        assertTrue(host.external().isEmpty());
        assertTrue(host.texts().contains("Укажите компанию или имя"));

        host.type("request_name", "ООО «Ромашка»");
        host.type("request_phone", "+7 916 123-45-67");
        host.click("request_send");
        Intent chooser = host.handedOut().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, request.getAction());
        // Each field is written as its label, a space, its value and a newline, in the order name
        // then phone.
        assertEquals("Компания или имя ООО «Ромашка»\nТелефон +7 916 123-45-67\n", request.getStringExtra(Intent.EXTRA_TEXT));
    }
}
