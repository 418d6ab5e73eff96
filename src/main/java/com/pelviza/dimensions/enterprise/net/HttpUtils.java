package com.pelviza.dimensions.enterprise.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;
import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.data.ServerDatabase;

import java.net.URI;
import java.net.URLEncoder;

/**
 * <pre class="prettyprint lang-java">
 *   HttpUtils
 *
 *   Utility class for http functionality
 * </pre>
 */
public class HttpUtils {

    /**
     * <b>LOG_PREFIX:</b> <br>
     * This value is the prefix for each line of log
     */
    private static final String LOG_PREFIX = "HttpUtils::";

    /**
     * <b>HttpUtils Constructor:</b> <br>
     */
    private HttpUtils() {

    }

    /**
     * Extract the domain name from the url<br>
     * Returns null on failure instead of throwing.
     * www.xp.example.com/?q=ip will return example.com <br>
     * @param url The url of the server
     * @return The domain name
     */
    @Nullable
    public static String extractDomain(@NonNull String url) {
        try {
            String inputString = url;
            int argsIndex = url.indexOf('?');

            // The query is cut before parsing so that characters in it cannot make the URI
            // constructor reject the string.
            if (argsIndex != -1) {
                //Delete all characters after "?", including "?"
                inputString = url.substring(0, argsIndex);
            }
            String hostNameContents = new URI(inputString).getHost();
            //Check if the host name is IP address
            if (!InetAddresses.isInetAddress(hostNameContents)) {
                //if the host name is not IP address then go ahead
				InternetDomainName domainNameContents = InternetDomainName.from(hostNameContents);
				//check if the hostname has parent kind
				if (domainNameContents.hasParent()) {
					//check whether the host has public suffix before asking for the top private domain
					if (domainNameContents.hasPublicSuffix()) {
						return domainNameContents.topPrivateDomain().toString();

					}
				}
            }
            return hostNameContents;
        } catch (Exception e) {
            // Any failure, such as a malformed URL or a host Guava rejects, is logged and turned
            // into null.
            LogFacade.error("Error while finding the domain name " + e.getMessage());
        }

        return null;
    }

    /**
     * Eager singleton. The constructor is private, so getInstance is the only source of an
     * instance.
     */
    private static HttpUtils INSTANCE = new HttpUtils();

    public static HttpUtils getInstance() {
        return INSTANCE;
    }

    protected ServerDatabase getDataStore() {
        return ServerDatabase.getInstance();
    }

    /**
     * Get the server url
     * @return the server url
     * @throws RelativeUrlException when a server is not found
     */
    public String resolveServerUrl(@Nullable final String realm) throws RelativeUrlException {
        String serverUrl;

        // A null realm means the current session's URL; otherwise the URL stored for that realm is
        // used.
        if (realm == null) {
            serverUrl = getDataStore().getFullSessionUrl();
        }
        else {
            serverUrl = getDataStore().getFullSessionUrlByRealm(realm);
        }

        // Rejects null and any value not starting with http in any case, so callers can rely on an
        // absolute URL.
        if ((serverUrl == null) || (!serverUrl.toLowerCase().startsWith("http"))) {
            throw new RelativeUrlException(RelativeUrlException.NO_SERVER_MESSAGE);
        }

        LogFacade.verbose(LOG_PREFIX + "Saved WFD server url: " + serverUrl);

        return serverUrl;
    }

    /**
     * This function encodes the Non-Encoded String based on UTF-8 Encoding scheme
     * @param nonEncodedString Non Encoded form of String
     * @return Encoded form of String else null
     */
    public String encodeUrl(String nonEncodedString) {
        try {
            // This is form encoding, so spaces become '+' rather than %20. A null input or an
            // encoding error is logged and gives null.
            return URLEncoder.encode(nonEncodedString, "UTF-8");
        }
        catch (Exception e) {
            LogFacade.errorWithException(LOG_PREFIX + "Error url encoding string: " + nonEncodedString, e);
            return null;
        }
    }
}
