// Stand-in for Content of the Kakao SDK (share templates), which no registry on this build serves:
// the title and link that a FeedTemplate shows.
package com.kakao.sdk.template;

public final class Content {
    private final String title;
    private final Link link;

    public Content(String title, Link link) {
        this.title = title;
        this.link = link;
    }
}
