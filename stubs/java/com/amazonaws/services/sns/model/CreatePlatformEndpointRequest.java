// Stand-in for the Amazon SNS request that registers a device token.
package com.amazonaws.services.sns.model;

/**
 * Holds only the application ARN and token, unlike the SDK request, which also takes custom user
 * data and attributes.
 */
public class CreatePlatformEndpointRequest {
    private String platformApplicationArn;
    private String token;

    public CreatePlatformEndpointRequest withPlatformApplicationArn(String arn) {
        platformApplicationArn = arn;
        return this;
    }

    public CreatePlatformEndpointRequest withToken(String token) {
        this.token = token;
        return this;
    }

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public String getToken() {
        return token;
    }
}
