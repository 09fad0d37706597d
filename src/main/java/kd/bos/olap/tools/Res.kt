/*
 * Keeps exception message texts and builds the exceptions that carry them.
 */
package kd.bos.olap.tools

/**
 * Messages of the server's exceptions; "%s" places are filled by the args.
 */
object Res {
    const val OlapAuthSecurityManagerException_1 = "the signature does not match"
    const val OlapAuthSecurityManagerException_2 = "the jwt publicKey is not set in shiro.ini"
    const val OlapAuthSecurityManagerException_3 = "the jwt privateKey is not set in shiro.ini"
    const val HttpCommandExecutorException_1 = "the Authorization header is empty"
    const val ShiroHelperException_2 = "the admin password has not been set"
    const val TokenBuilderException_1 = "the token has expired: %s"

    /**
     * Fills each %s from args in order; extra args are ignored.
     */
    fun getRuntimeException(message: String, vararg args: Any?) = RuntimeException(message.format(*args))

    /**
     * The text is kept exactly, so tests can compare it with these constants.
     */
    fun getNullPointerException(message: String) = NullPointerException(message)
}
