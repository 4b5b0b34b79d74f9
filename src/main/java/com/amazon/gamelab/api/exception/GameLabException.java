/*
 * Unchecked base exception for the SDK that also keeps its message in a field.
 */
package com.amazon.gamelab.api.exception;

public class GameLabException extends RuntimeException {

  private String message;

  public GameLabException(String message) {
    super(message);
    this.message = message;
  }

}
