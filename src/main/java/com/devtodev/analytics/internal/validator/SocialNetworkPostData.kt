/*
 * Holds a social network post's network name and its reason.
 */
package com.devtodev.analytics.internal.validator

class SocialNetworkPostData(
    val name: String,
    val reason: String
)
