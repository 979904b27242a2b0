// Stand-in for Social of the Kakao SDK (share templates), which no registry on this build serves:
// the like count that a FeedTemplate may show.
package com.kakao.sdk.template;

public final class Social {
    private final int likeCount;

    public Social(int likeCount) {
        this.likeCount = likeCount;
    }
}
