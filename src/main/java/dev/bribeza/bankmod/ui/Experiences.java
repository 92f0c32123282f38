/*
 * Builds a new Experience subclass matching the given UiStyle on every call.
 */
package dev.bribeza.bankmod.ui;

import dev.bribeza.bankmod.core.UiStyle;

/// Small construction boundary between the shared bank shell and experience implementations.
final class Experiences {
    private Experiences() {
    }

    static Experience create(BankScreen host, UiStyle style) {
        return switch (style) {
            case WALLET -> new WalletExperience(host);
            case TELLER -> new TellerExperience(host);
            case CHEQUE -> new ChequeExperience(host);
            case SIMPLE -> new SimpleExperience(host);
            // Any style without its own case gets RefinedExperience.
            default -> new RefinedExperience(host);
        };
    }
}
