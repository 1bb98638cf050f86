/*
 * Registers the shared CountOrParserErrors encoding under a second spec name,
 * count-or-parser-errors-2; it adds no behaviour, so both registrations produce identical bytes.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link CountOrParserErrors} serialiser, registered under "count-or-parser-errors-2".
 */
@Immutable
@CommandSerialiser(spec = "count-or-parser-errors-2", valueType = CountOrParserErrors.class)
public final class CountOrParserErrorsSerialiser2 extends AbstractCountOrParserErrorsSerialiser {

    /**
     * Constructor.
     *
     * @param errorReportSerialiser serialiser for the parser errors
     */
    public CountOrParserErrorsSerialiser2(ErrorReportSerialiser errorReportSerialiser) {
        // The ErrorReportSerialiser is passed up because the base class does all the writing and
        // reading.
        super(errorReportSerialiser);
    }
}
