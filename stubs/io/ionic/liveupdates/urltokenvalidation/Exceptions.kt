// Stand-in for the live-updates library's URL-token exceptions (see io.ionic.liveupdates.LiveUpdate).
package io.ionic.liveupdates.urltokenvalidation

/** The token's signature does not verify against the fixed public key. */
class InvalidSignatureException : Exception("Invalid URL token signature")

/** The public key can't be used, or the token is malformed. */
class PublicKeyException : Exception {
  constructor(message: String) : super(message)
  constructor(cause: Throwable) : super(cause)
}
