package com.syratec.service.client.config;

/**
 * How much of each exchange is logged.
 */
public enum RequestLogLevel {
  NONE,
  BASIC,
  HEADERS,
  BODY
}
