/*
 * Plain JUnit with no Android runner. It builds feed and text templates, checks that each getter
 * returns the very object or string passed in, and checks the fixed object types.
 */
package com.kakao.sdk.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class TemplatesTest {

    @Test
    public void feedAndTextTemplatesHoldWhatTheyAreBuiltWith() {
        Link link = new Link("https://www.example/news/1");
        Content content = new Content("News", link);
        Social social = new Social(3);
        List<Button> buttons = Collections.singletonList(new Button("Open", link));

        FeedTemplate feed = new FeedTemplate(content, social, buttons, "More");
        assertSame(content, feed.getContent());
        assertSame(social, feed.getSocial());
        assertSame(buttons, feed.getButtons());
        assertEquals("More", feed.getButtonTitle());
        assertEquals("feed", feed.getObjectType());

        // Kotlin's default-argument form: social, buttons and buttonTitle left out.
        FeedTemplate bare = new FeedTemplate(content, social, buttons, "More", 2 | 4 | 8, null);
        assertNull(bare.getSocial());
        // The buttons default is an empty list, not null.
        assertTrue(bare.getButtons().isEmpty());
        assertNull(bare.getButtonTitle());

        TextTemplate text = new TextTemplate("Hello", link, buttons, "Go");
        assertEquals("Hello", text.getText());
        assertSame(link, text.getLink());
        assertSame(buttons, text.getButtons());
        assertEquals("Go", text.getButtonTitle());
        assertEquals("text", text.getObjectType());
    }
}
