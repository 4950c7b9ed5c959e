package io.ionic.liveupdates.urltokenvalidation

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Represents the payload of the token:
 * - android: [CustomUrlPayload.Android]
 *    - packageNames: The package names of allowed apps
 * - url: The URL of the deployment endpoint.
 *
 */
@Serializable
internal data class CustomUrlPayload(
    val android: Android,
    val url: String
) {
    /**
     * Shortcut to the nested Android list; it always reflects the decoded payload.
     */
    val packageNames: List<String> get() = android.packageNames

    @Serializable
    data class Android(
        val packageNames: List<String>,
    )

    internal companion object {

        /**
         * JSON configuration to ignore unknown keys and failing when there are fields not being initialised.
         */
        @OptIn(ExperimentalSerializationApi::class)
        private val json = Json {
            // Extra keys in the token payload are ignored rather than causing decoding to fail.
            ignoreUnknownKeys = true
            // Absent nullable fields decode as null instead of requiring an explicit null in the
            // JSON.
            explicitNulls = false
        }

        /**
         * Creates a [CustomUrlPayload] from a JWT token, validating the signature beforehand.
         *
         * @param token The JWT token containing the custom URL configuration
         * @return [CustomUrlPayload] instance parsed from the token's payload
         * @throws InvalidSignatureException if the signature validation fails
         * @throws PublicKeyException if the public key used for the validation can't be used
         */
        @Throws(InvalidSignatureException::class, PublicKeyException::class)
        fun fromToken(token: String): CustomUrlPayload {
            // The signature check runs first, so the payload is never parsed from an unverified
            // token; any exception it raises propagates unchanged.
            val payload = validateSignature(token)
            return json.decodeFromString<CustomUrlPayload>(payload)
        }
    }
}
