// Stand-in for ApiErrorCause of the Kakao SDK, which no registry on this build serves. Only the
// constant that the bundled ApiCallback names: any error code parses to no constant and so to Unknown.
package com.kakao.sdk.common.model;

public enum ApiErrorCause {
    Unknown
}
