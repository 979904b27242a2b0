/*
 * Immutable feed-style message template. It holds one required content block, an optional social
 * block, a list of buttons and an optional button title. Its object type is always "feed".
 */
package com.kakao.sdk.template;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class FeedTemplate implements DefaultTemplate {
    private final String buttonTitle;
    private final List<Button> buttons;
    private final Content content;
    private final String objectType = "feed";
    private final Social social;

    /**
     * Content and buttons must be non-null; social and buttonTitle may be null.
     */
    public FeedTemplate(Content content, Social social, List<Button> buttons, String buttonTitle) {
        Intrinsics.checkParameterIsNotNull(content, "content");
        Intrinsics.checkParameterIsNotNull(buttons, "buttons");
        this.content = content;
        this.social = social;
        this.buttons = buttons;
        this.buttonTitle = buttonTitle;
    }

    public final String getButtonTitle() {
        return this.buttonTitle;
    }

    public final List<Button> getButtons() {
        return this.buttons;
    }

    public final Content getContent() {
        return this.content;
    }

    public final String getObjectType() {
        return this.objectType;
    }

    public final Social getSocial() {
        return this.social;
    }

    /**
     * Each set mask bit replaces an argument with its default: 2 makes social null, 4 gives a new
     * empty button list, and 8 makes buttonTitle null. No bit replaces content, so it is always
     * taken as passed. For example, mask 6 keeps content and buttonTitle and replaces social and
     * buttons.
     */
    public FeedTemplate(Content content, Social social, List buttons, String buttonTitle, int mask, DefaultConstructorMarker marker) {
        this(content, (mask & 2) != 0 ? null : social, (mask & 4) != 0 ? new ArrayList() : buttons, (mask & 8) != 0 ? null : buttonTitle);
    }
}
