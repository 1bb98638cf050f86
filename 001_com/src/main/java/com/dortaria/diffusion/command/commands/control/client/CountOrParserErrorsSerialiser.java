package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link CountOrParserErrors} serialiser, registered under "count-or-parser-errors".
 */
@Immutable
@CommandSerialiser(spec = "count-or-parser-errors", valueType = CountOrParserErrors.class)
public final class CountOrParserErrorsSerialiser extends AbstractCountOrParserErrorsSerialiser {

    /**
     * Constructor.
     *
     * @param errorReportSerialiser serialiser for the parser errors
     */
    public CountOrParserErrorsSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        // The encoding is the same as CountOrParserErrorsSerialiser2; only the registered spec
        // differs.
        super(errorReportSerialiser);
    }
}
