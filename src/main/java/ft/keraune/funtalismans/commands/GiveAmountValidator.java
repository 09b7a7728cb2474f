/*
 * Checks a raw give-amount string and reports the parsed amount with the first rule it breaks, or
 * NONE.
 */
package ft.keraune.funtalismans.commands;

final class GiveAmountValidator {
    private GiveAmountValidator() {
    }

    static Result validate(String rawAmount, int configuredMaximum) {
        int amount;
        try {
            amount = Integer.parseInt(rawAmount);
        } catch (NumberFormatException ignored) {
            return new Result(0, Error.NOT_INTEGER);
        }
        if (amount <= 0) {
            return new Result(amount, Error.NOT_POSITIVE);
        }
        // The cap is at least 1, so a configured maximum of 0 still accepts 1 and rejects 2 as
        // TOO_LARGE.
        if (amount > Math.max(1, configuredMaximum)) {
            return new Result(amount, Error.TOO_LARGE);
        }
        return new Result(amount, Error.NONE);
    }

    enum Error {
        NONE,
        NOT_INTEGER,
        NOT_POSITIVE,
        TOO_LARGE
    }

    record Result(int amount, Error error) {
    }
}
