package com.pelviza.dimensions.enterprise.net;

import androidx.annotation.Nullable;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;
import com.pelviza.dimensions.enterprise.websocket.WebSocketRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.WebSocketListener;

public class WebSocketResource {

	/**
	 * <b>TAG:</b> <br>
	 * This String object is used as prefix for every line of log
	 */
	private static final String LOG_PREFIX = "WebSocketResource::";

    private String uri;
	private final WebSocketRequester processor;
	private final List<String> messages;
	private final WebSocketListener listener;

	public WebSocketResource(String uri, WebSocketRequester processor,
							 List<String> messages, WebSocketListener listener, String realm)
			throws RelativeUrlException {
		initUri(uri, realm);
		this.processor = processor;
		// A null list becomes a new empty list. Otherwise the caller's list is kept by reference,
		// so later changes to it reach connect.
		this.messages = (messages == null) ? new ArrayList<String>() : messages;
		this.listener = listener;
	}

	/**
	 * Get the server url
	 * @param realm  name of the realm
	 * @return the server url
	 * @throws RelativeUrlException when a server is not found
	 */
	private String resolveBaseUrl(@Nullable String realm) throws RelativeUrlException {

		String serverUrl = getHttpUtils().resolveServerUrl(realm);
		// Strip any query string
		int index = serverUrl.indexOf('?');

		// Same rule as BaseRequest: the resolved URL starts with http, so index 0 cannot occur and
		// only a real query is dropped.
		if (index > 0) {
			serverUrl = serverUrl.substring(0, index);
		}

		return serverUrl;
	}
	/**
	 * Build the server url based on current state, then set the url into uri
	 */
	private void initUri (String partialUri, @Nullable String realm)
			throws RelativeUrlException {

		String tmpUri = partialUri;

		// Absolute URIs are kept. Relative ones are joined to the server base with exactly one
		// slash between them.
		if (!tmpUri.toLowerCase().startsWith("http")) {
			String base = resolveBaseUrl(realm);

			if (base.endsWith("/") && tmpUri.startsWith("/")) {
				// Trim a slash to avoid duplication
				base = base.substring(0, base.length() - 1);
			}
			else if (!(base.endsWith("/")) && !(tmpUri.startsWith("/"))) {
				// Add a slash to avoid missing
				base = base + "/";
			}

			tmpUri = base + tmpUri;
		}
		// Logs the full resolved URI, including any query string in the partial URI.
		LogFacade.verbose(LOG_PREFIX + "Request Uri = " + tmpUri);
		this.uri = tmpUri;
	}

	protected HttpUtils getHttpUtils() {
		return HttpUtils.getInstance();
	}

	public String getUri () {
		return uri;
	}
	public void send (Map<String, String> headers) {
		// Connects to the URI fixed at construction, so later changes to the stored server do not
		// affect it.
		processor.connect(uri, headers, messages, listener);
	}
}
