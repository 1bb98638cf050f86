/*
 * Adapts a command service callback to the gateway responder contract. Subclasses pass results
 * through respond, and fail reports the message as a rejected request.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Abstract {@link Gateway.Responder}.
 *
 */
abstract class AbstractGatewayResponder implements Gateway.Responder {

  private final CommandService.ServiceCallback<GatewayResponse> theCallback;

  /**
   * Constructor.
   *
   * @param callback - the callback
   */
  /* package private */ AbstractGatewayResponder(CommandService.ServiceCallback<GatewayResponse> callback) {
    theCallback = callback;
  }

  /**
   * Respond.
   *
   * @param response - the response
   */
  final void respond(GatewayResponse response) {
    theCallback.respond(response);
  }

  @Override
  public final void fail(String message) {
    // Every failure from a responder uses the REJECTED_REQUEST reason, whatever the message.
    theCallback.fail(ErrorReasonException.REJECTED_REQUEST, message);
  }

}
