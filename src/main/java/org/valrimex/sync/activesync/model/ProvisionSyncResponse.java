/*
 * Plain holder for a Provision exchange: policy type and key, a status string and a remote wipe
 * flag. Until set, every string is null and the flag is false.
 */
package org.valrimex.sync.activesync.model;

/**
 * A Provision request or reply: policy type and key, status and the remote wipe flag.
 */
public class ProvisionSyncResponse {
    private String policyType;
    private String policyKey;
    private String status;
    /**
     * A primitive, so it reads false until set, and "not sent" cannot be told apart from false.
     */
    private boolean remoteWipe;

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getPolicyKey() {
        return policyKey;
    }

    public void setPolicyKey(String policyKey) {
        this.policyKey = policyKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean getRemoteWipe() {
        return remoteWipe;
    }

    public void setRemoteWipe(boolean remoteWipe) {
        this.remoteWipe = remoteWipe;
    }
}
