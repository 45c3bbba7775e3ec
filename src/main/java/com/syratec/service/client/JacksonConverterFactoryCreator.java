package com.syratec.service.client;

import retrofit2.Converter;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Makes the converter factory that definitions get when they name none.
 */
public class JacksonConverterFactoryCreator {

  public Converter.Factory create() {
    return JacksonConverterFactory.create();
  }
}
