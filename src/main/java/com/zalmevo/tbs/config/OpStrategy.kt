/*
 * Wraps the polling settings under the JSON key poll_config, with PollConfig's defaults.
 */
package com.zalmevo.tbs.config

import com.google.gson.annotations.SerializedName

data class OpStrategy(
    @SerializedName("poll_config")
    val poll_config: PollConfig = PollConfig( )
)
