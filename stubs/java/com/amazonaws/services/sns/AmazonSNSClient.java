// Stand-in for the Amazon SNS client (a cloud push service that can't be had here). A platform
// endpoint ARN is made from the application ARN and the token: the same token gives the same ARN.
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AmazonSNSClient {
    private String endpoint = "";

    public AmazonSNSClient(CognitoCachingCredentialsProvider credentials) {
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String id = UUID.nameUUIDFromBytes(request.getToken().getBytes(StandardCharsets.UTF_8)).toString();
        return new CreatePlatformEndpointResult(
                request.getPlatformApplicationArn().replace(":app/", ":endpoint/") + "/" + id);
    }
}
