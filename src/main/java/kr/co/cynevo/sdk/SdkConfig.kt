package kr.co.cynevo.sdk

/**
 * Build settings of the SDK. SdkConstants.getAdUrl reads its companion; it holds no value.
 */
internal class SdkConfig {
    companion object
}
