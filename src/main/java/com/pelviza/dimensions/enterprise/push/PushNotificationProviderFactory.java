package com.pelviza.dimensions.enterprise.push;

import com.pelviza.dimensions.enterprise.security.GooglePlayChecker;

/**
 * Push notification provider factory.
 */
public class PushNotificationProviderFactory {
    // singleton setup
    private static PushNotificationProviderFactory instance = new PushNotificationProviderFactory();

    private PushNotificationProvider provider = null;

    public static PushNotificationProviderFactory getInstance() {

        return instance;
    }

	
	/**
	 * This should be synchronized - since it read/writes state.
	 * 
	 * @return the push notification provider
	 */
	synchronized public PushNotificationProvider getProvider() {
        // The first call decides the provider, and it is cached from then on. A later change in
        // Google Play availability is not seen.
        if (provider == null) {
        	
        	// FCM is used only when Google Play is available; otherwise every call becomes a
        	// no-op.
        	if (isFcmEnabled()) {
        		provider = new FcmPushNotificationProvider();	
        	} else {
        		provider = new NoOpPushNotificationProvider();
        	}
        }
        
        return provider;
	}
	
	
    protected boolean isFcmEnabled(){
        return GooglePlayChecker.getInstance().isAvailable();
    }
}
