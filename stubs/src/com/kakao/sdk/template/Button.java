// Stand-in for Button of the Kakao SDK (share templates), which no registry on this build serves: a
// template button's title and link.
package com.kakao.sdk.template;

public final class Button {
    private final String title;
    private final Link link;

    public Button(String title, Link link) {
        this.title = title;
        this.link = link;
    }
}
