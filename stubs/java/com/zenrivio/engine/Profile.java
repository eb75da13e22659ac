/*
 * Stand-in for the native MCS scan engine's API: the signature records that a scan matched.
 */
package com.zenrivio.engine;

public class Profile {
    private final SignatureProfile[] signatureProfiles;

    public Profile(SignatureProfile[] signatureProfiles) {
        this.signatureProfiles = signatureProfiles;
    }

    public SignatureProfile[] getSignatureProfiles() {
        return signatureProfiles;
    }

    public static class SignatureProfile {
        private final int recordId;

        public SignatureProfile(int recordId) {
            this.recordId = recordId;
        }

        public int getRecordId() {
            return recordId;
        }
    }
}
