package io.ionic.liveupdates.urltokenvalidation

import android.util.Base64
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.impl.crypto.DefaultJwtSignatureValidator
import io.jsonwebtoken.io.Decoders
import java.io.StringReader
import java.security.interfaces.RSAPublicKey
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

private const val CUSTOM_URL_PUBLIC_KEY: String =
    "-----BEGIN PUBLIC KEY-----\n" +
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtGiiRnRuuUN4kRxyOFUi\n" +
    "B+6Hm1iCbSqfIDtL7vAzTEIehVfMI2KVDb8pLmCG0rOX7vZ8TPkifZ4U9y7wAaj7\n" +
    "9zm6IlBaELnK0uBW3B0kKT3ZXiFnN8CvesoHqljZ6ff+DBM8UYNvEmE5wSFryQJA\n" +
    "iK3SgMJrGpEp3RM8yD0XDmbqNWhaQCN/BO3BREtAD/t9TmhZrarnC87fvQAqGcTE\n" +
    "gKu5W9VRN9fiuc33rKN39iY+uk04Nzdqbg3Qchz+NsLDy4fkmCoQuF1zFL9B09gI\n" +
    "73jUrQNnuyDye1IIB3Jz/EQhP35gii/nL75RGvSwMsv4egDA2NTAQpGFXL2zVJCk\n" +
    "kwIDAQAB\n" +
    "-----END PUBLIC KEY----- "

/**
 * Validates the signature of the provided JWT url token.
 *
 * @param token The JWT URL token to validate.
 * @returns The body of the JWT if the signature is valid.
 * @throws [PublicKeyException] if the public key cannot be read or the token is malformed
 * @throws [InvalidSignatureException] if the signature is invalid
 */
@Throws(InvalidSignatureException::class, PublicKeyException::class)
internal fun validateSignature(
    token: String
): String {
    val publicKey: RSAPublicKey = try {
        val pemParser = PEMParser(StringReader(CUSTOM_URL_PUBLIC_KEY))
        val converter = JcaPEMKeyConverter()
        // Any parse failure or a PEM object of another type becomes a PublicKeyException via the
        // catch below.
        val subjectPublicKeyInfo = pemParser.readObject() as SubjectPublicKeyInfo
        converter.getPublicKey(subjectPublicKeyInfo) as RSAPublicKey
    } catch (e: Exception) {
        throw PublicKeyException(e)
    }

    // A token with more or fewer than three dot-separated parts is rejected before any signature
    // work; note this is reported as PublicKeyException, not InvalidSignatureException.
    val tokenParts = token.split(".")
    if (tokenParts.size != 3) throw PublicKeyException("JWT must be three Base64-URL encoded strings separated by periods.")

    val (header, payload, signature) = tokenParts
    // The algorithm is fixed to RS256 here rather than read from the token header.
    val validator = DefaultJwtSignatureValidator(
        SignatureAlgorithm.RS256,
        publicKey,
        Decoders.BASE64URL
    )

    // The signed input is the header and payload exactly as received, rejoined with a period, so
    // the original Base64-URL text must be verified, not a re-encoded form.
    if (!validator.isValid("$header.$payload", signature)) {
        throw InvalidSignatureException()
    }

    // The payload is decoded only after the signature passes, so callers never receive an
    // unverified body.
    return Base64.decode(payload, Base64.URL_SAFE).toString(Charsets.UTF_8)
}
