/*
 * Wraps one LegacyOrder in a final field, set once when the action is built.
 */
package com.xd.intl.payment.models;

import com.xd.intl.payment.entities.LegacyOrder;

public class DealLegacyOrderAction {
    public final LegacyOrder legacyOrder;

    public DealLegacyOrderAction(LegacyOrder legacyOrder) {
        this.legacyOrder = legacyOrder;
    }
}
