// Stand-in for Link of the Kakao SDK (share templates), which no registry on this build serves: the
// web address that a template's content or button opens.
package com.kakao.sdk.template;

public final class Link {
    private final String webUrl;

    public Link(String webUrl) {
        this.webUrl = webUrl;
    }
}
