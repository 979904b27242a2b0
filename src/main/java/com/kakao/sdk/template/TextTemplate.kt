/*
 * Immutable message template holding text, a link and optional buttons, with objectType fixed to
 * "text".
 */
package com.kakao.sdk.template

data class TextTemplate(
    val text: String,
    val link: Link,
    val buttons: List<Button> = ArrayList(),
    val buttonTitle: String? = null,
) : DefaultTemplate {
    val objectType = "text"
}
