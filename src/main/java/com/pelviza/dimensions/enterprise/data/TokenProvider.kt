/*
 * Exposes a read-only ContentProvider that returns one stored OAuth access token per query. query
 * matches the URI against an authority built from the APPLICATION_ID build config value, and it
 * requires the tenantId and personNum query parameters. It reads the token through getDatabase and
 * returns it as a single-row cursor. getType reports an item MIME type for the same URI, and every
 * write method throws OperationNotPermittedException.
 */
package com.pelviza.dimensions.enterprise.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.net.Uri
import androidx.annotation.VisibleForTesting
import com.pelviza.dimensions.enterprise.security.WFDUtils
import net.sqlcipher.Cursor
import net.sqlcipher.MatrixCursor

/**
 * Provides access to session tokens.
 *
 * The [TokenProvider] is a ContentProvider exporting access to the OAuth access tokens
 * stored in the session database. These tokens may be used for making REST
 * calls to the server.
 *
 * The caller queries the [TOKENS_PATH] path of this provider and passes the
 * `tenantId` and `personNum` query parameters that uniquely identify the token.
 *
 * The query returns a cursor with the single column [OAUTH_ACCESS_TOKEN_KEY]
 * containing the OAuth 2.0 access token. Insert, update and delete are not permitted.
 */
open class TokenProvider : ContentProvider() {

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw OperationNotPermittedException(OperationNotPermittedException.DELETE_NOT_PERMITTED_MESSAGE)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val uriMatcher = buildUriMatcher()
        val result: Cursor
        when (uriMatcher.match(uri)) {
            TOKENS_CODE -> {
                val tenantId = uri.getQueryParameter("tenantId")
                // Missing and empty parameters are both rejected before the database is touched.
                if (tenantId == null || tenantId.isEmpty()) {
                    throw IllegalArgumentException("tenantId is required")
                }

                val personNum = uri.getQueryParameter("personNum")
                if (personNum == null || personNum.isEmpty()) {
                    throw IllegalArgumentException("personNum is required")
                }

                val tokenMap = getTokenMap(tenantId, personNum)
                // The cursor always has exactly one row, which holds an empty string when no
                // access token is stored.
                result = MatrixCursor(arrayOf(OAUTH_ACCESS_TOKEN_KEY))
                val row = result.newRow()
                row.add(tokenMap[OAUTH_ACCESS_TOKEN_KEY])
            }
            else -> throw IllegalArgumentException("Unknown uri: $uri")
        }
        return result
    }

    override fun getType(uri: Uri): String {
        val uriMatcher = buildUriMatcher()
        when (uriMatcher.match(uri)) {
            // Uses an item type rather than a dir type, which matches the single-row cursor that
            // query returns.
            TOKENS_CODE -> return "vnd.android.cursor.item/${WFDUtils.getStringBuildConfig("APPLICATION_ID")}$AUTHORITY_SUFFIX.$TOKENS_PATH"
            else -> throw IllegalArgumentException("Unknown uri: $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw OperationNotPermittedException(OperationNotPermittedException.INSERT_NOT_PERMITTED_MESSAGE)
    }

    /**
     * No setup is done here. The data manager is fetched on each query through getDatabase.
     */
    override fun onCreate(): Boolean = true

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw OperationNotPermittedException(OperationNotPermittedException.UPDATE_NOT_PERMITTED_MESSAGE)
    }

    open fun getDatabase(): SessionDataManager {
        return SessionDataManager.getInstance()
    }

    @VisibleForTesting
    fun buildUriMatcher(): UriMatcher {
        // For APPLICATION_ID app.id, this gives the authority app.id.provider.TokenProvider.
        val authority = WFDUtils.getStringBuildConfig("APPLICATION_ID") + AUTHORITY_SUFFIX
        UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(
                authority,
                TOKENS_PATH,
                TOKENS_CODE
            )
            return this
        }
    }

    @VisibleForTesting
    fun getTokenMap(tenantId: String, personNum: String): HashMap<String, String> {
        val tokenMap = hashMapOf<String, String>()
        val accessToken = getDatabase().getOAuthTokens(tenantId, personNum).accessToken

        // A null access token is stored as an empty string, so the map never holds null.
        tokenMap[OAUTH_ACCESS_TOKEN_KEY] = accessToken ?: ""
        return tokenMap
    }

    companion object {
        const val TOKENS_PATH = "tokens"

        private val AUTHORITY_SUFFIX = ".provider.${TokenProvider::class.java.simpleName}"
        /**
         * Returns only the suffix, not the full authority that buildUriMatcher builds by putting
         * APPLICATION_ID in front.
         */
        val authority: String
            get() = AUTHORITY_SUFFIX

        /**
         * Code the matcher returns for the tokens path. Any other URI yields NO_MATCH and reaches
         * the else branch, which throws.
         */
        const val TOKENS_CODE = 100
        const val OAUTH_ACCESS_TOKEN_KEY = "oauth_access_token"

        @VisibleForTesting
        fun resetProviderState() {}

        @VisibleForTesting
        fun resetTestHooks() {}

        @VisibleForTesting
        fun resetUriMatcher() {}

        @VisibleForTesting
        fun resetTokenCache() {}
    }
}
