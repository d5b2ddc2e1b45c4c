/*
 * Keeps the token state held by TokenInterceptor in step with tokens persisted through
 * AgentDataManager preferences. The TokenStore built in the constructor reads and writes those
 * preferences. loadTokens copies them into the interceptor shifted one level: the subject token
 * goes into the refresh-token slot, the stored refresh token into the access-token slot and the
 * stored access token into the authorization. ensureAccessToken calls ensureRefreshToken first;
 * each either reuses a stored token or fetches a new one, saving fetched tokens only while they
 * still match the token they were derived from. Both run under a lock on the class object, which
 * all instances share.
 */
package com.almeren.client.android;

import java.io.IOException;

/**
 * Extension of TokenInterceptor that adds the ability to back tokens with shared preferences.
 */
public class DefaultTokenRefresher extends TokenInterceptor {

	private static final String logTag = DefaultTokenRefresher.class.getSimpleName();
	private TokenStore tokenStore;

    public interface TokenStore {
        String getSubjectToken();
        void setRefreshToken(String refreshToken);
        String getRefreshToken();
        void setAccessToken(String accessToken);
        String getAccessToken();
    }
	
    DefaultTokenRefresher(final AgentDataManager dataManager, String userAgent){
    	super(null, userAgent, dataManager.getServerUrl());
    	
    	// Adapts AgentDataManager's cached preference values to TokenStore; the anonymous class
    	// has no fields, so every call reads or writes preferences afresh.
    	tokenStore = new TokenStore(){

            // Prefers a stored subject auth. Without one, it builds a token from the key and the
            // password, which AgentDataManager derives from the key when neither password nor auth
            // is stored. Returns null when isEmptyToken reports the key as empty.
            @Override
            public String getSubjectToken() {
                String subjectToken = null;
                String lastKey = dataManager.getLastCachedSubjectKey();
                if(!isEmptyToken(lastKey)){
                    String lastAuth = dataManager.getLastCachedSubjectAuth();
                    if (!isEmptyToken(lastAuth)) {
                        subjectToken = lastAuth;
                    } else {
                        // No stored subject auth: build the token from key and password
                        String lastCachedSubjectPassword = dataManager.getLastCachedSubjectPassword();
                        if (!isEmptyToken(lastCachedSubjectPassword)) {
                            subjectToken = TokenFormatter.fromCredentials(lastKey, lastCachedSubjectPassword);
                        }
                    }
                }
                return subjectToken;
            }

            @Override
            public void setRefreshToken(String refreshToken) {
                dataManager.setLastCachedRefreshToken(refreshToken);
            }

            @Override
            public String getRefreshToken() { return dataManager.getLastCachedRefreshToken(); }

            @Override
            public void setAccessToken(String accessToken) {
                dataManager.setLastCachedToken(accessToken);
            }

            @Override
            public String getAccessToken() { return dataManager.getLastCachedToken(); }
        };
    	 
    	// Must run after tokenStore is assigned, since loadTokens reads from it.
    	loadTokens();
    }
    
    /**
     * Constructor
     * @param dataManager The data manager that backs the token store.
     */
    DefaultTokenRefresher(final AgentDataManager dataManager){
    	this(dataManager , dataManager.getUserAgent());
    }
    
    /**
     * A null stored token leaves its slot null, so calling this again after preferences change
     * resets the interceptor to match them.
     */
    public void loadTokens(){
    	setRefreshToken(tokenStore.getSubjectToken());
    	setAccessToken(tokenStore.getRefreshToken() != null ? TokenFormatter.formatRefreshToken(tokenStore.getRefreshToken()) : null);
    	setAuthorization(tokenStore.getAccessToken() != null ? TokenFormatter.formatAccessToken(tokenStore.getAccessToken()) : null);
    }

    public boolean hasAccessToken() {
        return getAccessToken() != null;
    }


    /**
     * Acts only when the access-token slot is empty and a subject token is present. The stored
     * refresh token is reused only if the subject token still equals the one loaded; otherwise a
     * new one is fetched.
     */
    @Override
    protected void ensureRefreshToken() throws IOException {
        synchronized (DefaultTokenRefresher.class) {
            if (getAccessToken() == null 
            		&& getRefreshToken() != null) {
            	String storedRefreshToken = tokenStore.getRefreshToken();
                if(storedRefreshToken != null
                		&& getRefreshToken().equals(tokenStore.getSubjectToken())){
                	AgentLog.verbose(logTag, "Found refresh token in shared preferences. Using it.");
                	setAccessToken(TokenFormatter.formatRefreshToken(storedRefreshToken));
                }
                else{
                	String refreshToken = fetchRefreshToken();
                	if (refreshToken != null) {
                		AgentLog.verbose(logTag, "Successfully retrieved PFRESH");
                		// Persists the fetched token only if the subject token in preferences
                		// still equals the one in the refresh-token slot.
                		if(isRefreshTokenValid()){
                			tokenStore.setRefreshToken(refreshToken);
                		}
                	}
                	else{
                        AgentLog.error(logTag, "Failed to retrieve PFRESH");
                	}
                }
            }
        }
    }

    /**
     * Returns true only when an authorization was taken from preferences or fetched. It returns
     * false when nothing needed doing, no access-token slot is filled, or the fetch returned null.
     * Setting force skips the check for an existing authorization.
     */
    @Override
    protected boolean ensureAccessToken(boolean force) throws IOException {
        boolean result = false;
        synchronized (DefaultTokenRefresher.class) {
        	if (getAuthorization() == null
                    || force) {
                ensureRefreshToken();
        		if(getAccessToken() != null){
                    String storedAuthToken = tokenStore.getAccessToken();
                    // The stored access token is reused only if it differs from the current
                    // authorization and belongs to the current refresh token. When it equals the
                    // current authorization, as on a forced call after loading, a new one is
                    // fetched instead.
                    if(storedAuthToken != null
                    		&& !tokensMatch(storedAuthToken , getAuthorization())
                    		&& tokenStore.getRefreshToken() != null
                    		&& getAccessToken().equals(TokenFormatter.formatRefreshToken(tokenStore.getRefreshToken()))){
                    	AgentLog.verbose(logTag, "Found PTOK token in shared preferences. Using it.");
                    	setAuthorization(TokenFormatter.formatAccessToken(storedAuthToken));
                        result = true;
                    }
            		else{
                        String authToken = fetchAccessToken();
                        if (authToken != null) {
                            AgentLog.verbose(logTag, "Successfully refreshed PTOK");
                            if(isAccessTokenValid()){
                                tokenStore.setAccessToken(authToken);
                            }
                            result = true;
                        }
                        else {
                            AgentLog.error(logTag, "Failed to refresh PTOK");
                        }
            		}
                }
        		else{
        			AgentLog.verbose(logTag, "No refresh auth available to retrieve PTOK");
        		}
            }
        }
        return result;
    }
    
    /**
     * Compares a raw stored token with an already formatted one: two nulls match, and a single
     * null does not.
     */
    private boolean tokensMatch(String token1 , String token2){
    	return token1 == null && token2 == null ? true 
    			: token1 != null && token2 != null ? TokenFormatter.formatAccessToken(token1).equals(token2) 
    					: false;
    }
    
    /**
     * True only when the access-token slot still holds the formatted stored refresh token, so an
     * access token fetched under a since-replaced refresh token is not saved.
     */
    private boolean isAccessTokenValid(){
    	boolean isValid = false;
    	if(getAccessToken() != null){
    		String savedRefreshToken = tokenStore.getRefreshToken();
    		if(savedRefreshToken != null){
    			isValid = getAccessToken().equals(TokenFormatter.formatRefreshToken(savedRefreshToken));
    		}
    	}
    	return isValid;
    }
    
    /**
     * Same check one level down: the refresh-token slot must equal the current subject token.
     */
    private boolean isRefreshTokenValid(){
    	boolean isValid = false;
    	if(getRefreshToken() != null){
    		String savedSubjectToken = tokenStore.getSubjectToken();
    		if(savedSubjectToken != null){
    			isValid = getRefreshToken().equals(savedSubjectToken);
    		}
    	}
    	return isValid;
    }
}
