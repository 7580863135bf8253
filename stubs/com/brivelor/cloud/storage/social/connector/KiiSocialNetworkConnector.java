/*
 * Stand-in for the cloud SDK's social network connector (not the real SDK, which no registry
 * serves): the providers whose sign-in page KiiSocialNetworkConnectorLoginActivity opens.
 */
package com.brivelor.cloud.storage.social.connector;

public class KiiSocialNetworkConnector {
    public enum Provider {
        GOOGLE("google"),
        GOOGLEPLUS("googleplus"),
        DROPBOX("dropbox"),
        SINA("sina"),
        LIVE("live"),
        YOUWILL("youwill"),
        OPENID_CONNECT_SIMPLE("openid-connect-simple"),
        KII("kii");

        private final String providerName;

        Provider(String providerName) {
            this.providerName = providerName;
        }

        public String getProviderName() {
            return providerName;
        }
    }
}
