package com.jt.domain;

/** Stand-in for the domain-lookup callback of the second channel SDK. */
public interface JtDomainCallback {
    void onResult(String result);
}
