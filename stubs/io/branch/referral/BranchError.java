// Stand-in for a Branch deep-link error (io.branch, not served): the stand-in Branch never reports one.
package io.branch.referral;

public class BranchError {

    private BranchError() {
    }
}
