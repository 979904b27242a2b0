// Stand-in for DefaultTemplate of the Kakao SDK (share templates), which no registry on this build
// serves: the type of the bundled FeedTemplate and TextTemplate.
package com.kakao.sdk.template;

public interface DefaultTemplate {
}
