package com.syratec.service.client;

/**
 * Unchecked failure of the library: a definition that cannot be made into a client, or a class
 * that cannot be found or created.
 */
public class ServiceClientRuntimeException extends RuntimeException {

  public ServiceClientRuntimeException(String message) {
    super(message);
  }

  public ServiceClientRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
