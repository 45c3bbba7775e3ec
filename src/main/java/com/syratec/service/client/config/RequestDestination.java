package com.syratec.service.client.config;

/**
 * Where a request goes; OUTER services get no trace or context headers unless asked.
 */
public enum RequestDestination {
  CLASSIC,
  CLOUD,
  OUTER
}
