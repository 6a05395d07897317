/*
 * Plain mutable holder for two flags of an agreement check.
 */
package com.xd.intl.common.entities;

public class AgreementCheckResult {
    public boolean needShow;
    public boolean firstCheck;
}
