package okhttp3

import java.io.IOException
import kotlin.jvm.JvmField
import okhttp3.internal.authenticator.a

interface Authenticator {
    /**
     * Returns a request that includes a credential to satisfy an authentication challenge in
     * `response`. Returns null if the challenge cannot be satisfied.
     */
    @Throws(IOException::class)
    fun authenticate(route: Route?, response: Response): Request?

    companion object {
        /**
         * Responds to authentication challenges by doing nothing.
         */
        @JvmField
        val NONE: Authenticator = a_2()

        @JvmField
        val c: Authenticator = a()

        class a_2 : Authenticator {
            // Returning null answers no challenge, so the challenge response itself reaches the
            // caller.
            override fun authenticate(route: Route?, response: Response): Request? {
                return null
            }
        }
    }
}
