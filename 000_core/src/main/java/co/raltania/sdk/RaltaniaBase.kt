package co.raltania.sdk

/**
 * The app's project id and the addresses of the Raltania servers. The app calls [init] once, before
 * any other part of the SDK is used; the SDK fixes no address of its own.
 */
object RaltaniaBase {

    private var projectId: String? = null
    private var baseUrl: String? = null
    private var castBaseUrl: String? = null

    /**
     * [baseUrl] is the root of the payments API and gets a trailing "/" when it has none, as
     * Retrofit and the verify URLs need it. [castBaseUrl] is the Cast signalling server.
     */
    @JvmStatic
    fun init(projectId: String, baseUrl: String, castBaseUrl: String) {
        this.projectId = projectId
        this.baseUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        this.castBaseUrl = castBaseUrl
    }

    @JvmStatic
    fun getProjectId(): String = projectId ?: notInitialized()

    @JvmStatic
    fun getBaseUrl(): String = baseUrl ?: notInitialized()

    @JvmStatic
    fun getCastBaseUrl(): String = castBaseUrl ?: notInitialized()

    private fun notInitialized(): Nothing =
        throw IllegalStateException("RaltaniaBase.init must be called before the SDK is used")
}
