/*
 * Holds the settings for one REST call (base URL, path, method, headers, query parameters, post
 * body and basic auth), with JSON schema annotations describing each field. The map setters add
 * entries into the existing maps instead of replacing them, so the maps are never null. `meld`
 * fills this object's unset values from another configuration, and values already set here win.
 * `path` is never taken from the other configuration.
 */
package com.pridelia.gateway.adapter.rest.invoker.impl;

import com.pridelia.gateway.adapter.rest.invoker.BasicAuth;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaInject;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration for REST APIs. Base URL, method, headers, query parameters,
 * post content and basic auth can be completed from another configuration
 * with {@link #meld(RestApiConfig)}. Path is not melded.
 */
public class RestApiConfig {

  @JsonPropertyDescription("The REST API base URL. For example: `https://api.fiscaldata.treasury.gov/services/api/fiscal_service`")
  private String baseUrl;

  @JsonPropertyDescription("The REST API path, for example: `/v1/accounting/od/rates_of_exchange`")
  private String path;

  @JsonPropertyDescription("HTTP method. Options available, one of: GET, POST")
  private String method;

  @JsonPropertyDescription("HTTP headers as key/value pairs")
  @JsonSchemaInject(json = """
      {
            "type" : "object",
            "additionalProperties" : {},
            "description" : "HTTP headers as key/value pairs"
          }""",
      merge = false)
  private Map<String, Object> headers = new HashMap<>();

  @JsonPropertyDescription("HTTP query parameters as key/value pairs")
  @JsonSchemaInject(json = """
      {
            "type" : "object",
            "additionalProperties" : {},
            "description" : "HTTP query parameters as key/value pairs"
          }""", merge = false)
  private Map<String, Object> queryParameters = new HashMap<>();

  @JsonPropertyDescription("A string value to be posted to the REST API")
  private String postContent;

  @JsonPropertyDescription("Basic authentication details")
  private BasicAuth basicAuth;

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  /**
   * Returns the live map, so changes made by callers change this configuration until `meld` swaps
   * in a new map.
   */
  public Map<String, Object> getHeaders() {
    return headers;
  }

  /**
   * Adds entries instead of replacing the map: keys from earlier calls remain and repeated keys
   * are overwritten. A null argument changes nothing.
   */
  public void setHeaders(Map<String, Object> headers) {
    if (headers != null) {
      this.headers.putAll(headers);
    }
  }

  public Map<String, Object> getQueryParameters() {
    return queryParameters;
  }

  /**
   * Same accumulation rule as `setHeaders`: earlier keys remain, repeated keys are overwritten,
   * and null is ignored.
   */
  public void setQueryParameters(Map<String, Object> queryParameters) {
    if (queryParameters != null) {
      this.queryParameters.putAll(queryParameters);
    }
  }

  public String getPostContent() {
    return postContent;
  }

  public void setPostContent(String postContent) {
    this.postContent = postContent;
  }

  public BasicAuth getBasicAuth() {
    return basicAuth;
  }

  public void setBasicAuth(BasicAuth basicAuth) {
    this.basicAuth = basicAuth;
  }

  // Fills unset values from the given configuration; values already set here take precedence.
  public void meld(RestApiConfig override) {
    if (override == null) return;
    // Only null counts as unset, so an empty string here is kept and blocks the other value.
    if (baseUrl == null && override.baseUrl != null) {
      baseUrl = override.baseUrl;
    }
    if (method == null && override.method != null) {
      method = override.method;
    }
    // Builds the merged maps fresh rather than writing into either side's maps, so the other
    // configuration's maps stay unchanged.
    Map<String, Object> mergedHeaders = new HashMap<>();
    Map<String, Object> mergedQueryParams = new HashMap<>();
    if (override.headers != null) {
      mergedHeaders.putAll(override.headers);
    }
    // Copying this object's entries second lets them win on shared keys: other headers {A:1, B:2}
    // and these headers {B:3} give {A:1, B:3}.
    mergedHeaders.putAll(headers);
    if (override.queryParameters != null) {
      mergedQueryParams.putAll(override.queryParameters);
    }
    mergedQueryParams.putAll(queryParameters);
    if (postContent == null && override.postContent != null) {
      postContent = override.postContent;
    }
    if (basicAuth == null && override.basicAuth != null) {
      basicAuth = override.basicAuth;
    }
    // Swaps in new map instances, so maps returned earlier by the getters no longer track this
    // configuration.
    headers = mergedHeaders;
    queryParameters = mergedQueryParams;
  }
}
