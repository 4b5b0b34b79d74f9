/*
 * Unchecked exception thrown when the treatment manager lacks an executor or a context.
 */
package com.amazon.gamelab.api.exception;

public class GameLabInitializationException extends GameLabException {
  private static final long serialVersionUID = -8087469948675322486L;

  public GameLabInitializationException(String message) {
    super(message);
  }

}
