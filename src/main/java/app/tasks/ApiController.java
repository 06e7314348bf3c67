/*
 * Contract for a controller over an API client: connection, sign-in and authentication state,
 * offered features, client settings and name, scope sets stored per ApiKey, account name, callback
 * registration, reset and a minimum version.
 */
package app.tasks;

import app.client.ClientSettings;
import app.client.CallbackRegistration;
import app.api.ApiKey;
import app.features.Feature;

import java.util.Set;

public interface ApiController {
    boolean isConnected();
    Feature[] getAvailableFeatures();
    boolean requiresSignIn();
    void disconnect();
    void setClientSettings(ClientSettings settings);
    String getClientName();
    Set getScopes();
    void putKeyScopes(ApiKey key, Set scopes);
    void reset();
    void setAccountName(String name);
    boolean isAuthenticated();
    void registerCallbacks(CallbackRegistration callbacks);
    int getMinVersion();
}
